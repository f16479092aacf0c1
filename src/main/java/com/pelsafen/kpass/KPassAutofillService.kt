/*
 * Answers Android autofill requests by reading two flags from the "KPassCommon" preferences and
 * passing the newest screen structure to AutofillFiller.fill with the store's lock state. It then
 * hands the resulting response, or a failure message when fill returns null, to the callback.
 */
package com.pelsafen.kpass

import android.content.Context
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest

class KPassAutofillService: AutofillService() {
    override fun onFillRequest(request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback) {
        val settings = getSharedPreferences("KPassCommon", Context.MODE_PRIVATE)
        val autofillEnable = settings.getBoolean("EnableAutofill", false)
        // When autofill is switched off, the method returns without calling the callback at all.
        if (!autofillEnable) {
            return
        }

        val manualOnly = settings.getBoolean("EnableAutofillManual", false)

        // Only the last fill context is used, which holds the most recent screen structure.
        val context = request.fillContexts.last()
        val structure = context.structure

        // The lock state is read before filling so that the store can be locked again afterwards.
        val lockOut = gopass.Gopass.isLocked()

        var response: FillResponse? = AutofillFiller.fill(
            this,
            structure,
            lockOut,
            manualOnly,
            -1L
        )

        // Restore the locked state if the store was locked before filling
        if (lockOut) {
            gopass.Gopass.lock()
        }

        if (response != null) {
            callback.onSuccess(response)
        }
        else {
            callback.onFailure("No input fields found")
        }
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        TODO("Not yet implemented")
    }
}
