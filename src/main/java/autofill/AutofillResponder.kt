/*
 * Scans each window of an autofill request for a username field (or a fallback text field) and a
 * password field. It first answers with a response that locks those fields behind an
 * authentication activity. After authentication, it turns the stored entries into one dataset per
 * entry. createResponse fills the shared windows list and buildResultIntent later reads it, so
 * createResponse must run first. Each window's entries start empty and must be filled in between.
 * scanNode walks the view tree depth first and hands input-type checks to processNodeForAutofill;
 * both stop the walk once a window has both a username and a password id.
 */
package autofill

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.service.autofill.Dataset
import android.service.autofill.FillResponse
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import com.pelsafen.kpass.MainActivity
import com.pelsafen.kpass.R
import java.util.Locale

object AutofillResponder {

    /**
     * Shared between createResponse and buildResultIntent. It is cleared on every createResponse
     * and then holds only windows where at least one field id was found.
     */
    val windows = mutableListOf<WindowFillState>()

    fun createResponse(context: Context, structure: AssistStructure): FillResponse? {
        windows.clear()
        for (windowIndex in 0 until structure.windowNodeCount) {
            val windowNode = structure.getWindowNodeAt(windowIndex)
            val windowState = WindowFillState()
            scanNode(windowNode.rootViewNode, windowState)
            // Windows with no detectable field are dropped, so an empty list means there is
            // nothing to fill and createResponse returns null.
            if (windowState.usernameId != null || windowState.fallbackId != null || windowState.passwordId != null) {
                // Keeps the text before the first slash, e.g. a title "a.b/a.b.Login" gives
                // appName "a.b".
                val title = windowNode.title.toString().split("/")
                windowState.appName = if (title.isNotEmpty()) title[0] else ""
                windows.add(windowState)
            }
        }
        if (windows.isEmpty()) return null
        return buildResponse(context)
    }

    /**
     * If context is null or no windows were kept, the intent carries no authentication result. The
     * result itself may be null when no window has entries.
     */
    fun buildResultIntent(context: Context?): Intent {
        val replyIntent = Intent()
        if (context != null && windows.isNotEmpty()) {
            val datasets = buildDatasets(context)
            replyIntent.putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, datasets)
        }
        return replyIntent
    }

    private fun buildResponse(context: Context): FillResponse? {
        var idsToAuth = arrayOf<AutofillId>()
        for (windowState in windows) {
            // An explicit username id takes precedence; the fallback text field is used only when
            // there is none.
            val usernameOrFallback = windowState.usernameId ?: windowState.fallbackId
            val passwordId = windowState.passwordId

            if (usernameOrFallback != null) idsToAuth = idsToAuth + usernameOrFallback
            if (passwordId != null) idsToAuth = idsToAuth + passwordId
        }
        if (idsToAuth.isEmpty()) return null

        val intent = Intent(context, MainActivity::class.java)
        intent.action = "AutoFillAuth"

        // FLAG_CANCEL_CURRENT drops any earlier matching pending intent so this one is the live
        // one; FLAG_IMMUTABLE stops the sender from filling in its extras.
        val flags = PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Every id in idsToAuth shows the same presentation, and choosing it launches MainActivity
        // with the fixed action set above.
        val pendingIntent = PendingIntent.getActivity(context, 31337, intent, flags).intentSender
        val openPresentation = buildPresentation(context, "Open KPass")
        return FillResponse.Builder()
            .setAuthentication(idsToAuth, pendingIntent, openPresentation)
            .build()
    }

    private fun buildDatasets(context: Context): FillResponse? {
        // Created lazily so that null comes back when no dataset gets a value, e.g. when every
        // window's entries list is empty.
        var responseBuilder: FillResponse.Builder? = null

        for (windowState in windows) {
            // Определяем поле для имени пользователя: либо явное, либо fallback
            val usernameOutput = windowState.usernameId ?: windowState.fallbackId
            val passwordOutput = windowState.passwordId

            for (entry in windowState.entries) {
                val datasetBuilder = Dataset.Builder()
                // With label "Work" and username "ann" the suggestion reads "Work: ann"; an empty
                // label adds no prefix.
                val entryPrompt = if (entry.label.isNotEmpty()) "${entry.label}: " else ""

                if (usernameOutput != null) {
                    if (responseBuilder == null) responseBuilder = FillResponse.Builder()
                    datasetBuilder.setValue(
                        usernameOutput,
                        AutofillValue.forText(entry.username),
                        buildPresentation(context, "$entryPrompt${entry.username}")
                    )
                }
                if (passwordOutput != null) {
                    if (responseBuilder == null) responseBuilder = FillResponse.Builder()
                    // One bullet per character, e.g. password "abc" is shown as "•••", while the
                    // real text is what gets filled.
                    val hiddenPassword = "•".repeat(entry.password.length)
                    datasetBuilder.setValue(
                        passwordOutput,
                        AutofillValue.forText(entry.password),
                        buildPresentation(context, "$entryPrompt$hiddenPassword")
                    )
                }
                // Each entry becomes one dataset that fills username and password together when
                // the user picks it.
                if (responseBuilder != null) responseBuilder.addDataset(datasetBuilder.build())
            }
        }
        return responseBuilder?.build()
    }

    private fun buildPresentation(context: Context, text: String): RemoteViews {
        // The layout must contain views with android.R.id.text1 and android.R.id.icon for the two
        // setters below.
        val view = RemoteViews(context.packageName, R.layout.autofill_item)
        view.setTextViewText(android.R.id.text1, text)
        view.setImageViewIcon(android.R.id.icon, Icon.createWithResource(context, R.drawable.ic_autofill))
        return view
    }

    private fun scanNode(node: AssistStructure.ViewNode, windowState: WindowFillState) {
        // A node that is not visible is skipped together with its whole subtree.
        if (node.visibility != View.VISIBLE) return

        val currentId = node.autofillId
        // Only text-type nodes with an id can take a role. Other nodes still fall through to the
        // child walk below.
        if (node.autofillType == View.AUTOFILL_TYPE_TEXT && currentId != null) {
            // get autofillHint
            if (node.autofillHints != null) {
                for (hint in node.autofillHints!!) {
                    if (hint.equals(View.AUTOFILL_HINT_USERNAME, true) ||
                        hint.equals(View.AUTOFILL_HINT_EMAIL_ADDRESS, true) ||
                        hint.equals(View.AUTOFILL_HINT_PHONE, true) ||
                        hint.equals("email", true) ||
                        hint.equals("usernameOrEmail", true)) {
                        // The first matching field keeps the role, and webDomain follows whichever
                        // field most recently took a role.
                        if (windowState.usernameId == null) {
                            windowState.usernameId = node.autofillId
                            windowState.webDomain = node.webDomain ?: ""
                        }
                        // Returning here skips this node's children. The parent's child loop then
                        // stops too, since both ids are set.
                        if (windowState.passwordId != null) return
                    }
                    if (hint.equals(View.AUTOFILL_HINT_PASSWORD, true)) {
                        if (windowState.passwordId == null) {
                            windowState.passwordId = node.autofillId
                            windowState.webDomain = node.webDomain ?: ""
                        }
                        if (windowState.usernameId != null) return
                    }
                    // "off" stops reading the remaining hints, but the HTML and input-type checks
                    // below still run for this node.
                    if (hint.equals("off", true)) break
                }
            }

            val type = node.htmlInfo?.tag?.lowercase(Locale.ENGLISH)
            if (type == "input") {
                val attributes = node.htmlInfo?.attributes
                if (attributes != null) {
                    for (attribute in attributes) {
                        when (attribute.first.lowercase(Locale.ENGLISH)) {
                            "type" -> when (attribute.second.lowercase(Locale.ENGLISH)) {
                                "email", "tel" -> {
                                    if (windowState.usernameId == null) {
                                        windowState.usernameId = node.autofillId
                                        windowState.webDomain = node.webDomain ?: ""
                                    }
                                    if (windowState.passwordId != null) return
                                }
                                "text" -> {
                                    // Unlike username and password, fallbackId is overwritten by
                                    // every later text input, so the last one scanned wins. Its
                                    // domain is taken only while no username is known.
                                    windowState.fallbackId = node.autofillId
                                    if (windowState.usernameId == null) {
                                        windowState.webDomain = node.webDomain ?: ""
                                    }
                                }
                                "password" -> {
                                    if (windowState.passwordId == null) {
                                        windowState.passwordId = node.autofillId
                                        windowState.webDomain = node.webDomain ?: ""
                                    }
                                    if (windowState.usernameId != null) return
                                }
                            }
                        }
                    }
                }
            }

            val inputType: Int = node.inputType

            // Below API 28, importantForAutofill is not consulted and every text node goes through
            // processNodeForAutofill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Skip fields that are not marked as important for autofill
                if ((node.importantForAutofill and
                        (View.IMPORTANT_FOR_AUTOFILL_YES or View.IMPORTANT_FOR_AUTOFILL_YES_EXCLUDE_DESCENDANTS)) == 0) {
                    // Skip processing for this node's data
                } else {
                    if (processNodeForAutofill(node, windowState, inputType)) return
                }
            } else {
                if (processNodeForAutofill(node, windowState, inputType)) return
            }
        }

        // Descend unless the node excludes its descendants
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || node.importantForAutofill and
            (View.IMPORTANT_FOR_AUTOFILL_YES_EXCLUDE_DESCENDANTS or View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS) == 0) {
            for (i in 0 until node.childCount) {
                val child = node.getChildAt(i)
                scanNode(child, windowState)
                // Stops visiting siblings once both ids are found. Ids found in earlier children
                // stay in windowState.
                if (windowState.usernameId != null && windowState.passwordId != null) break
            }
        }
    }

    // Returns true when both fields are found and the scan can stop
    private fun processNodeForAutofill(
        node: AssistStructure.ViewNode,
        windowState: WindowFillState,
        inputType: Int
    ): Boolean {
        // Non-text input classes: only a numeric password is used
        if ((inputType and InputType.TYPE_CLASS_TEXT) == 0 && (inputType and 0x7) != 0) {
            // Only number fields with the password variation take a role; other non-text fields
            // are ignored.
            if ((inputType and InputType.TYPE_CLASS_NUMBER) != 0 && (inputType and InputType.TYPE_NUMBER_VARIATION_PASSWORD) != 0) {
                if (windowState.passwordId == null) {
                    windowState.passwordId = node.autofillId
                    windowState.webDomain = node.webDomain ?: ""
                }
                if (windowState.usernameId != null) return true
            }
        } else {
            // The variation is one value, not a set of bits: only the password variations (plain,
            // visible or web) and the email ones (plain or web) take a role.
            val variation = inputType and InputType.TYPE_MASK_VARIATION
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                if (windowState.passwordId == null) {
                    windowState.passwordId = node.autofillId
                    windowState.webDomain = node.webDomain ?: ""
                }
                if (windowState.usernameId != null) return true
            } else if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                if (windowState.usernameId == null) {
                    windowState.usernameId = node.autofillId
                    windowState.webDomain = node.webDomain ?: ""
                }
                if (windowState.passwordId != null) return true
            } else if ((inputType and 0xf0) == 0) {
                // Фоллбэк поиск по нечеткому имени
                val idName = node.idEntry
                // Matches ids case-insensitively by prefix, e.g. idEntry "Password1" becomes the
                // password and "login_field" becomes the fallback.
                if (windowState.passwordId == null && idName != null && idName.startsWith("pass", true)) {
                    windowState.passwordId = node.autofillId
                    windowState.webDomain = node.webDomain ?: ""
                } else if (windowState.fallbackId == null && idName != null && idName.startsWith("user", true) ||
                    idName != null && idName.startsWith("name", true) ||
                    idName != null && idName.startsWith("login", true) ||
                    idName != null && idName.startsWith("mail", true)) {
                    windowState.fallbackId = node.autofillId
                    if (windowState.usernameId == null) {
                        windowState.webDomain = node.webDomain ?: ""
                    }
                }
            }
        }
        // False tells scanNode to keep walking the tree.
        return false
    }
}
