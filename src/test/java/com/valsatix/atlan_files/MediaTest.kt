/*
 * Checks queryMedia against the MediaProvider stub, which is registered under authority media
 * before each test and indexes the files written to Robolectric's external storage with chosen
 * sizes and ages in days. Results must come newest first and be narrowed by kind, by extension in
 * any case, by minimum size, by a since time and by a limit; a folder named like an image never
 * appears.
 */
package com.valsatix.atlan_files

import android.os.Environment
import com.android.providers.media.MediaProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val storage = Environment.getExternalStorageDirectory()
    private val day = 86_400_000L
    /**
     * Truncated to whole seconds because the media index keeps modification times in seconds, so
     * the expected modified values in milliseconds must have no sub-second part.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000

    private fun file(name: String, size: Int, age: Int) = File(storage, name).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(size))
        setLastModified(now - age * day)
    }

    @Before
    fun index() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    }

    @Test
    fun queryMediaByKindExtensionSizeDateAndLimit() {
        val old = file("DCIM/old.jpg", 100, 10)
        val shot = file("Pictures/Shot.PNG", 300, 1)
        val song = file("Music/song.mp3", 50, 2)
        val clip = file("Movies/clip.mp4", 1000, 3)
        File(storage, "Pictures/album.jpg").mkdirs()
        val dart = DartSide()
        fun paths(args: Map<String, Any?>) = (dart.call("queryMedia", args) as List<*>).map { (it as Map<*, *>)["path"] }

        val images = dart.call("queryMedia", mapOf("kind" to "image")) as List<*>
        assertEquals(
            listOf(
                mapOf("path" to shot.path, "size" to 300L, "modified" to now - day, "mime" to "image/png"),
                mapOf("path" to old.path, "size" to 100L, "modified" to now - 10 * day, "mime" to "image/jpeg"),
            ),
            images.map { (it as Map<*, *>).filterKeys { k -> k in setOf("path", "size", "modified", "mime") } },
        )
        assertEquals(listOf(shot.path, song.path, clip.path, old.path), paths(mapOf("kind" to "all")))
        assertEquals(listOf(shot.path, song.path), paths(mapOf("kind" to "all", "extensions" to listOf("png", "MP3"))))
        assertEquals(listOf(shot.path, clip.path), paths(mapOf("kind" to "all", "minSize" to 200)))
        // since is now minus 2 days minus 500 ms: song, exactly 2 days old, passes, and clip, 3
        // days old, does not.
        assertEquals(listOf(shot.path, song.path), paths(mapOf("kind" to "all", "since" to now - 2 * day - 500)))
        assertEquals(listOf(clip.path), paths(mapOf("kind" to "video", "limit" to 1)))

        assertEquals(true, dart.call("scanMedia", mapOf("paths" to listOf(shot.path))))
    }
}
