/*
 * Drives the autofill service against screens built in Robolectric activities, then checks what it
 * answers and what MainActivity later returns. screen lays out views in a visible activity and
 * captures their AssistStructure. fill wraps that structure in a FillRequest, calls the service's
 * onFillRequest and keeps whatever the callback receives: a FillResponse or the failure text.
 * authenticate needs the preference written by enable and a successful fill, then starts
 * MainActivity with the AutoFillAuth action and opens the V4 fixture through DartSide. datasets
 * reads the FillResponse that the finished activity hands back.
 */
package autofill

import android.app.Activity
import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.text.InputType
import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillManager.EXTRA_AUTHENTICATION_RESULT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.pelsafen.kpass.AutofillManager
import com.pelsafen.kpass.MainActivity
import example.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The autofill service's answer to a fill request, and MainActivity started to fill it. */
@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Without this flag the service answers with the disabled message, as the first test checks.
     */
    private fun enable() = app.getSharedPreferences("KPassCommon", Context.MODE_PRIVATE).edit().putBoolean("EnableAutofill", true).apply()

    /** A text field as a web page or an app describes it. */
    private class Field(context: Context, val domain: String? = null, val htmlType: String? = null) : EditText(context) {
        // Adds a web domain and an HTML input type on top of what EditText reports, so a test can
        // describe a browser page field; a null leaves either one out.
        override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
            super.onProvideAutofillStructure(structure, flags)
            domain?.let { structure.setWebDomain(it) }
            htmlType?.let { structure.setHtmlInfo(structure.newHtmlInfoBuilder("input").addAttribute("type", it).build()) }
        }
    }

    /**
     * Two fields, hinted as username and then password, sharing the same optional web domain.
     */
    private fun hinted(context: Context, domain: String? = null) =
        listOf(View.AUTOFILL_HINT_USERNAME, View.AUTOFILL_HINT_PASSWORD).map { Field(context, domain).apply { setAutofillHints(it) } }

    /** The structure of a screen in the window "title" that shows these views. */
    private fun screen(title: String, domain: String? = null, views: (Context) -> List<View> = { hinted(it, domain) }): AssistStructure {
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        // The title is the only thing the app-package test gives to tell which app the screen
        // belongs to.
        activity.window.attributes = activity.window.attributes.apply { setTitle(title) }
        val layout = LinearLayout(activity)
        views(activity).forEach { layout.addView(it) }
        activity.setContentView(layout)
        // The structure is captured only after the activity is started, resumed and visible, so
        // the views are attached to a shown window when AssistStructure walks them.
        controller.start().resume().visible()
        return AssistStructure(activity, true, 0)
    }

    /** The service's answer: a FillResponse, or the failure message. */
    private fun fill(structure: AssistStructure): Any? {
        var answer: Any? = null
        // The callback has to fire before onFillRequest returns, since answer is read straight
        // afterwards; a later callback would leave null.
        val callback = FillCallback(object : IFillCallback.Stub() {
            override fun onCancellable(cancellation: ICancellationSignal?) {}
            override fun onSuccess(response: FillResponse?) { answer = response }
            override fun onFailure(requestId: Int, message: CharSequence?) { answer = message.toString() }
        }, 1)
        // Request id 1 with a single FillContext focused on the root view node; the not-null
        // assertion fails if that node has no autofill id.
        val request = FillRequest(1, arrayListOf(FillContext(1, structure, structure.getWindowNodeAt(0).rootViewNode.autofillId!!)), arrayListOf(), null, 0, null, null)
        Robolectric.buildService(AutofillManager::class.java).create().get().onFillRequest(request, CancellationSignal(), callback)
        return answer
    }

    /** MainActivity started for the fill request of that screen, after the fixture is opened. */
    private fun authenticate(structure: AssistStructure, manual: Boolean = false): Pair<MainActivity, DartSide> {
        enable()
        // Each authentication starts from a successful fill of the same structure, so the activity
        // runs after the service has answered that request.
        assertTrue(fill(structure) is FillResponse)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent("AutoFillAuth")).setup().get()
        val dart = DartSide(activity)
        // manualAutofill goes along with open; the last test sets it to true to force the user's
        // pick even when the web domain matches.
        dart.call("open", mapOf("databaseUri" to copy(tmp, V4), "password" to "Pass-4-pw", "manualAutofill" to manual))
        assertEquals(READY, dart.status())
        return activity to dart
    }

    /** The values of each dataset that the finished activity hands back. */
    private fun datasets(activity: MainActivity): List<List<String>> {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // EXTRA_AUTHENTICATION_RESULT holds a FillResponse; each dataset's field values become
        // text in field order, so a login gives username then password.
        val response = shadowOf(activity).resultIntent.getParcelableExtra(EXTRA_AUTHENTICATION_RESULT, FillResponse::class.java)!!
        return response.datasets!!.map { set -> set.fieldValues!!.map { it.textValue.toString() } }
    }

    @Test
    fun failsWhenDisabledOrWithoutInputFields() {
        // No preferences are written yet, so the service reports being disabled; after enable, a
        // screen holding only a TextView has no input field.
        assertEquals("KPass autofill is disabled", fill(screen("com.example.app/Login")))
        enable()
        assertEquals("No input fields found", fill(screen("com.example.app/Login") { listOf(TextView(it)) }))
    }

    @Test
    fun loginFormIsAnsweredByOpeningKPass() {
        enable()
        val response = fill(screen("com.example.app/Login")) as FillResponse
        // One authentication id per hinted field, two in all.
        assertEquals(2, response.authenticationIds!!.size)
        val intent = Intent(app, MainActivity::class.java).setAction("AutoFillAuth")
        // FLAG_NO_CREATE returns only a PendingIntent already made with request code 31337 and an
        // equal intent. The not-null assertion and the equality check therefore show that the
        // service registered exactly this one as the authentication.
        val pending = PendingIntent.getActivity(app, 31337, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)!!
        assertEquals(response.authentication, pending.intentSender)
    }

    @Test
    fun loginFieldsAreFoundByHtmlTypesOrByInputTypes() {
        enable()
        // typed turns a list of text variations into a form builder. Each field is marked
        // important for autofill and carries only an input type, with no hints.
        val typed = { variations: List<Int> -> { c: Context ->
            variations.map { Field(c).apply { inputType = InputType.TYPE_CLASS_TEXT or it; importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES } }
        } }
        val forms = listOf<(Context) -> List<View>>(
            { c -> listOf("email", "password").map { Field(c, htmlType = it) } },
            typed(listOf(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_PASSWORD)),
            // A name field is no username; the web email and web password fields are the login.
            typed(listOf(InputType.TYPE_TEXT_VARIATION_PERSON_NAME, InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)))
        for (form in forms) {
            var views = emptyList<View>()
            // views keeps the list built inside screen so the expected ids can be read after the
            // fill; in all three forms the last two views are the login, for example web email and
            // web password after the name field.
            val response = fill(screen("com.example.app/Login") { c -> form(c).also { views = it } }) as FillResponse
            assertEquals(views.takeLast(2).map { it.autofillId }, response.authenticationIds!!.toList())
        }
    }

    @Test
    fun entriesMatchedByWebDomainFillTheForm() {
        // The browser window with this web domain leads to exactly one entry, filled as one
        // dataset.
        val (activity, _) = authenticate(screen("org.browser/Main", domain = "accounts.google.com"))
        assertEquals(listOf(listOf("alice@gmail.com", "GmailSecret!1")), datasets(activity))
    }

    @Test
    fun entriesMatchedByAppPackageFillTheForm() {
        val (activity, _) = authenticate(screen("example.bank.app/Login"))
        assertEquals(listOf(listOf("alice", "BankSecret#2")), datasets(activity))
    }

    @Test
    fun withoutAMatchOrWhenManualTheUserPicksTheEntry() {
        // Two cases that both leave the choice to the user: a package that no entry matches, and a
        // matching web domain with manualAutofill set.
        for ((structure, manual) in listOf(screen("com.nowhere.app/Login") to false, screen("org.browser/Main", "accounts.google.com") to true)) {
            val (activity, dart) = authenticate(structure, manual)
            // The activity stays open, waiting for the user to pick an entry.
            assertFalse(activity.isFinishing)
            val root = dart.call("getEntries", mapOf("uuid" to null)) as Map<*, *>
            // uuids and titles are parallel lists, so the Root Entry uuid sits at its title's
            // index.
            val uuid = (root["uuids"] as List<*>)[(root["titles"] as List<*>).indexOf("Root Entry")]
            // Choosing the entry finishes the activity with that entry's username and password as
            // the only dataset.
            assertEquals(true, dart.call("setAutofill", mapOf("uuid" to uuid)))
            assertEquals(listOf(listOf("root", "RootSecret3")), datasets(activity))
        }
    }
}
