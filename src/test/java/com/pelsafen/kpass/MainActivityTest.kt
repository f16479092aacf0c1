/*
 * Starts MainActivity under Robolectric and drives it through DartSide, which plays the Dart end
 * of the platform channels. The tests check what each call answers and what the activity does as a
 * result, such as starting the system autofill settings, changing window flags, writing the
 * KPassCommon preferences and asking the stub review manager.
 */
package com.pelsafen.kpass

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.view.autofill.AutofillManager
import android.view.autofill.IAutoFillManager
import com.android.internal.os.IResultReceiver
import com.google.android.play.core.review.ReviewManager
import example.APP_CHANNEL
import example.DartSide
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The app channel kpass.vendor.example of a started MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs the activity through create, start and resume, so the channels are registered
     * before DartSide uses them.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity)
    private val prefs = activity.getSharedPreferences("KPassCommon", Context.MODE_PRIVATE)

    @Test
    fun startsAndAnswersOnBothChannels() {
        assertEquals("", dart.call("getDatabaseName"))
        assertEquals(false, dart.call("isKPassAutofillSelected", channel = APP_CHANNEL))
    }

    @Test
    fun enablesAutofillThroughTheSystemSettings() {
        // Autofill must be reported as supported before enableAutofill with check starts the
        // system settings screen for this package.
        val afm = activity.getSystemService(AutofillManager::class.java)!!
        shadowOf(afm).setAutofillSupported(true)
        assertEquals(false, dart.call("enableAutofill", mapOf("check" to true), APP_CHANNEL))
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, settings.action)
        assertEquals("package:com.pelsafen.kpass", settings.dataString)
        // Delivering RESULT_OK for the settings request makes the activity tell the Dart side that
        // autofill was selected.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null)
        assertEquals(true, dart.take("autofillSelected"))
        assertEquals(true, dart.call("enableAutofill", mapOf("enable" to true), APP_CHANNEL))
        assertEquals(true, prefs.getBoolean("EnableAutofill", false))
        // The system answers that this package's service is enabled.
        ReflectionHelpers.setField(afm, "mService", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAutoFillManager::class.java)) { _, method, args ->
            if (method.name == "isServiceEnabled") (args[2] as IResultReceiver).send(1, null)
            // The proxy returns null for every method; its only answer, code 1, goes back through
            // the receiver passed as the third argument.
            null
        })
        assertEquals(true, dart.call("isKPassAutofillSelected", channel = APP_CHANNEL))
    }

    @Test
    fun windowIsSecureUntilSetSecureFlagClearsIt() {
        // The window starts with FLAG_SECURE set. Clearing it through the channel also stores
        // false under SecureFlag.
        assertNotEquals(0, activity.window.attributes.flags and FLAG_SECURE)
        assertEquals(true, dart.call("setSecureFlag", mapOf("secureFlag" to false), APP_CHANNEL))
        assertEquals(0, activity.window.attributes.flags and FLAG_SECURE)
        assertFalse(prefs.getBoolean("SecureFlag", true))
    }

    @Test
    fun requestReviewAnswersWhetherTheStoreOffersAReview() {
        // The stub's review flag is static, so it is reset in finally to keep it from leaking into
        // other tests.
        assertEquals(false, dart.call("requestReview", channel = APP_CHANNEL))
        ReviewManager.setReviewAvailable(true)
        try {
            assertEquals(true, dart.call("requestReview", channel = APP_CHANNEL))
        } finally {
            ReviewManager.setReviewAvailable(false)
        }
    }
}
