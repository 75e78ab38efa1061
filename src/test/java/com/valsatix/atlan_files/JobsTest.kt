/*
 * Covers the remaining channel methods against shadowed system services: settings screens, URLs,
 * wallpaper, networking locks, storage, app-ops access, package details, icons, media and device
 * facts. Each test first stages fake state in a Robolectric shadow and only then builds DartSide,
 * so the activity sees that state from its first call. The staged state includes packages,
 * permission infos, app-ops modes, StatFs stats, storage volumes and media metadata. The test then
 * compares the channel reply with what was staged. Started activities are read back one at a time
 * with started, in the order the calls made them.
 */
package com.valsatix.atlan_files

import android.app.AppOpsManager
import android.app.WallpaperManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow package manager, shared by the helpers that register fake packages, activities
     * and permission infos.
     */
    private val pm = shadowOf(app.packageManager)
    private val storage = Environment.getExternalStorageDirectory()

    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * Registers a fake package with version 2.0, an enabled ApplicationInfo with the given flags
     * and a source path. With launcher set, it also adds a MAIN/LAUNCHER activity named pkg.Main,
     * so launch requests can resolve.
     */
    private fun install(pkg: String, flags: Int = 0, launcher: Boolean = false) = PackageInfo().apply {
        packageName = pkg
        versionName = "2.0"
        applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags; sourceDir = "/data/app/$pkg.apk"; enabled = true }
        pm.installPackage(this)
        if (launcher) {
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /**
     * Writes a blank PNG of the given size, so thumbnail tests can check the decoded dimensions.
     */
    private fun image(name: String, width: Int, height: Int) = File(storage, name).apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Image replies arrive as byte arrays. Decoding one gives a Bitmap whose size the tests check.
     */
    private fun decode(bytes: Any?) = (bytes as ByteArray).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    @Test
    fun shareTextAndSystemScreens() {
        val dart = DartSide()
        assertEquals(true, dart.call("shareText", mapOf("text" to "hi")))
        @Suppress("DEPRECATION")
        val send = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT))
        dart.call("openWifiSettings")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().action)
        dart.call("openBluetoothSettings")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started().action)
        dart.call("openAppSettings", mapOf("package" to "com.other"))
        // App settings are opened for a package: URI naming the given package.
        assertEquals(Uri.parse("package:com.other"), started().data)
        dart.call("openInstallSourceSettings")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)
        dart.call("requestAllFilesAccess")
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started().action)
        assertEquals(true, dart.call("moveTaskToBack"))
        // The shadow records that the activity's task was moved to the back.
        assertTrue(shadowOf(dart.activity).isTaskMovedToBack)
    }

    @Test
    fun openUrlIsFalseWhenNothingOpensIt() {
        val browser = ComponentName("com.other.browser", "com.other.browser.Main")
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // With checkActivities on, startActivity throws when no activity matches. An https URL
        // resolves to the browser registered above, and a gopher URL matches nothing.
        shadowOf(app).checkActivities(true)
        val dart = DartSide()
        assertEquals(true, dart.call("openUrl", mapOf("url" to "https://example.org")))
        assertEquals(false, dart.call("openUrl", mapOf("url" to "gopher://example.org")))
    }

    @Test
    fun wallpaperIsSetFromTheImage() {
        val dart = DartSide()
        assertEquals(true, dart.call("setWallpaper", mapOf("path" to image("wall.png", 40, 30).path)))
        // The width 40 is that of the image written above, read back from the system wallpaper.
        assertEquals(40, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)!!.width)
    }

    @Test
    fun multicastLockIsHeldOnceUntilReleased() {
        val dart = DartSide()
        assertEquals(true, dart.call("acquireMulticastLock"))
        // Acquiring twice is followed by a single release below, after which the lock must be
        // free, so the second acquire leaves no extra hold.
        dart.call("acquireMulticastLock")
        // Reads the private multicastLock field by reflection, because no channel reply shows the
        // lock itself.
        val lock = MainActivity::class.java.getDeclaredField("multicastLock").apply { isAccessible = true }.get(dart.activity) as WifiManager.MulticastLock
        assertTrue(lock.isHeld)
        assertEquals(true, dart.call("releaseMulticastLock"))
        assertFalse(lock.isHeld)
        // Releasing when nothing is held still answers true.
        assertEquals(true, dart.call("releaseMulticastLock"))
    }

    @Test
    fun bondedBluetoothDevices() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val devices = listOf("11:22:33:44:55:66" to "Headset", "AA:BB:CC:DD:EE:FF" to "Phone").map { (address, name) ->
            adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
        }
        shadowOf(adapter).setBondedDevices(devices.toSet())
        val reply = DartSide().call("getBondedBluetoothDevices") as List<*>
        // Compared as sets, so the order of the reply does not matter.
        assertEquals(setOf(mapOf("name" to "Headset", "address" to "11:22:33:44:55:66", "type" to null), mapOf("name" to "Phone", "address" to "AA:BB:CC:DD:EE:FF", "type" to null)), reply.toSet())
    }

    @Test
    fun storageFiguresAndVolumes() {
        // Registers 100 total blocks, 40 free and 30 available for external storage. The reply's
        // free value is 30 blocks, so it counts available blocks, not free ones.
        ShadowStatFs.registerStats(storage, 100, 40, 30)
        // A second volume beside external storage with no stats registered, so its total comes
        // back as 0.
        val card = File(storage.parentFile, "1234-ABCD").apply { mkdirs() }
        val sm = shadowOf(app.getSystemService(StorageManager::class.java))
        sm.addStorageVolume(StorageVolumeBuilder("primary", storage, "Internal", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).build())
        sm.addStorageVolume(StorageVolumeBuilder("card", card, "USB drive", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build())
        val dart = DartSide()
        val block = ShadowStatFs.BLOCK_SIZE.toLong()
        // Both figures are block counts multiplied by ShadowStatFs.BLOCK_SIZE and returned as Long
        // bytes.
        assertEquals(mapOf("total" to 100 * block, "free" to 30 * block), dart.call("statFs", mapOf("path" to storage.path)))
        val volumes = (dart.call("getStorageVolumes") as List<*>).map { it as Map<*, *> }
        assertEquals(listOf(storage.path, card.path), volumes.map { it["path"] })
        assertEquals(listOf(100 * block, 0L), volumes.map { it["total"] })
        // The removable volume labelled USB drive is reported with usb true and primary false.
        assertEquals(mapOf("label" to "USB drive", "removable" to true, "usb" to true, "primary" to false), volumes[1].filterKeys { it in setOf("label", "removable", "usb", "primary") })
    }

    @Test
    fun allFilesAccessAndSpecialAccessFollowAppOps() {
        val other = install("com.other.app")
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        ShadowEnvironment.addExternalDir("emulated")
        // Allowing the manage_external_storage op for the app's own uid and package makes
        // hasAllFilesAccess true.
        ops.setMode("android:manage_external_storage", app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        ops.setMode("android:system_alert_window", other.applicationInfo!!.uid, other.packageName, AppOpsManager.MODE_ALLOWED)
        ops.setMode("android:get_usage_stats", other.applicationInfo!!.uid, other.packageName, AppOpsManager.MODE_IGNORED)
        ops.setMode("android:write_settings", other.applicationInfo!!.uid, other.packageName, AppOpsManager.MODE_DEFAULT)
        val dart = DartSide()
        assertEquals(true, dart.call("hasAllFilesAccess"))
        val access = dart.call("getSpecialAccess", mapOf("package" to "com.other.app")) as Map<*, *>
        // The modes ALLOWED, IGNORED and DEFAULT map to allowed, denied and default, one per
        // special access.
        assertEquals(listOf("allowed", "denied", "default"), listOf(access["overlay"], access["usageStats"], access["writeSettings"]))
    }

    @Test
    fun apkInfoGivesTheInstalledVersionOnlyForAnInstalledPackage() {
        // Reads the app's own built resource archive. Because that package is installed, the
        // installed version fields are filled in as well.
        val apk = "target/android/resources.ap_"
        val dart = DartSide()
        val own = dart.call("getApkInfo", mapOf("path" to apk, "size" to 48)) as Map<*, *>
        // versionCode and installedVersionCode come back as Long, and minSdk and targetSdk as Int.
        assertEquals(listOf("com.valsatix.atlan_files", "Atlan Files", "1.0.0", 1L, "1.0.0", 1L, 21, 34),
            listOf("package", "name", "version", "versionCode", "installedVersion", "installedVersionCode", "minSdk", "targetSdk").map { own[it] })
        // The requested size of 48 sets the icon's width.
        assertEquals(48, decode(own["icon"]).width)

        val new = PackageInfo().apply { packageName = "com.new.app"; versionName = "3.1"; applicationInfo = ApplicationInfo().apply { packageName = "com.new.app" } }
        // The archive info for this path comes from the shadow and not from a file. The package is
        // not installed, so the installed fields are null.
        pm.setPackageArchiveInfo("/sdcard/new.apk", new)
        val fresh = dart.call("getApkInfo", mapOf("path" to "/sdcard/new.apk")) as Map<*, *>
        assertEquals(listOf("com.new.app", "3.1", null, null), listOf(fresh["package"], fresh["version"], fresh["installedVersion"], fresh["installedVersionCode"]))
    }

    @Test
    fun appDetailsGiveGrantsLevelsComponentsAndSignature() {
        // The expected MD5 at the end of the test is computed from exactly these bytes, so
        // changing them means changing that string.
        val cert = byteArrayOf(1, 2, 3, 10)
        // The signature level combined with the privileged flag is reported as plain signature, so
        // only the base protection level is named.
        val levels = mapOf(
            "android.permission.CAMERA" to PermissionInfo.PROTECTION_DANGEROUS,
            "android.permission.INTERNET" to PermissionInfo.PROTECTION_NORMAL,
            "com.other.SYNC" to (PermissionInfo.PROTECTION_SIGNATURE or PermissionInfo.PROTECTION_FLAG_PRIVILEGED),
        )
        levels.forEach { (permission, level) -> pm.addPermissionInfo(PermissionInfo().apply { name = permission; protectionLevel = level }) }
        val info = install("com.other.app").apply {
            // com.other.CUSTOM has no PermissionInfo registered, so its level is reported as
            // unknown.
            requestedPermissions = arrayOf("android.permission.CAMERA", "android.permission.INTERNET", "com.other.SYNC", "com.other.CUSTOM")
            // The grant flags line up by index with requestedPermissions: CAMERA and SYNC are
            // granted, the others are not.
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED, 0, PackageInfo.REQUESTED_PERMISSION_GRANTED, 0)
            services = arrayOf(ServiceInfo().apply { name = "com.other.Sync"; packageName = "com.other.app"; permission = "android.permission.BIND_JOB_SERVICE" })
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
        }
        // Installed again so the package manager holds the permissions, services and signing info
        // added after install registered it.
        pm.installPackage(info)
        val details = DartSide().call("getAppDetails", mapOf("package" to "com.other.app")) as Map<*, *>
        // Reduces each permission entry to its name, grant and level, in reply order, which
        // follows requestedPermissions.
        val perms = (details["permissions"] as List<*>).map { (it as Map<*, *>).let { p -> Triple(p["name"], p["granted"], p["level"]) } }
        assertEquals(
            listOf(
                Triple("android.permission.CAMERA", true, "dangerous"), Triple("android.permission.INTERNET", false, "normal"),
                Triple("com.other.SYNC", true, "signature"), Triple("com.other.CUSTOM", false, "unknown"),
            ),
            perms,
        )
        assertEquals(mapOf("com.other.Sync" to "android.permission.BIND_JOB_SERVICE"), details["servicePermissions"])
        // Upper-case hex bytes joined by colons.
        assertEquals("D9:85:4D:7F:9E:9D:5C:A3:03:10:79:B6:9A:5A:BE:81", details["signatureMd5"])
    }

    @Test
    fun appIconIsAPngOrAnErrorForAnUnknownPackage() {
        install("com.other.app")
        // A 100 by 100 icon requested at size 64 comes back 64 high.
        pm.setApplicationIcon("com.other.app", BitmapDrawable(app.resources, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
        val dart = DartSide()
        assertEquals(64, decode(dart.call("getAppIcon", mapOf("package" to "com.other.app", "size" to 64))).height)
        // An unknown package fails, with the exception's simple class name as the error code.
        assertEquals("NameNotFoundException", (dart.call("getAppIcon", mapOf("package" to "com.nobody")) as DartSide.Error).code)
    }

    @Test
    fun installedAppsWithOrWithoutSystemAppsAndLaunching() {
        install("com.other.app", launcher = true)
        // FLAG_SYSTEM makes this package count as a system app.
        install("com.android.system", ApplicationInfo.FLAG_SYSTEM)
        val dart = DartSide()
        // Maps each listed package to its system flag.
        fun packages(system: Boolean) = (dart.call("getInstalledApps", mapOf("system" to system)) as List<*>).associate { (it as Map<*, *>).let { a -> a["package"] to a["system"] } }
        // The test app itself appears in the list, as a non-system package.
        assertEquals(mapOf(app.packageName to false, "com.other.app" to false, "com.android.system" to true), packages(true))
        assertEquals(mapOf(app.packageName to false, "com.other.app" to false), packages(false))
        assertEquals(true, dart.call("isInstalled", mapOf("package" to "com.other.app")))
        assertEquals(false, dart.call("isInstalled", mapOf("package" to "com.nobody")))

        assertEquals(true, dart.call("launchApp", mapOf("package" to "com.other.app")))
        assertEquals("com.other.app.Main", started().component!!.className)
        // The system package has no launcher activity, so launchApp answers false.
        assertEquals(false, dart.call("launchApp", mapOf("package" to "com.android.system")))
        dart.call("uninstallApp", mapOf("package" to "com.other.app"))
        // uninstallApp starts ACTION_DELETE on a package: URI.
        assertEquals(Uri.parse("package:com.other.app"), started().apply { assertEquals(Intent.ACTION_DELETE, action) }.data)
    }

    @Test
    fun mediaFactsArtAndThumbnails() {
        val video = File(storage, "clip.mp4").apply { writeText("video") }.path
        val source = DataSource.toDataSource(video)
        // Metadata values are strings, as the retriever returns them. A duration of 61000 ms gives
        // the frame time 30,500,000 µs used below.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "96")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "72")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
        // The frame at half the duration, as ThumbnailUtils asks for it.
        ShadowMediaMetadataRetriever.addFrame(source, 30_500_000, Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888))
        // A file whose metadata read throws, used to exercise the failure replies.
        val broken = File(storage, "broken.mp3").apply { writeText("?") }.path
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), IllegalArgumentException("unreadable"))
        val dart = DartSide()

        val info = dart.call("getMediaInfo", mapOf("path" to video)) as Map<*, *>
        // Duration comes back as a Long and the dimensions as Int. hasAudio is false because no
        // audio key was staged.
        assertEquals(listOf(61000L, 96, 72, true, false), listOf(info["duration"], info["width"], info["height"], info["hasVideo"], info["hasAudio"]))
        // A throwing retriever gives an empty map and null audio art.
        assertEquals(emptyMap<String, Any>(), dart.call("getMediaInfo", mapOf("path" to broken)))
        assertNull(dart.call("getAudioArt", mapOf("path" to broken)))
        // The thumbnail is the 96 by 72 frame staged above. A requested size of 128 does not
        // enlarge it.
        assertEquals(96, decode(dart.call("getVideoThumbnail", mapOf("path" to video, "size" to 128))).width)

        val thumb = decode(dart.call("getImageThumbnail", mapOf("path" to image("photo.png", 400, 300).path, "size" to 64)))
        // A 400 by 300 image requested at 64 comes back as a 64 by 64 square.
        assertEquals(listOf(64, 64), listOf(thumb.width, thumb.height))
    }

    @Test
    fun deviceAndAppFacts() {
        val dart = DartSide()
        // The device info reports the SDK level of the runtime the test runs on.
        assertEquals(35, (dart.call("getDeviceInfo") as Map<*, *>)["sdk"])
        // The app info gives the built app's version name and its version code as a Long.
        assertEquals(listOf("1.0.0", 1L), (dart.call("getAppInfo") as Map<*, *>).let { listOf(it["versionName"], it["versionCode"]) })
    }
}
