/*
 * Reads a script file with one command per line and replays it against MainActivity through
 * DartSide inside a Robolectric test. It prints each line, its reply, and whatever the app did in
 * response. Lines are trimmed, blank and # lines are dropped, and $EXTERNAL becomes the external
 * storage path. A first line that begins with "launch " becomes the launch intent. Later "intent"
 * lines deliver a new intent, and any other line is a method name followed by an optional JSON
 * object of arguments. report runs after setup and after every line, draining what the activity,
 * services and broadcasts produced.
 */
package com.valsatix.atlan_files

import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.android.providers.media.MediaProvider
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: plays the Dart side on the script named by -Dscript (see README), printing each reply, each
 * call the native side makes to Dart, and each activity, service and broadcast the app starts.
 */
@RunWith(RobolectricTestRunner::class)
class RunScript {
    /**
     * Counts the broadcasts already printed. The shadow's broadcast list only grows, so report
     * prints only the entries past this index.
     */
    private var broadcasts = 0

    @Test
    fun run() {
        val external = Environment.getExternalStorageDirectory().absolutePath
        val lines = File(System.getProperty("script", "example/sample.script")).readLines()
            .map { it.trim().replace("\$EXTERNAL", external) }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
        // Registered before DartSide builds the activity, so media queries made during the
        // activity's first lifecycle reach a provider under the "media" authority.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val launch = lines.firstOrNull()?.takeIf { it.startsWith("launch ") }
        launch?.let { println("> $it") }
        val dart = DartSide(launch?.let { intent(it.substringAfter(' ')) })
        report(dart)
        for (line in lines.drop(if (launch != null) 1 else 0)) {
            println("> $line")
            val name = line.substringBefore(' ')
            // Empty when the line has no space. For example, "getPendingIntent" gives that name
            // and no arguments, so the call is sent with null args.
            val rest = line.substringAfter(' ', "").trim()
            if (name == "intent") {
                dart.controller.newIntent(intent(rest))
            } else {
                // The argument text must parse to a JSON object, because an array or a bare value
                // fails the cast. For example, {"path": "/x", "size": 48} becomes a map whose size
                // is the Int 48.
                @Suppress("UNCHECKED_CAST")
                val args = if (rest.isEmpty()) null else json(JSONTokener(rest).nextValue()) as Map<String, Any?>
                println("  reply: ${show(dart.call(name, args))}")
            }
            report(dart)
        }
    }

    private fun report(dart: DartSide) {
        // Runs queued main-looper work first, so calls to Dart and starts that the app triggers
        // asynchronously are in place before printing.
        dart.idle()
        dart.received.forEach { println("  to Dart: ${it.method} ${show(it.arguments)}") }
        // Cleared so that each call to Dart is printed once, under the command that caused it.
        dart.received.clear()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // nextStartedActivity removes and returns the oldest recorded start and gives null when
        // none are left, which ends the sequence. Services are drained the same way.
        generateSequence { app.nextStartedActivity }.forEach { println("  started activity: ${describe(it)}") }
        generateSequence { app.nextStartedService }.forEach { println("  started service: ${describe(it)}") }
        generateSequence { app.nextStoppedService }.forEach { println("  stopped service: ${describe(it)}") }
        app.broadcastIntents.drop(broadcasts).forEach { println("  broadcast: ${describe(it)}") }
        broadcasts = app.broadcastIntents.size
    }

    private fun describe(intent: Intent): String {
        val extras = intent.extras?.let { b -> b.keySet().associateWith { @Suppress("DEPRECATION") b.get(it) } }
        return "action=${intent.action}, data=${intent.data}, type=${intent.type}, component=${intent.component?.className}, extras=${show(extras)}"
    }

    /**
     * Byte arrays are summarised by their size and a kind taken from their first two bytes rather
     * than dumped. Maps, lists and arrays are shown recursively.
     */
    private fun show(v: Any?): String = when (v) {
        is ByteArray -> "<${v.size} bytes, " + when {
            v.size > 1 && v[0] == 0x89.toByte() && v[1] == 'P'.code.toByte() -> "PNG>"
            v.size > 1 && v[0] == 0xFF.toByte() && v[1] == 0xD8.toByte() -> "JPEG>"
            else -> "data>"
        }
        is Map<*, *> -> v.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> v.joinToString(", ", "[", "]") { show(it) }
        is Array<*> -> show(v.toList())
        is DartSide.Error -> "error ${v.code}: ${v.message}"
        DartSide.NotImplemented -> "notImplemented"
        else -> v.toString()
    }

    /** JSON as the channel carries it: whole numbers as Int when they fit, else Long; arrays as List. */
    private fun json(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { json(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { json(v.get(it)) }
        // JSON null becomes Kotlin null, so a null argument reaches the channel as null and not as
        // the JSON sentinel object.
        JSONObject.NULL -> null
        else -> v
    }

    /** {"action", "data" (a URI), "type", "stream" (a URI or a list of them), "extras" (strings)} as an Intent. */
    private fun intent(text: String): Intent {
        val o = JSONObject(text)
        // The action defaults to ACTION_MAIN when the JSON has none. Data and type are set in one
        // call because setData or setType alone clears the other.
        return Intent(o.optString("action", Intent.ACTION_MAIN)).apply {
            val data = o.optString("data").takeIf { it.isNotEmpty() }?.let(Uri::parse)
            val type = o.optString("type").takeIf { it.isNotEmpty() }
            if (data != null || type != null) setDataAndType(data, type)
            // A list of strings becomes an ArrayList of URIs, and a single string becomes one URI.
            // Any other value adds no stream.
            when (val stream = json(o.opt("stream"))) {
                is List<*> -> putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(stream.map { Uri.parse(it as String) }))
                is String -> putExtra(Intent.EXTRA_STREAM, Uri.parse(stream))
            }
            // Every extra is put as a String, whatever JSON type it had.
            o.optJSONObject("extras")?.let { e -> e.keys().forEach { putExtra(it, e.getString(it)) } }
        }
    }
}
