/*
 * Android autofill service that answers fill requests only while the EnableAutofill flag in the
 * KPassCommon preferences is true. It hands the newest window structure to AutofillResponder and
 * reports failure when no response can be built. Save requests have no handling.
 */
package com.pelsafen.kpass

import android.app.assist.AssistStructure
import android.content.Context
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import autofill.AutofillResponder

class AutofillManager : AutofillService() {
    override fun onFillRequest(
        request: FillRequest, cancellationSignal: CancellationSignal, callback: FillCallback
    ) {
        val prefs = getSharedPreferences("KPassCommon", Context.MODE_PRIVATE)
        // The flag defaults to false, so fill requests fail until MainActivity's enableAutofill
        // handler stores true.
        if (!prefs.getBoolean("EnableAutofill", false)) {
            callback.onFailure("KPass autofill is disabled")
            return
        }
        // The last fill context holds the most recent screen structure the framework sent for this
        // request.
        val context: FillContext =
            request.fillContexts[request.fillContexts.lastIndex]
        val structure: AssistStructure = context.structure
        val response = AutofillResponder.createResponse(this, structure)
        if (response != null) callback.onSuccess(response) else callback.onFailure("No input fields found")
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {}
}
