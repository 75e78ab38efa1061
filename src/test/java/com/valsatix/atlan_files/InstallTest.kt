/*
 * Tests split APK installs. installSplitApks writes each file into one PackageInstaller session,
 * and the test then plays the installer by firing the session's result PendingIntent with chosen
 * status extras. WrittenSession records the bytes written for each part name. dart.received shows
 * what InstallResultReceiver passed on to the Dart side.
 */
package com.valsatix.atlan_files

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

/** Keeps what is written to an install session, which Robolectric's own session drops. */
@Implements(PackageInstaller.Session::class)
class WrittenSession : ShadowPackageInstaller.ShadowSession() {
    /**
     * Returns a fresh buffer for each part and keys it by name. A later write under the same name
     * replaces the earlier buffer.
     */
    @Implementation
    public override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        ByteArrayOutputStream().also { parts[name] = it }

    companion object {
        /**
         * Held in the companion, so it is shared across tests. It keeps write order, which the
         * test compares against the order of the given paths.
         */
        val parts = linkedMapOf<String, ByteArrayOutputStream>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WrittenSession::class])
class InstallTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Answers for the installer through the session's PendingIntent, as a real installer does. */
    private fun answer(dart: DartSide, sessionId: Int, fillIn: Intent) {
        // FLAG_NO_CREATE returns the PendingIntent the app made with the session ID as request
        // code, or null if there is none. On send, the fill-in intent's extras are merged into it.
        PendingIntent.getBroadcast(app, sessionId, Intent(app, InstallResultReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, fillIn)
        // Idling delivers the broadcast and the receiver's resulting call to Dart.
        dart.idle()
    }

    @Test
    fun splitApksInstallAsOneSessionAndTheOutcomeReachesDart() {
        val parts = listOf("base.apk", "split_config.arm64.apk").map { name ->
            File(Environment.getExternalStorageDirectory(), name).apply { writeText(name) }.path
        }
        val dart = DartSide()
        assertEquals(true, dart.call("installSplitApks", mapOf("paths" to parts)))
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(listOf("base.apk", "split_config.arm64.apk"), WrittenSession.parts.values.map { it.toString() })

        answer(dart, session.sessionId, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals(mapOf("success" to true, "status" to 0, "message" to null), dart.received.last().arguments)

        answer(
            dart, session.sessionId,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"),
        )
        assertEquals(
            mapOf("success" to false, "status" to PackageInstaller.STATUS_FAILURE_CONFLICT, "message" to "INSTALL_FAILED_UPDATE_INCOMPATIBLE"),
            dart.received.last().arguments,
        )

        // Counted so the test can show that a pending-user-action broadcast sends nothing to Dart.
        val results = dart.received.size
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        answer(
            dart, session.sessionId,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm),
        )
        // The confirmation intent carried in EXTRA_INTENT is started as an activity.
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        assertEquals(results, dart.received.size)
    }
}
