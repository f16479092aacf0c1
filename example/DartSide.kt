package example

import android.os.Looper
import com.pelsafen.kpass.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.util.Collections
import java.util.concurrent.CompletableFuture
import org.robolectric.Shadows.shadowOf

/**
 * Default channel for call; a calls line can name another.
 */
const val DATABASE_CHANNEL = "databasemanager.kpass.example"
const val APP_CHANNEL = "kpass.vendor.example"

/**
 * Plays the Dart side of KPass through the Flutter stand-in's messenger: sends calls to a channel
 * and collects what the code sends to Dart. Runs on Robolectric's main thread.
 */
class DartSide(activity: MainActivity, private val watcher: (String, String, Any?) -> Unit = { _, _, _ -> }) {
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    /** What the code sent to Dart and nobody took yet: channel, method, arguments. */
    val received: MutableList<Triple<String, String, Any?>> = Collections.synchronizedList(ArrayList())

    init {
        // The watcher runs before the message is queued, so it sees every message, including those
        // that take later removes.
        messenger.setDartListener { channel, method, arguments ->
            watcher(channel, method, arguments)
            received.add(Triple(channel, method, arguments))
        }
    }

    /** Sends a call and waits (bounded) for its answer: the value, "error: code", NO_ANSWER or OFF_MAIN_THREAD. */
    fun call(method: String, arguments: Any? = null, channel: String = DATABASE_CHANNEL, millis: Long = 20_000): Any? {
        // complete takes only the first answer; any later one is ignored.
        val reply = CompletableFuture<Any?>()
        messenger.send(channel, method, arguments, object : MethodChannel.Result {
            // The engine takes a reply only on the main thread.
            fun answer(value: Any?) = reply.complete(if (Looper.myLooper() == Looper.getMainLooper()) value else OFF_MAIN_THREAD)
            override fun success(result: Any?) { answer(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer("error: $errorCode")
            }
            override fun notImplemented() { answer("notImplemented") }
        })
        // Polls instead of blocking on get, so the main looper keeps running and can deliver the
        // reply.
        waitUntil(millis) { reply.isDone }
        // An answer that comes after the time is up is dropped.
        return if (reply.isDone) reply.get() else NO_ANSWER
    }

    /** Waits (bounded) for a message to Dart with this method that passes the test, and takes it. */
    fun take(method: String, millis: Long = 20_000, test: (Any?) -> Boolean = { true }): Any? {
        var found: Triple<String, String, Any?>? = null
        waitUntil(millis) {
            // Locked because the listener may add while firstOrNull iterates, and a synchronized
            // list does not lock iteration by itself.
            found = synchronized(received) { received.firstOrNull { it.second == method && test(it.third) } }
            found != null
        }
        // Removes by equality, so of two identical messages only the first goes.
        found?.let { received.remove(it) }
        return found?.third
    }

    /** Waits for the last status of an open or save: "Database is ready", or the error. */
    fun status(method: String = "openDatabaseStatus"): String =
        (take(method, 60_000) { (it as Map<*, *>)["title"] == "Database is ready" || it["progress"] == 0.0 }
            as Map<*, *>?)?.get("title") as String? ?: NO_ANSWER

    companion object {
        const val NO_ANSWER = "no answer"
        const val OFF_MAIN_THREAD = "answered off the main thread"

        /** Runs the main looper until the condition holds or the time is up. */
        fun waitUntil(millis: Long, condition: () -> Boolean) {
            // Wall-clock deadline; the condition is checked at least once, even with millis 0.
            val end = System.currentTimeMillis() + millis
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                // The condition is tested before the deadline, so one that turns true at the last
                // idle still counts.
                if (condition() || System.currentTimeMillis() > end) return
                // The short sleep lets other threads post to the looper between idles.
                Thread.sleep(5)
            }
        }
    }
}
