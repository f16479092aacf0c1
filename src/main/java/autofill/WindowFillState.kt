/*
 * Per-window scan result: ids of the found fields, source domain, app name and entries to offer.
 */
package autofill

import android.view.autofill.AutofillId

class WindowFillState {
    var usernameId: AutofillId? = null
    var passwordId: AutofillId? = null
    var fallbackId: AutofillId? = null
    var webDomain: String = ""
    var appName: String = ""
    val entries = mutableListOf<FillEntry>()
}
