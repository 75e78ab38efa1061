/*
 * Drives the keep-alive bridge as the Dart side would under Robolectric: startKeepAlive must start
 * a service whose ongoing foreground notification carries the given title and text, or a fixed
 * title and empty text when called without arguments, and stopKeepAlive must stop that same
 * service.
 */
package com.valsatix.atlan_files

import android.app.Notification
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    /** Runs the service as Android does for the intent that started it; its foreground notification. */
    private fun shown(started: Intent): Notification {
        // Replays create and a first start (flags 0, start id 1) so the notification is posted
        // before it is read.
        val service = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1).get()
        return shadowOf(service).lastForegroundNotification
    }

    @Test
    fun keepAliveShowsTheTransferUntilStopped() {
        val dart = DartSide()
        assertEquals(true, dart.call("startKeepAlive", mapOf("title" to "Sending 2 files", "text" to "to Pixel")))
        // nextStartedService pops the queued intent, so each read sees the start made just before
        // it.
        val n = shown(app.nextStartedService)
        assertEquals("Sending 2 files", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("to Pixel", n.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)

        dart.call("startKeepAlive")
        val defaults = shown(app.nextStartedService)
        assertEquals("Atlan Files", defaults.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("", defaults.extras.getString(Notification.EXTRA_TEXT))

        assertEquals(true, dart.call("stopKeepAlive"))
        assertEquals(KeepAliveService::class.java.name, app.nextStoppedService.component!!.className)
    }
}
