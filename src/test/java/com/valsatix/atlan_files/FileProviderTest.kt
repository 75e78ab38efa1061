/*
 * Exercises the methods that hand files to other apps through a FileProvider. These cover opening
 * with one, several or no matching viewer, and sharing one or several files or to a named package.
 * They also cover installing an APK once the app may request installs, and copying a content URI
 * into a folder. Viewers are fake activities registered with the shadow package manager. Each test
 * reads the started intent back and opens its content URI through the resolver, which proves both
 * the read grant and the file behind it.
 */
package com.valsatix.atlan_files

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = Environment.getExternalStorageDirectory()

    /**
     * Writes text, by default the file's name, under external storage and creates parent folders,
     * so the content read back shows which file a URI points to.
     */
    private fun file(name: String, text: String = name) = File(storage, name).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun installViewer(pkg: String, type: String) {
        val component = ComponentName(pkg, "$pkg.Viewer")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply { addDataType(type) })
    }

    /**
     * Takes the oldest activity start not yet read. A test that expects a start and gets none
     * fails here.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Suppress("DEPRECATION")
    private fun Intent.target(): Intent = getParcelableExtra(Intent.EXTRA_INTENT)!!

    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }

    @Test
    fun openFileWithOneSeveralOrNoOtherApp() {
        val note = file("Docs/note.txt", "hello")
        installViewer("com.other.viewer", "text/plain")
        val dart = DartSide()
        assertEquals(true, dart.call("openFile", mapOf("path" to note.path)))
        // With exactly one viewer for text/plain, the intent goes straight to that component.
        val direct = started()
        assertEquals(ComponentName("com.other.viewer", "com.other.viewer.Viewer"), direct.component)
        assertEquals("text/plain", direct.type)
        assertTrue(direct.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("hello", read(direct.data!!))

        installViewer("com.second.viewer", "text/plain")
        assertEquals(true, dart.call("openFile", mapOf("path" to note.path)))
        // A second viewer makes the app show a chooser, and MainActivity is the only excluded
        // component.
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(direct.data, chooser.target().data)
        @Suppress("DEPRECATION")
        val excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)!!.toList()
        assertEquals(listOf(ComponentName(app, MainActivity::class.java)), excluded)

        // Nothing handles the overriding mime type, so openFile answers false.
        assertEquals(false, dart.call("openFile", mapOf("path" to note.path, "mime" to "application/x-unknown")))
    }

    @Test
    fun shareOneOrSeveralFilesOrToAPackage() {
        val a = file("a.txt")
        val b = file("b.jpg")
        val dart = DartSide()
        assertEquals(true, dart.call("shareFiles", mapOf("paths" to listOf(a.path))))
        val one = started().target()
        assertEquals(Intent.ACTION_SEND, one.action)
        assertEquals("text/plain", one.type)
        @Suppress("DEPRECATION")
        assertEquals("a.txt", read(one.getParcelableExtra(Intent.EXTRA_STREAM)!!))

        assertEquals(true, dart.call("shareFiles", mapOf("paths" to listOf(a.path, b.path))))
        val several = started().target()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.action)
        assertEquals("*/*", several.type)
        // Several files travel in the clip data, in the order given.
        val clip = (0 until several.clipData!!.itemCount).map { read(several.clipData!!.getItemAt(it).uri) }
        assertEquals(listOf("a.txt", "b.jpg"), clip)

        // Naming a package sends the share straight to it with no chooser, so started returns the
        // send intent itself.
        assertEquals(true, dart.call("shareFiles", mapOf("paths" to listOf(b.path), "package" to "com.other.chat")))
        val direct = started()
        assertEquals("com.other.chat", direct.`package`)
        assertEquals("image/jpeg", direct.type)

        // An empty path list answers false.
        assertEquals(false, dart.call("shareFiles", mapOf("paths" to emptyList<String>())))
    }

    @Test
    fun installApkOpensTheSettingUntilTheAppMayInstall() {
        val apk = file("app.apk")
        installViewer("com.android.packageinstaller", "application/vnd.android.package-archive")
        val dart = DartSide()
        // Until installs are allowed, installApk opens the unknown-sources setting instead and
        // answers false.
        assertEquals(false, dart.call("canInstallPackages"))
        assertEquals(false, dart.call("installApk", mapOf("path" to apk.path)))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, dart.call("canInstallPackages"))
        assertEquals(true, dart.call("installApk", mapOf("path" to apk.path)))
        val install = started()
        assertEquals("com.android.packageinstaller", install.component!!.packageName)
        assertEquals("app.apk", read(install.data!!))
    }

    @Test
    fun copyContentUriNamesTheCopyByItsDisplayName() {
        // A URI from the app's own FileProvider, authority packageName plus ".files", so the copy
        // can take the file's display name.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.files", file("a.txt", "data"))
        val dir = File(storage, "Received")
        val dart = DartSide()
        assertEquals(File(dir, "a.txt").path, dart.call("copyContentUri", mapOf("uri" to uri.toString(), "dir" to dir.path)))
        // A second copy with the same name gets " (1)" before the extension instead of overwriting
        // the first.
        assertEquals(File(dir, "a (1).txt").path, dart.call("copyContentUri", mapOf("uri" to uri.toString(), "dir" to dir.path)))
        assertEquals("data", File(dir, "a (1).txt").readText())
    }
}
