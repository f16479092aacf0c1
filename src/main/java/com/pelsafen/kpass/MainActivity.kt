/*
 * Flutter host activity that connects native features to Dart. A handler on the
 * kpass.vendor.example channel reports and toggles the autofill service, sets the screen-capture
 * block and asks for an in-app review. Launch intents are read before super.onCreate: an
 * AutoFillAuth action marks autofill as pending on the KpassPlugin bridge, and a content VIEW URI
 * is handed to the bridge to open. Settings live in the KPassCommon preferences, which
 * AutofillManager also reads. When the system autofill picker returns OK, Dart is told on a second
 * channel.
 */
package com.pelsafen.kpass

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import autofill.KpassPlugin
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterFragmentActivity() {
    /**
     * Set in configureFlutterEngine. While it is still null, ensureAutofillEnabled opens nothing
     * but can still return false.
     */
    private var autofillLauncher: ActivityResultLauncher<Intent>? = null
    private val bridge = KpassPlugin()

    /**
     * A non-null argument is saved as SecureFlag and used. With null, the saved value is read and
     * defaults to true, so FLAG_SECURE is on unless it was turned off.
     */
    private fun applySecureFlag(secureFlag: Boolean? = null) {
        val prefs = getSharedPreferences("KPassCommon", Context.MODE_PRIVATE)

        val secure = secureFlag?.let {
            prefs?.edit()
                ?.putBoolean("SecureFlag", it)
                ?.apply()
            it
        } ?: run {
            prefs?.getBoolean("SecureFlag", true) ?: true
        }

        if (secure) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun ensureAutofillEnabled(): Boolean {
        // The non-null assertion throws if the system returns no autofill manager.
        val afm = getSystemService(android.view.autofill.AutofillManager::class.java)!!
        // The picker for this package opens, with a result of false, only when autofill is
        // supported and no service is enabled. In every other case, including devices without
        // autofill support, the result is true.
        if (afm.isAutofillSupported && !afm.hasEnabledAutofillServices()) {
            autofillLauncher?.launch(
                Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
                    .setData(Uri.parse("package:$packageName"))
            )
            return false
        }
        return true
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        bridge.attachToEngine(flutterEngine, this)

        // The callback captures this engine, so picker results go to the engine that was
        // configured here.
        autofillLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> handleAutofillResult(flutterEngine, result) }

        val methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "kpass.vendor.example"
        )
        // The activity is passed in so the companion helpers can call its private members.
        methodChannel.setMethodCallHandler { call, result ->
            handleMethodCall(this, call, result)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is handled before super.onCreate, so the bridge already holds the pending state or
        // URI when the Flutter side starts.
        if (intent.action == "AutoFillAuth") {
            bridge.setAutofillPending(true)
        } else if (intent.action == Intent.ACTION_VIEW && intent.scheme == "content") {
            intent?.data?.let {
                bridge.awaitingOpenUri = it
            }
        }
        // FLAG_SECURE is applied from the saved preference before the window is set up by the
        // superclass.
        applySecureFlag()
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        // Only content-scheme VIEW intents update the bridge here. Other actions go straight to
        // the superclass.
        if (intent.action == Intent.ACTION_VIEW && intent.scheme == "content") {
            intent.data?.let { bridge.awaitingOpenUri = it }
        }
        super.onNewIntent(intent)
    }

    companion object {
        private fun handleAutofillResult(
            flutterEngine: FlutterEngine,
            result: ActivityResult
        ) {
            // Any other result, such as the user backing out of the picker, sends nothing to Dart.
            if (result.resultCode == Activity.RESULT_OK) {
                // The Dart notification is deferred to a later message on the main thread.
                Handler(Looper.getMainLooper()).post {
                    sendAutofillSelected(flutterEngine)
                }
            }
        }

        private fun sendAutofillSelected(flutterEngine: FlutterEngine) {
            // A new channel on settings.kpass.vendor.example carries the one-way autofillSelected
            // event with argument true, and no reply is awaited.
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "settings.kpass.vendor.example"
            ).invokeMethod(
                "autofillSelected", true
            )
        }

        private fun handleMethodCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            when (call.method) {
                "isKPassAutofillSelected" -> {
                    // Reports true only when autofill is supported and some service is enabled.
                    val afm = activity.getSystemService(android.view.autofill.AutofillManager::class.java)!!
                    val enabled = afm.isAutofillSupported && afm.hasEnabledAutofillServices()
                    result.success(enabled)
                }
                "enableAutofill" -> {
                    // When check is true, the enable argument is ignored and the stored value
                    // comes from ensureAutofillEnabled. Example: with check true on a supported
                    // device with no service, the picker opens and false is stored and returned.
                    val enable = call.argument<Boolean>("enable") ?: true
                    val check = call.argument<Boolean>("check") ?: false
                    val actualEnable =
                        if (check) {
                            activity.ensureAutofillEnabled()
                        } else {
                            enable
                        }
                    val prefs = activity.getSharedPreferences("KPassCommon", Context.MODE_PRIVATE)
                    // AutofillManager reads this EnableAutofill value before answering any fill
                    // request.
                    prefs.edit().putBoolean("EnableAutofill", actualEnable).apply()
                    result.success(actualEnable)
                }
                "setSecureFlag" -> {
                    // A missing argument turns the block on.
                    val secureFlag = call.argument<Boolean>("secureFlag") ?: true
                    activity.applySecureFlag(secureFlag)
                    result.success(true)
                }
                "requestReview" -> {
                    val reviewManager = ReviewManagerFactory.create(activity)
                    val request = reviewManager.requestReviewFlow()
                    // The Dart call is answered only from this listener, once the review-info
                    // request finishes.
                    request.addOnCompleteListener { task ->
                        handleReviewResult(reviewManager, activity, result, task)
                    }
                }
                else -> result.notImplemented()
            }
        }

        private fun handleReviewResult(
            reviewManager: ReviewManager,
            activity: MainActivity,
            result: MethodChannel.Result,
            task: Task<ReviewInfo>
        ) {
            // The reply only says whether review info was obtained. It does not say whether the
            // review flow was shown, and the task from launchReviewFlow is not observed.
            if (task.isSuccessful) {
                val reviewInfo: ReviewInfo = task.result
                reviewManager.launchReviewFlow(activity, reviewInfo)
            }
            result.success(task.isSuccessful)
        }
    }
}
