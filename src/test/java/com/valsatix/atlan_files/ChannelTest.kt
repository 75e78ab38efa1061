/*
 * Checks MainActivity's plain channel behaviour through DartSide. A launch intent is turned into a
 * map once and then cleared. A pinned shortcut, when its intent is delivered, reaches Dart as
 * openPath. A VIEW content URI maps to a storage path only while the file exists. Unknown methods
 * and failing background work come back as notImplemented or as an error.
 */
package com.valsatix.atlan_files

import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChannelTest {

    @Test
    fun launchIntentIsHandedOutOnceAndThePinnedShortcutReachesDart() {
        val streams = arrayListOf(Uri.parse("content://other/1"), Uri.parse("content://other/2"))
        val dart = DartSide(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams))
        // SEND_MULTIPLE with two stream URIs is reported as action "send", with a uris list and
        // the intent's type as mime.
        assertEquals(mapOf("action" to "send", "uris" to listOf("content://other/1", "content://other/2"), "mime" to "image/*"), dart.call("getPendingIntent"))
        // A second request gets null, so the launch intent cannot be acted on twice.
        assertNull(dart.call("getPendingIntent"))

        assertEquals(true, dart.call("createShortcut", mapOf("label" to "Docs", "path" to "/sdcard/Docs")))
        val shortcut = dart.activity.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        // Delivering the shortcut's own intent to the running activity arrives as a call to Dart
        // rather than as a pending intent.
        dart.controller.newIntent(shortcut.intent)
        assertEquals(mapOf("action" to "openPath", "path" to "/sdcard/Docs"), dart.received.single().arguments)
    }

    @Test
    fun createShortcutRefusedByTheLauncherIsFalse() {
        val dart = DartSide()
        shadowOf(dart.activity.getSystemService(ShortcutManager::class.java)).setIsRequestPinShortcutSupported(false)
        assertEquals(false, dart.call("createShortcut", mapOf("label" to "Docs", "path" to "/sdcard/Docs")))
    }

    @Test
    fun viewIntentGivesThePathThatAContentUriHolds() {
        val file = File(Environment.getExternalStorageDirectory(), "Download/a.pdf").apply { parentFile!!.mkdirs(); writeText("pdf") }
        // The expected path is the file created above, even though the URI's authority belongs to
        // another app.
        val dart = DartSide(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://other.files/external/Download/a.pdf"), "application/pdf"))
        assertEquals(
            mapOf("action" to "view", "uri" to "content://other.files/external/Download/a.pdf", "path" to file.path, "mime" to "application/pdf"),
            dart.call("getPendingIntent"),
        )
        dart.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("content://other.files/external/Download/gone.pdf")))
        // The same kind of URI for a file that does not exist gives no path.
        assertNull((dart.received.single().arguments as Map<*, *>)["path"])
    }

    @Test
    fun unknownMethodAndFailedBackgroundWork() {
        val dart = DartSide()
        assertSame(DartSide.NotImplemented, dart.call("noSuchMethod"))
        // statFs without a path fails in the background work, and the exception's simple class
        // name becomes the error code.
        assertEquals("NullPointerException", (dart.call("statFs") as DartSide.Error).code)
    }
}
