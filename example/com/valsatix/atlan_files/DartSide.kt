/*
 * Drives MainActivity from a test the way the Dart code would. The constructor builds and resumes
 * the activity under Robolectric and hooks its engine's messenger, so every call the native side
 * makes towards Dart is appended to received. call sends one method on the native channel and
 * spins the main looper until one of the three result callbacks fires. Native-to-Dart calls queued
 * on the main looper only show up in received after idle runs it.
 */
package com.valsatix.atlan_files

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the app's Dart side: Android (Robolectric) starts MainActivity, with [launch] as its intent when
 * given, and calls go through the "atlan/native" channel as the Dart code sends them.
 */
class DartSide(launch: Intent? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    val activity: MainActivity = controller.get()

    /** What the native side invoked on the Dart side (onIntent, onInstallResult), oldest first. */
    val received = mutableListOf<MethodCall>()

    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger.also {
        it.setDartHandler { _, call -> received += call }
    }

    data class Error(val code: String, val message: String?)

    object NotImplemented

    private object Pending

    /** Sends [method] and waits for its reply: the value, an [Error] or [NotImplemented]. */
    fun call(method: String, args: Map<String, Any?>? = null): Any? {
        // Starts as Pending rather than null, so a success reply that carries null still ends the
        // wait below.
        var reply: Any? = Pending
        messenger.send("atlan/native", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Error(errorCode, errorMessage) }
            override fun notImplemented() { reply = NotImplemented }
        })
        // Background work replies through the main looper.
        val deadline = System.currentTimeMillis() + 30_000
        // Each pass drains the main looper and then sleeps 2 ms. The loop fails after 30 seconds
        // with the method's name.
        while (reply === Pending) {
            check(System.currentTimeMillis() < deadline) { "no reply to $method" }
            idle()
            Thread.sleep(2)
        }
        return reply
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
