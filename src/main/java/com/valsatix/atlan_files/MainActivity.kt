/*
 * Bridges a Flutter UI to Android services by dispatching each method-channel call by name in
 * handle. A call is either answered at once on the main thread or handed to bg, whose pool thread
 * posts the reply back through the main Handler. Traffic also runs toward Dart: describeIntent
 * turns the launch intent into a map that Dart pulls once, later intents are pushed as onIntent,
 * and InstallResultReceiver outcomes are pushed as onInstallResult. Pushes are dropped until
 * configureFlutterEngine has set the channel. Besides the channel, the pending-intent map and the
 * lazily created multicast lock are the mutable state kept between calls.
 */
package com.valsatix.atlan_files

import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.media.ThumbnailUtils
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Size
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Host activity + native bridge (MethodChannel "atlan/native") for everything
 * the Dart side cannot do alone: intents, package/APK inspection, storage
 * volumes, MediaStore queries, content-uri copies, shortcuts, Bluetooth,
 * the multicast lock (LAN transfer), and the "share/open with" hooks.
 *
 * A fixed thread pool runs blocking work (PackageManager IPC, StatFs,
 * MediaStore, file IO) off the main thread; results are posted back to the
 * main thread since MethodChannel replies must come from it.
 */
class MainActivity : FlutterFragmentActivity() {

    /**
     * Null until configureFlutterEngine runs, so every push uses a safe call and is silently
     * skipped before then.
     */
    private var channel: MethodChannel? = null
    /**
     * Description of the launch intent. It is held here until Dart asks for it with
     * getPendingIntent, which hands it over once and then clears it.
     */
    private var pendingIntent: Map<String, Any?>? = null
    /**
     * Created on the first acquireMulticastLock call and reused afterwards.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Must match the channel name the Dart side opens, or no call reaches handle.
     */
    private val channelName = "atlan/native"

    // Fixed pool for blocking native work; the platform thread only routes.
    private val worker: ExecutorService = Executors.newFixedThreadPool(4)
    /**
     * Handler bound to the main looper. bg and the install listener post through it so that
     * replies and pushes never leave from a pool thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Wires the channel before anything else so that later pushes have a target, then snapshots
     * the launch intent for a later pull.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .also { it.setMethodCallHandler { call, result -> handle(call, result) } }
        // The launch intent is stored rather than pushed, because the Dart side may not be
        // listening yet when the engine is configured.
        pendingIntent = describeIntent(intent)
        // The listener is process-wide. Each install result is reshaped into a map whose success
        // flag is true only for STATUS_SUCCESS, with the raw status and message kept alongside.
        InstallResultReceiver.setListener { status, message ->
            main.post {
                channel?.invokeMethod(
                    "onInstallResult",
                    mapOf("success" to (status == PackageInstaller.STATUS_SUCCESS), "status" to status, "message" to message),
                )
            }
        }
    }

    /**
     * Shutdown lets queued tasks run. Their replies are still posted to the main Handler even
     * after the activity is gone.
     */
    override fun onDestroy() {
        // Queued work still finishes; the idle threads end instead of outliving the activity.
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Intents arriving while the activity is alive are pushed straight to Dart instead of being
     * stored in pendingIntent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent)
        // describeIntent returns null for actions it does not recognise, so no onIntent is sent
        // for those.
        describeIntent(intent)?.let { channel?.invokeMethod("onIntent", it) }
    }

    /** Run [block] off the calling thread and reply to [result] on the UI thread. */
    private fun bg(result: MethodChannel.Result, block: () -> Any?) {
        // Tasks share the four-thread pool, so a fifth blocking call waits until one of the
        // threads is free.
        worker.execute {
            try {
                // The block's return value becomes the Dart result as is, so it must be something
                // the channel codec can encode, such as a map, list, byte array, number or null.
                val v = block()
                main.post { result.success(v) }
            } catch (t: Throwable) {
                // Any Throwable, including an NPE from a missing argument, becomes a channel error
                // whose code is the exception's simple class name and whose message is the
                // exception message.
                main.post { result.error(t.javaClass.simpleName, t.message, null) }
            }
        }
    }

    /**
     * Runs on the main thread. Cases that do IPC, file IO or decoding go through bg; the rest
     * reply synchronously. A missing required argument fails at its !! before any work is done.
     */
    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPendingIntent" -> {
                // One-shot handover: the first call gets the launch description, and every later
                // call gets null until the activity is created again.
                result.success(pendingIntent)
                // Cleared after replying, so a Dart restart does not replay the same open or share
                // request.
                pendingIntent = null
            }
            "openFile" -> result.success(
                openFile(call.argument("path")!!, call.argument("mime"), call.argument("chooser") ?: false),
            )
            "shareFiles" -> result.success(
                shareFiles(call.argument("paths")!!, call.argument("mime"), call.argument("package")),
            )
            "shareText" -> {
                // Always shows a chooser and reports true without knowing whether the user picked
                // a target.
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"; putExtra(Intent.EXTRA_TEXT, call.argument<String>("text"))
                }, null))
                result.success(true)
            }
            "setWallpaper" -> bg(result) {
                // The file is streamed into WallpaperManager on a pool thread. A missing file
                // raises an exception that bg turns into an error.
                val wm = WallpaperManager.getInstance(this)
                FileInputStream(File(call.argument<String>("path")!!)).use { wm.setStream(it) }
                true
            }
            "openWifiSettings" -> {
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)); result.success(true)
            }
            "openBluetoothSettings" -> {
                startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); result.success(true)
            }
            "acquireMulticastLock" -> {
                // The lock is built once and kept, so repeated acquires touch the same lock
                // object.
                if (multicastLock == null) {
                    val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    // Because the lock is not reference-counted, any number of acquires is undone
                    // by a single release.
                    multicastLock = wm.createMulticastLock("atlan-transfer").apply { setReferenceCounted(false) }
                }
                // Acquiring a lock that is already held has no extra effect on a non-counted lock.
                multicastLock?.acquire()
                result.success(true)
            }
            "releaseMulticastLock" -> {
                // Release only while held, so calling release twice in a row replies true both
                // times without touching the lock.
                multicastLock?.let { if (it.isHeld) it.release() }
                result.success(true)
            }
            "getBondedBluetoothDevices" -> result.success(bondedDevices())
            "statFs" -> bg(result) {
                // StatFs on a path that does not exist throws, and bg reports that as an error
                // instead of zeros.
                val stat = StatFs(call.argument<String>("path")!!)
                // availableBytes counts only the space usable by this app, which can be less than
                // the truly free blocks.
                mapOf("total" to stat.totalBytes, "free" to stat.availableBytes)
            }
            "getStorageVolumes" -> bg(result) { storageVolumes() }
            "hasAllFilesAccess" -> result.success(hasAllFilesAccess())
            "requestAllFilesAccess" -> { requestAllFilesAccess(); result.success(null) }
            "getApkInfo" -> bg(result) {
                // Icon edge length defaults to 96 px when Dart passes none.
                apkInfo(call.argument<String>("path")!!, call.argument<Int>("size") ?: 96)
            }
            "getAppDetails" -> bg(result) {
                // Either argument may be null. appDetails prefers apkPath when both are given.
                appDetails(call.argument("package"), call.argument("apkPath"))
            }
            "getAppIcon" -> bg(result) {
                // An unknown package makes getApplicationIcon throw, which surfaces as an error
                // rather than null.
                drawableToPng(packageManager.getApplicationIcon(call.argument<String>("package")!!), call.argument<Int>("size") ?: 96)
            }
            "installApk" -> result.success(installApk(call.argument<String>("path")!!))
            "canInstallPackages" -> result.success(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) packageManager.canRequestPackageInstalls() else true,
            )
            "openInstallSourceSettings" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On older releases nothing is opened, yet the call still replies true.
                    startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                }
                result.success(true)
            }
            "getInstalledApps" -> bg(result) { installedApps(call.argument<Boolean>("system") ?: true) }
            "isInstalled" -> result.success(try { pkgInfo(call.argument<String>("package")!!, 0); true } catch (_: Throwable) { false })
            "launchApp" -> {
                // Packages without a launcher entry give null here and are reported as false
                // without starting anything.
                val launch = packageManager.getLaunchIntentForPackage(call.argument<String>("package")!!)
                if (launch == null) result.success(false) else { startActivity(launch); result.success(true) }
            }
            "uninstallApp" -> {
                // A null package argument yields the URI "package:null", because the value is
                // interpolated into the string unchecked.
                startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:${call.argument<String>("package")}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                result.success(true)
            }
            "openAppSettings" -> {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${call.argument<String>("package")}")))
                result.success(true)
            }
            "openUrl" -> {
                // Only the no-handler case is caught, and it is reported as false instead of an
                // error.
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(call.argument<String>("url")))); result.success(true) }
                catch (e: ActivityNotFoundException) { result.success(false) }
            }
            "getMediaInfo" -> bg(result) { mediaInfo(call.argument<String>("path")!!) }
            "queryMedia" -> bg(result) {
                // Numeric arguments go through Number because the codec may deliver small values
                // as Int and large ones as Long.
                queryMedia(
                    call.argument<String>("kind")!!,
                    call.argument("extensions"),
                    call.argument<Number>("minSize")?.toLong(),
                    call.argument<Number>("since")?.toLong(),
                    call.argument<Int>("limit"),
                )
            }
            "getAudioArt" -> bg(result) { audioArt(call.argument<String>("path")!!) }
            "getVideoThumbnail" -> bg(result) {
                // Video and image thumbnails default to 256 px, larger than the 96 px used for
                // icons.
                videoThumb(call.argument<String>("path")!!, call.argument<Int>("size") ?: 256)
            }
            "getImageThumbnail" -> bg(result) {
                imageThumb(call.argument<String>("path")!!, call.argument<Int>("size") ?: 256)
            }
            "getDeviceInfo" -> result.success(
                mapOf("model" to Build.MODEL, "manufacturer" to Build.MANUFACTURER, "sdk" to Build.VERSION.SDK_INT, "release" to Build.VERSION.RELEASE),
            )
            "getAppInfo" -> {
                // Looks up this app's own package, which is always installed, so no NameNotFound
                // handling is needed.
                val pi = pkgInfo(packageName, 0)
                // From API 28 the long version code carries the major part in its high bits. Older
                // releases only have the int code, widened here.
                val vc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
                result.success(mapOf("versionName" to pi.versionName, "versionCode" to vc, "abis" to Build.SUPPORTED_ABIS.toList()))
            }
            "scanMedia" -> {
                // Fire-and-forget: no connection callback is passed, so true means the scan was
                // requested, not that it finished.
                MediaScannerConnection.scanFile(this, call.argument<Collection<String>>("paths")!!.toTypedArray(), null, null)
                result.success(true)
            }
            "installSplitApks" -> bg(result) { installSplitApks(call.argument<List<String>>("paths")!!) }
            "moveTaskToBack" -> { moveTaskToBack(true); result.success(true) }
            "getSpecialAccess" -> bg(result) { specialAccess(call.argument<String>("package")!!) }
            "startKeepAlive" -> {
                // Falls back to the app name as the title and an empty text when Dart omits them.
                KeepAliveService.start(this, call.argument<String>("title") ?: "Atlan Files", call.argument<String>("text") ?: "")
                result.success(true)
            }
            "stopKeepAlive" -> { KeepAliveService.stop(this); result.success(true) }
            "copyContentUri" -> bg(result) {
                // Returns the absolute path of the copy, which may carry a " (n)" suffix if the
                // name was taken.
                copyContentUri(call.argument<String>("uri")!!, call.argument<String>("dir")!!)
            }
            "createShortcut" -> result.success(
                createShortcut(call.argument("label")!!, call.argument("path")!!),
            )
            else -> result.notImplemented()
        }
    }

    // ---------------- storage ----------------

    private fun storageVolumes(): List<Map<String, Any?>> {
        // Volumes come out in insertion order: the primary storage first, then each secondary
        // volume the StorageManager reports.
        val out = mutableListOf<Map<String, Any?>>()
        val sm = getSystemService(Context.STORAGE_SERVICE) as StorageManager
        // Paths already added are remembered so that a volume reported twice appears once.
        val seen = HashSet<String>()

        // seen.add returns false for a path already present, which makes repeated paths a no-op.
        fun add(path: String, label: String?, primary: Boolean, removable: Boolean, state: String?, usb: Boolean) {
            if (!seen.add(path)) return
            val f = File(path)
            // Sizes stay 0 when StatFs fails, for example on an unmounted volume, so the entry is
            // still listed with zeros.
            var total = 0L
            var free = 0L
            try {
                val s = StatFs(path)
                total = s.totalBytes
                free = s.availableBytes
            } catch (_: Throwable) {
            }
            out.add(
                mapOf(
                    "path" to path, "label" to label, "primary" to primary, "removable" to removable,
                    "state" to state, "usb" to usb, "total" to total, "free" to free,
                    "readable" to f.canRead(),
                ),
            )
        }

        // The primary entry is added from Environment with a null label, which leaves its display
        // name to the caller.
        @Suppress("DEPRECATION")
        add(
            Environment.getExternalStorageDirectory().absolutePath,
            null, true, false, Environment.getExternalStorageState(), false,
        )

        for (vol in sm.storageVolumes) {
            // Before API 30 StorageVolume has no public directory getter, so a reflective lookup
            // is tried. A volume whose path cannot be found is skipped.
            val dir: File? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                vol.directory
            } else {
                try {
                    val method = vol.javaClass.getMethod("getPathFile")
                    method.invoke(vol) as File?
                } catch (_: Throwable) {
                    null
                }
            }
            if (dir == null) continue
            // The primary volume was already added from Environment, so skipping it keeps the list
            // to one primary entry.
            if (vol.isPrimary) continue // covered above; avoids emulated duplicates
            val desc: String? = vol.getDescription(this)
            // A volume counts as USB when its description contains "usb" in any letter case, for
            // example "USB drive".
            add(dir.absolutePath, desc, false, vol.isRemovable, vol.state, desc!!.contains("usb", true))
        }
        return out
    }

    /**
     * Special access snapshot for a package: the AppOps grants that the
     * runtime permission list does not show.
     */
    private fun specialAccess(pkg: String): Map<String, Any?> {
        // pkgInfo throws for an unknown package, which bg reports as an error. A package with no
        // application info yields an empty map instead.
        val ai = pkgInfo(pkg, 0).applicationInfo ?: return emptyMap()
        val appOps = getSystemService(AppOpsManager::class.java)
        // Maps an AppOps mode to one of four strings: allowed, denied (errored or ignored),
        // default (any other mode, such as MODE_DEFAULT) or unknown when the check throws.
        fun op(name: String): String = try {
            @Suppress("DEPRECATION")
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) appOps.unsafeCheckOpNoThrow(name, ai.uid, pkg) else appOps.checkOpNoThrow(name, ai.uid, pkg)
            when (mode) {
                AppOpsManager.MODE_ALLOWED -> "allowed"
                AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_IGNORED -> "denied"
                else -> "default"
            }
        } catch (_: Throwable) { "unknown" }
        // Each key checks one op by its string name, so an op the device does not know lands in
        // the catch and reads "unknown".
        return mapOf(
            "overlay" to op("android:system_alert_window"),
            "installPackages" to op("android:request_install_packages"),
            "allFiles" to op("android:manage_external_storage"),
            "usageStats" to op("android:get_usage_stats"),
            "writeSettings" to op("android:write_settings"),
        )
    }

    /**
     * From API 30 this is the all-files-access grant. Older releases treat the legacy write
     * permission as the same capability.
     */
    private fun hasAllFilesAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /**
     * Only starts the request. The reply is sent before the user decides, so Dart has to call
     * hasAllFilesAccess again to learn the outcome.
     */
    private fun requestAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Opens the per-app screen first. Devices without it get the general list screen
            // instead.
            try {
                startActivity(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")),
                )
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        } else {
            // Below API 30 this shows the runtime permission dialog. The activity does not handle
            // the dialog's result itself.
            requestPermissions(
                arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                7,
            )
        }
    }

    // ---------------- file open / share ----------------

    private fun uriFor(file: File): Uri =
        FileProvider.getUriForFile(this, "$packageName.files", file)

    private fun mimeOf(path: String, given: String?): String {
        if (!given.isNullOrEmpty()) return given
        val ext = path.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
    }

    /**
     * Lists the activities that can take the intent, then drops those belonging to this app so it
     * is never offered to itself.
     */
    private fun externalHandlers(intent: Intent): List<ResolveInfo> {
        // API 33 added the flags-object overload. Both calls pass no flags.
        val all = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
        else
            packageManager.queryIntentActivities(intent, 0)
        return all.filter { it.activityInfo.packageName != packageName }
    }

    /**
     * Start [intent] via another app. A single handler opens directly (when
     * [forceChooser] is off); several handlers, or a forced choice, show the
     * chooser. Atlan is excluded from its own chooser.
     */
    private fun startExternal(intent: Intent, forceChooser: Boolean): Boolean {
        // The chooser decision depends on how many handlers are left after this app is filtered
        // out.
        val handlers = externalHandlers(intent)
        if (handlers.isEmpty()) return false
        return try {
            // With exactly one outside handler, the intent is pinned to that activity so no
            // chooser appears.
            if (handlers.size == 1 && !forceChooser) {
                val ai = handlers[0].activityInfo
                intent.setClassName(ai.packageName, ai.name)
                startActivity(intent)
            } else {
                startActivity(Intent.createChooser(intent, null).apply {
                    // The chooser is also told to exclude this activity, since the handler filter
                    // does not apply to what the chooser shows.
                    putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, arrayOf(ComponentName(this@MainActivity, MainActivity::class.java)))
                })
            }
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * The file is shared through this app's FileProvider authority, so the path must lie under a
     * root that provider is configured to serve.
     */
    private fun openFile(path: String, mime: String?, chooser: Boolean): Boolean {
        val file = File(path)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uriFor(file), mimeOf(path, mime))
            // Both read and write grants go to whichever app opens the URI, which lets editors
            // save back to the file.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        return startExternal(intent, chooser)
    }

    /**
     * An empty list returns false at once, before any intent is built.
     */
    private fun shareFiles(paths: List<String>, mime: String?, pkg: String?): Boolean {
        if (paths.isEmpty()) return false
        // ArrayList is needed for putParcelableArrayListExtra in the multiple-file case.
        val uris = ArrayList(paths.map { uriFor(File(it)) })
        val type = mime ?: if (paths.size == 1) mimeOf(paths[0], null) else "*/*"
        // One file uses ACTION_SEND with a single stream. Two or more use ACTION_SEND_MULTIPLE
        // with the list.
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).apply { putExtra(Intent.EXTRA_STREAM, uris[0]) }
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).apply { putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris) }
        }.apply {
            this.type = type
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Putting every URI into ClipData makes the read grant flag cover all of them, not
            // only the first.
            clipData = ClipData.newRawUri(null, uris[0]).also { cd ->
                for (i in 1 until uris.size) cd.addItem(ClipData.Item(uris[i]))
            }
        }
        return try {
            // With a target package, the share goes straight to that app and skips the chooser.
            if (pkg != null) {
                intent.setPackage(pkg)
                startActivity(intent)
            } else {
                startActivity(Intent.createChooser(intent, null))
            }
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /** Open the system package-installer UI for an APK. */
    private fun installApk(path: String): Boolean {
        // Without the unknown-sources grant on API 26+, this opens that settings page and returns
        // false, so no installer is started by this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                ),
            )
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uriFor(File(path)), "application/vnd.android.package-archive")
            // FLAG_ACTIVITY_NEW_TASK runs the installer in its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Goes through startExternal, so a single installer opens directly and this app is never
        // offered as a handler.
        return startExternal(intent, false)
    }

    // ---------------- intent helpers (open-with / share-to) ----------------

    private fun describeIntent(intent: Intent?): Map<String, Any?>? {
        // A null intent, or any action not listed below, gives null, which the callers read as
        // "nothing to report".
        intent ?: return null
        return when (intent.action) {
            // A single share carries at most one stream URI plus any text. The URI list is empty
            // when only text was shared.
            Intent.ACTION_SEND -> {
                @Suppress("DEPRECATION")
                val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                mapOf(
                    "action" to "send",
                    "uris" to listOfNotNull(stream?.toString()),
                    "text" to intent.getStringExtra(Intent.EXTRA_TEXT),
                    "mime" to intent.type,
                )
            }
            // Multiple shares report the same "send" action as single ones, so Dart treats both
            // alike. A missing list becomes empty.
            Intent.ACTION_SEND_MULTIPLE -> {
                @Suppress("DEPRECATION")
                val list = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                mapOf("action" to "send", "uris" to (list?.map { it.toString() } ?: emptyList<String>()), "mime" to intent.type)
            }
            // "path" is filled only when pathFromUri can map the URI to an existing local file.
            // Otherwise only the raw URI is usable.
            Intent.ACTION_VIEW -> mapOf(
                "action" to "view",
                "uri" to intent.data?.toString(),
                "path" to pathFromUri(intent.data),
                "mime" to intent.type,
            )
            "com.valsatix.atlan_files.OPEN_PATH" -> mapOf("action" to "openPath", "path" to intent.getStringExtra("path"))
            else -> null
        }
    }

    /**
     * Converts a URI to a local path only when that path exists. File URIs are returned as is,
     * without an existence check.
     */
    private fun pathFromUri(uri: Uri?): String? {
        uri ?: return null
        if (uri.scheme == "file") return uri.path
        // Some file managers encode the real path inside the content URI.
        val p = uri.path ?: return null
        // Markers are tried in order and the first existing candidate wins. For example, path
        // /root/storage/emulated/0/a.txt matches "/root/" at index 0 and gives
        // /storage/emulated/0/a.txt.
        for (marker in listOf("/root/", "/external/", "/storage/")) {
            val i = p.indexOf(marker)
            if (i >= 0) {
                // "/root/" keeps what follows as an absolute path, "/external/" appends what
                // follows to the primary storage directory, and "/storage/" keeps the text from
                // the marker on.
                val candidate = when (marker) {
                    "/root/" -> "/" + p.substring(i + marker.length)
                    "/external/" -> Environment.getExternalStorageDirectory().absolutePath + "/" + p.substring(i + marker.length)
                    else -> p.substring(i)
                }
                // A non-existing candidate does not stop the search. The next marker is still
                // tried before null is returned.
                if (File(candidate).exists()) return candidate
            }
        }
        return null
    }

    // ---------------- video/audio metadata ----------------

    /**
     * Media facts from MediaMetadataRetriever: duration, dimensions and
     * bitrate for video, plus tags for audio. An unreadable file yields an
     * empty map.
     */
    private fun mediaInfo(path: String): Map<String, Any?> {
        // One retriever per call, released in finally whether or not metadata could be read.
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(path)
            // extractMetadata gives null for absent keys, so each numeric field is null when
            // missing or not a number.
            fun m(key: Int) = mmr.extractMetadata(key)
            mapOf(
                "duration" to (m(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()),
                "width" to (m(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()),
                "height" to (m(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()),
                "bitrate" to (m(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLongOrNull()),
                "title" to m(MediaMetadataRetriever.METADATA_KEY_TITLE),
                "artist" to m(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                "album" to m(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                "mime" to m(MediaMetadataRetriever.METADATA_KEY_MIMETYPE),
                "rotation" to (m(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toIntOrNull()),
                "frameRate" to m(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE),
                "hasAudio" to (m(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes"),
                "hasVideo" to (m(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes"),
            )
        } catch (_: Throwable) {
            // Any failure, including a path the retriever cannot open, gives an empty map rather
            // than an error.
            emptyMap()
        } finally {
            mmr.release()
        }
    }

    // ---------------- MediaStore index ----------------

    /**
     * Query MediaStore instead of walking the filesystem. Files not in
     * MediaStore are simply missed, so this is a fast first pass, not a
     * replacement for a filesystem crawl.
     *
     * kind: "image" | "video" | "audio" narrows by media type, anything else
     * matches all; [extensions] narrows by file extension; [minSize] and
     * [since] (milliseconds) filter in the query; [limit] caps the result.
     */
    private fun queryMedia(
        kind: String,
        extensions: List<String>?,
        minSize: Long?,
        since: Long?,
        limit: Int?,
    ): List<Map<String, Any?>> {
        // The Files collection covers every indexed file, not one media type, which is why kind
        // filtering is done with media_type in the selection.
        val collection = MediaStore.Files.getContentUri("external")
        val where = ArrayList<String>()
        val whereArgs = ArrayList<String>()
        // Each clause appended to where has its arguments appended to whereArgs in the same order,
        // which keeps the placeholders aligned. An unknown kind adds no clause.
        when (kind) {
            "image" -> { where += "media_type=?"; whereArgs += MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString() }
            "video" -> { where += "media_type=?"; whereArgs += MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString() }
            "audio" -> { where += "media_type=?"; whereArgs += MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO.toString() }
        }
        // Extensions are OR-ed as suffix matches on the data path. For ["jpg","png"] this adds
        // "(_data LIKE ? OR _data LIKE ?)" with arguments "%.jpg" and "%.png".
        if (!extensions.isNullOrEmpty()) {
            where += "(" + extensions.joinToString(" OR ") { "_data LIKE ?" } + ")"
            for (ext in extensions) whereArgs += "%." + ext
        }
        if (minSize != null) { where += "_size>=?"; whereArgs += minSize.toString() }
        // date_modified is stored in seconds while Dart passes milliseconds, so 90000 ms becomes
        // the argument "90". Sub-second parts are dropped.
        if (since != null) { where += "date_modified>=?"; whereArgs += (since / 1000).toString() }

        // The cursor is read by index below, so the order of this array must match the getString
        // and getLong positions.
        val projection = arrayOf(
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.ARTIST,
            MediaStore.MediaColumns.ALBUM,
            MediaStore.MediaColumns.TITLE,
        )
        // Results are newest first because of the DATE_MODIFIED DESC sort order.
        val out = ArrayList<Map<String, Any?>>()
        // With no clauses the selection is null and the argument array is empty, so every indexed
        // file is returned.
        contentResolver.query(
            collection, projection,
            if (where.isEmpty()) null else where.joinToString(" AND "),
            whereArgs.toTypedArray(),
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows without a data path are skipped.
                val path = c.getString(0) ?: continue
                val f = File(path)
                // The index can list files that were deleted or are folders, so each row is
                // checked against the filesystem and skipped if it is not an existing file.
                if (!f.exists() || f.isDirectory) continue
                // modified is converted back from seconds to milliseconds so Dart gets the same
                // unit it sent in since.
                out += mapOf(
                    "path" to path,
                    "size" to c.getLong(1),
                    "modified" to c.getLong(2) * 1000L,
                    "mime" to c.getString(3),
                    "duration" to (if (c.isNull(4)) null else c.getLong(4)),
                    "width" to (if (c.isNull(5)) null else c.getInt(5)),
                    "height" to (if (c.isNull(6)) null else c.getInt(6)),
                    "artist" to c.getString(7),
                    "album" to c.getString(8),
                    "title" to c.getString(9),
                )
                // The limit counts only rows that passed the file check, so skipped rows do not
                // use up the cap.
                if (limit != null && out.size >= limit) break
            }
        }
        return out
    }

    // ---------------- artwork ----------------

    /**
     * Frame thumbnail for a video as JPEG. API 29+ uses the file-based call;
     * the string form is the legacy fallback. Returns null when no frame can
     * be extracted.
     */
    private fun videoThumb(path: String, size: Int): ByteArray? {
        // On API 29+ a failed extraction is caught and gives null. The legacy call returns null
        // itself when no frame can be taken.
        val bmp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ThumbnailUtils.createVideoThumbnail(File(path), Size(size, size), null)
            } catch (_: Throwable) {
                null
            }
        } else {
            @Suppress("DEPRECATION")
            ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
        }
        // JPEG-encodes the frame only when one was obtained.
        return bmp?.let { bitmapJpeg(it) }
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 85. A null bitmap yields null instead of an empty
     * array.
     */
    private fun bitmapJpeg(bmp: Bitmap?): ByteArray? {
        bmp ?: return null
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return out.toByteArray()
    }

    /**
     * Decode an image at a reduced power-of-two sample size so it is scaled
     * down to roughly [size] px via the cheap subsample path instead of a
     * full-resolution decode. [extractThumbnail] centre-crops to an exact
     * [size]×[size] square.
     */
    private fun imageThumb(path: String, size: Int): ByteArray? {
        // The first pass reads only the dimensions, without allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        var sample = 1
        // Doubles the sample while both halved sides stay at least size. For a 4000x3000 image at
        // size 256: 2 gives 2000x1500, 4 gives 1000x750, 8 gives 500x375, and 16 would give 250,
        // so the sample is 8.
        while (opts.outWidth / (sample * 2) >= size && opts.outHeight / (sample * 2) >= size) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        // If the bounds pass failed, outWidth is -1, the loop never runs, and an undecodable file
        // gives null here.
        val raw = BitmapFactory.decodeFile(path, decodeOpts) ?: return null
        return bitmapJpeg(ThumbnailUtils.extractThumbnail(raw, size, size))
    }

    /** Embedded album art for an audio file, or null. */
    private fun audioArt(path: String): ByteArray? {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(path)
            // embeddedPicture is null for files without cover art. It is returned as raw bytes in
            // whatever format was embedded.
            mmr.embeddedPicture
        } catch (_: Throwable) {
            null
        } finally {
            mmr.release()
        }
    }

    // ---------------- split-APK install ----------------

    /** Install a base APK + splits as one session via PackageInstaller. */
    private fun installSplitApks(paths: List<String>): Boolean {
        // Unlike installApk, this path stages the bytes itself and needs no installer activity to
        // read a FileProvider URI.
        val installer = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The declared session size is the sum of all file lengths. A missing file counts as 0 and
        // then fails when it is opened below.
        params.setSize(paths.sumOf { File(it).length() })
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        try {
            // Each file is written under a name built from its list index, split_0.apk,
            // split_1.apk and so on. The installer takes the base from the contents, not from the
            // order.
            paths.forEachIndexed { i, p ->
                val f = File(p)
                FileInputStream(f).use { input ->
                    session.openWrite("split_$i.apk", 0, f.length()).use { out ->
                        input.copyTo(out)
                        // fsync makes sure the staged bytes are on disk before commit reads them.
                        session.fsync(out)
                    }
                }
            }
            var piFlags = PendingIntent.FLAG_UPDATE_CURRENT
            // Android 12 requires mutability to be stated explicitly. Before S the flag is not
            // needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) piFlags = piFlags or PendingIntent.FLAG_MUTABLE
            // The installer fills the result status into this Intent, so it must be mutable.
            val cb = PendingIntent.getBroadcast(
                this, sessionId,
                Intent(this, InstallResultReceiver::class.java),
                piFlags,
            )
            // Commit returns right away. The result reaches InstallResultReceiver through this
            // intent sender and then Dart as onInstallResult.
            session.commit(cb.intentSender)
        } catch (t: Throwable) {
            // A failed write or commit drops the session and its staged parts instead of leaving them.
            session.abandon()
            // Rethrowing lets bg report the failure as a channel error after the cleanup.
            throw t
        } finally {
            // The local session handle is closed in both cases. A committed session keeps going
            // without it.
            session.close()
        }
        return true
    }

    // ---------------- package inspection ----------------

    /** PackageManager.getPackageArchiveInfo against an APK file. */
    private fun apkInfo(path: String, size: Int): Map<String, Any?>? {
        val pm = packageManager
        // Null when the file cannot be parsed as a package, which Dart receives as null.
        val info = pm.getPackageArchiveInfo(path, 0) ?: return null
        val appInfo = info.applicationInfo ?: return null
        // The archive app info has no source path set for icon loading.
        appInfo.sourceDir = path
        // Setting both source paths lets loadIcon and loadLabel read resources from the archive
        // itself.
        appInfo.publicSourceDir = path
        val icon = try {
            // Icon loading can fail for malformed resources, so the map still comes back, with a
            // null icon.
            drawableToPng(appInfo.loadIcon(pm), size)
        } catch (_: Throwable) {
            null
        }
        // Null when the package is not installed, which makes both installed* fields null. Dart
        // can compare versions against them.
        val installed = try {
            pkgInfo(info.packageName, 0)
        } catch (_: Throwable) {
            null
        }
        return mapOf(
            "package" to info.packageName,
            "name" to appInfo.loadLabel(pm).toString(),
            "version" to info.versionName,
            "versionCode" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong(),
            "icon" to icon,
            "installedVersion" to installed?.versionName,
            "installedVersionCode" to installed?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong()
            },
            "minSdk" to appInfo.minSdkVersion,
            "targetSdk" to appInfo.targetSdkVersion,
        )
    }

    /**
     * Throws PackageManager.NameNotFoundException for an unknown package. isInstalled and the
     * other callers depend on that.
     */
    private fun pkgInfo(name: String, flags: Int): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            packageManager.getPackageInfo(name, PackageManager.PackageInfoFlags.of(flags.toLong()))
        else @Suppress("DEPRECATION") packageManager.getPackageInfo(name, flags)

    /**
     * App inventory. No icons here: callers fetch icons lazily via getAppIcon.
     */
    private fun installedApps(includeSystem: Boolean): List<Map<String, Any?>> {
        // Walks the installed packages once. The listing is done before per-package calls for
        // installer and launch intent, which makes this one of the slower calls on the pool.
        val pm = packageManager
        val pkgs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0L))
        else @Suppress("DEPRECATION") pm.getInstalledPackages(0)
        val out = ArrayList<Map<String, Any?>>(pkgs.size)
        for (p in pkgs) {
            // Packages without application info are left out of the list.
            val ai = p.applicationInfo ?: continue
            val isSystem = ai.flags and ApplicationInfo.FLAG_SYSTEM != 0
            if (!includeSystem && isSystem) continue
            // Size is the base APK plus every split APK. A null source dir becomes File(""), whose
            // length is 0.
            var size = File(ai.sourceDir ?: "").length()
            ai.splitSourceDirs?.forEach { size += File(it).length() }
            var installer: String? = null
            try {
                // API 30 moved the installer to getInstallSourceInfo. Any failure leaves installer
                // null instead of dropping the app.
                installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pm.getInstallSourceInfo(p.packageName).installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    pm.getInstallerPackageName(p.packageName)
                }
            } catch (_: Throwable) {}
            out.add(
                mapOf(
                    "package" to p.packageName,
                    "name" to ai.loadLabel(pm).toString(),
                    "version" to p.versionName,
                    "versionCode" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong(),
                    "system" to isSystem,
                    "updatedSystem" to (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0),
                    "apkPath" to ai.sourceDir,
                    "splitPaths" to (ai.splitSourceDirs?.toList() ?: emptyList<String>()),
                    "dataDir" to ai.dataDir,
                    "size" to size,
                    "firstInstall" to p.firstInstallTime,
                    "lastUpdate" to p.lastUpdateTime,
                    "installer" to installer,
                    "targetSdk" to ai.targetSdkVersion,
                    "minSdk" to ai.minSdkVersion,
                    "enabled" to ai.enabled,
                    "launchable" to (pm.getLaunchIntentForPackage(p.packageName) != null),
                ),
            )
        }
        return out
    }

    /** Permissions, components, signature and native libraries of an installed package or an APK file. */
    private fun appDetails(pkg: String?, apkPath: String?): Map<String, Any?>? {
        // Reads either an APK file or an installed package with the same flags, so both produce
        // the same map shape.
        val pm = packageManager
        @Suppress("DEPRECATION")
        val flags = PackageManager.GET_ACTIVITIES or PackageManager.GET_RECEIVERS or PackageManager.GET_SERVICES or
            PackageManager.GET_PROVIDERS or PackageManager.GET_PERMISSIONS or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES)
        // apkPath takes precedence. When it is null, pkg must be given, and an unknown package
        // throws from pkgInfo.
        val info = if (apkPath != null) pm.getPackageArchiveInfo(apkPath, flags) ?: return null
                   else pkgInfo(pkg!!, flags)
        val appInfo = info.applicationInfo
        // Permission grants + protection level
        val perms = ArrayList<Map<String, Any?>>()
        // requestedPermissions and its flags array are parallel, matched by index.
        info.requestedPermissions?.let { rp ->
            val requestedFlags = info.requestedPermissionsFlags
            rp.forEachIndexed { i, name ->
                val granted = requestedFlags?.getOrNull(i)?.let { it and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0 } ?: false
                var protection = "unknown"
                var label: String? = null
                var desc: String? = null
                try {
                    val pi = pm.getPermissionInfo(name, 0)
                    // Before Pie the base protection type is masked out of protectionLevel, which
                    // also carries extra flag bits. Types other than dangerous, normal and
                    // signature read "other".
                    protection = when (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.protection else pi.protectionLevel and android.content.pm.PermissionInfo.PROTECTION_MASK_BASE) {
                        android.content.pm.PermissionInfo.PROTECTION_DANGEROUS -> "dangerous"
                        android.content.pm.PermissionInfo.PROTECTION_NORMAL -> "normal"
                        android.content.pm.PermissionInfo.PROTECTION_SIGNATURE -> "signature"
                        else -> "other"
                    }
                    label = pi.loadLabel(pm).toString()
                    desc = pi.loadDescription(pm)?.toString()
                } catch (_: Throwable) {}
                perms.add(mapOf("name" to name, "granted" to granted, "level" to protection, "label" to label, "description" to desc))
            }
        }
        // Signature MD5
        var first: ByteArray? = null
        // Pie and later use the current signer set from signingInfo. Only the first signer's bytes
        // are digested.
        try {
            @Suppress("DEPRECATION")
            val rawSigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners
                           else info.signatures
            first = rawSigs?.firstOrNull()?.toByteArray()
        } catch (_: Throwable) {}
        var sigMd5: String? = null
        if (first != null) {
            val digest = MessageDigest.getInstance("MD5").digest(first)
            // Digest bytes are written as two-digit uppercase hex joined by colons, so bytes 0xAB
            // and 0x01 become "AB:01".
            sigMd5 = digest.joinToString(":") { "%02X".format(it) }
        }
        val nativeDir = appInfo?.nativeLibraryDir
        // Lists file names in the native library directory. It is empty when the directory is
        // missing or cannot be listed.
        val nativeLibs = nativeDir?.let { File(it).listFiles()?.map { f -> f.name } } ?: emptyList<String>()
        return mapOf(
            "package" to info.packageName,
            "permissions" to perms,
            "activities" to (info.activities?.map { it.name } ?: emptyList<String>()),
            "services" to (info.services?.map { it.name } ?: emptyList<String>()),
            "receivers" to (info.receivers?.map { it.name } ?: emptyList<String>()),
            "providers" to (info.providers?.map { it.name } ?: emptyList<String>()),
            "nativeLibs" to nativeLibs,
            "servicePermissions" to (info.services?.filter { it.permission != null }?.associate { it.name to it.permission } ?: emptyMap<String, String?>()),
            "receiverPermissions" to (info.receivers?.filter { it.permission != null }?.associate { it.name to it.permission } ?: emptyMap<String, String?>()),
            "signatureMd5" to sigMd5,
            "dataDir" to appInfo?.dataDir,
            "uid" to appInfo?.uid,
        )
    }

    /**
     * Always returns a size-by-size PNG. Bitmap drawables are scaled with filtering; others, such
     * as adaptive icons, are drawn onto a transparent canvas of that size.
     */
    private fun drawableToPng(d: Drawable, size: Int): ByteArray {
        val bmp: Bitmap = if (d is BitmapDrawable && d.bitmap != null) {
            Bitmap.createScaledBitmap(d.bitmap, size, size, true)
        } else {
            val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(b)
            d.setBounds(0, 0, size, size)
            d.draw(canvas)
            b
        }
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    // ---------------- SAF content-uri -> file ----------------

    private fun copyContentUri(uriStr: String, dir: String): String {
        // Copies a SAF or other content URI into dir and returns the new file's path. Any failure
        // propagates to bg as an error.
        val uri = Uri.parse(uriStr)
        // Derive a name.
        var name = "file_${System.currentTimeMillis()}"
        // The display name comes from the provider. File(it).name keeps only the last path
        // segment, and ".", ".." or an empty result keep the timestamp default.
        contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.let { File(it).name }
                        ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                        ?.let { name = it }
                }
            }
        // mkdirs creates missing parent folders. Its result is not checked, so an unwritable dir
        // fails later at the output stream.
        val outDir = File(dir).apply { mkdirs() }
        // Never overwrites: a taken name gets a numbered variant.
        val out = uniqueFile(outDir, name)
        // openInputStream can return null for some providers, which the !! turns into an exception
        // that bg reports.
        contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(out).use { input.copyTo(it) }
        }
        return out.absolutePath
    }

    /**
     * Returns the first free name. If "a.txt" exists, it tries "a (1).txt", then "a (2).txt", and
     * so on. A name with no dot keeps the whole name as stem and gets no extension.
     */
    private fun uniqueFile(dir: File, name: String): File {
        var f = File(dir, name)
        if (!f.exists()) return f
        val stem = name.substringBeforeLast('.')
        val ext = if (name.contains('.')) "." + name.substringAfterLast('.') else ""
        var i = 1
        // Existence is checked once per attempt, so another writer creating the same name between
        // the check and the copy is not detected.
        while (f.exists()) {
            f = File(dir, "$stem ($i)$ext")
            i++
        }
        return f
    }

    // ---------------- pinned shortcut ----------------

    private fun createShortcut(label: String, path: String): Boolean {
        // Pinned shortcuts need API 26. Older releases and launchers without pin support return
        // false with no request made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val sm = getSystemService(ShortcutManager::class.java) ?: return false
        if (!sm.isRequestPinShortcutSupported) return false
        // The action string matches the OPEN_PATH case in describeIntent, which turns the tap into
        // an openPath event.
        val intent = Intent("com.valsatix.atlan_files.OPEN_PATH").apply {
            setClass(this@MainActivity, MainActivity::class.java)
            putExtra("path", path)
            // CLEAR_TOP lets the tap reach the running activity through onNewIntent rather than
            // stacking a new instance.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The ID comes from the path's hash, so pinning the same path again reuses the same
        // shortcut ID.
        val shortcut = ShortcutInfo.Builder(this, "path:${path.hashCode()}")
            .setShortLabel(label)
            .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
            .setIntent(intent)
            .build()
        // True only means the launcher accepted the request. The user may still decline the pin.
        return sm.requestPinShortcut(shortcut, null)
    }

    // ---------------- misc ----------------

    private fun bondedDevices(): List<Map<String, Any?>> {
        // Returns an empty list when the device has no Bluetooth adapter or when the permission is
        // missing and a SecurityException is thrown.
        return try {
            val adapter = getSystemService(BluetoothManager::class.java)?.adapter
                ?: return emptyList()
            @Suppress("MissingPermission")
            adapter.bondedDevices.map {
                // type is the major device class, or null when the device reports no class.
                mapOf("name" to it.name, "address" to it.address, "type" to it.bluetoothClass?.majorDeviceClass)
            }
        } catch (e: SecurityException) {
            emptyList()
        }
    }
}
