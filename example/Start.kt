package example

import android.content.Intent
import android.net.Uri
import com.pelsafen.kpass.MainActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts KPass under Robolectric from its launcher intent (or from -Daction= and -Ddata= for
 * AutoFillAuth and VIEW) and plays the Dart side from the file -Dcalls=: one call a line,
 * "channel method JSON-arguments". Prints each reply and every message the code sends to Dart.
 * Run: mvn -q test -Dtest=Start -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest must declare a launcher activity; its component is reused for -Daction
        // intents, so the same class starts.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // With -Daction but no -Ddata the intent's data Uri is null.
        val intent = System.getProperty("action")?.let {
            Intent(it, System.getProperty("data")?.let(Uri::parse)).setComponent(launcher.component)
        } ?: launcher
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        println("started ${activity.javaClass.name} with $intent")
        val dart = DartSide(activity) { channel, method, arguments -> println("  Dart got $channel $method ${show(arguments)}") }
        // Without -Dcalls only the start runs; blank lines in the file are skipped.
        File(System.getProperty("calls") ?: return).readLines().filter { it.isNotBlank() }.forEach { line ->
            val (channel, method, json) = (line.trim().split(Regex("\\s+"), 3) + "").take(3)
            println("> $channel $method $json")
            dart.received.clear() // what came before this call doesn't end it
            // An empty JSON part sends null arguments.
            val reply = dart.call(method, json.takeIf { it.isNotEmpty() }?.let { plain(JSONTokener(it).nextValue()) }, channel)
            println("< ${show(reply)}")
            // Open and save go on after their answer: wait for the status that ends them.
            if (method == "open") dart.status() else if (method == "save") dart.status("progressStatus")
            // Waits the full 200 ms so late messages print under this call.
            DartSide.waitUntil(200) { false }
        }
    }

    /** org.json values as the Flutter codec gives them: maps, mutable lists, plain values. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWithTo(HashMap()) { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).mapTo(ArrayList()) { plain(value.get(it)) }
        // JSON null becomes Kotlin null.
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * Byte arrays print as their size only, so database bytes don't flood the output.
     */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "<${value.size} bytes>"
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }
}
