/*
 * Stores bitmaps as PNG files under filesDir/sdthumbs, and keyFile maps each key to one file name
 * so get, put, remove and prune agree. Every call catches all Throwables: get then returns null
 * and the others do nothing. prune and clear delete files directly, with no in-memory index to
 * update.
 */
package uk.co.mivelia.companion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

/**
 * On-disk PNG thumbnail cache, one file per key. All failures are swallowed.
 */
class ThumbCache(context: Context) {
    private val dir = File(context.filesDir, "sdthumbs").apply { mkdirs() }

    /**
     * Characters outside A-Z, a-z, 0-9, '.', '_' and '-' become '_' and the result is capped at 40
     * chars, so the unsigned hashCode appended keeps long or similar keys apart, for example "a
     * b|3|9" gives "a_b_3_9_" plus its hash plus ".png".
     */
    private fun keyFile(key: String): File {
        val safe = key.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(dir, safe.take(40) + "_" + key.hashCode().toUInt().toString() + ".png")
    }

    fun get(key: String): Bitmap? = try {
        keyFile(key).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.absolutePath) }
    } catch (_: Throwable) { null }

    fun put(key: String, bmp: Bitmap) {
        try { FileOutputStream(keyFile(key)).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } } catch (_: Throwable) {}
    }

    fun remove(key: String) {
        try { keyFile(key).delete() } catch (_: Throwable) {}
    }

    fun clear() {
        try { dir.listFiles()?.forEach { it.delete() } } catch (_: Throwable) {}
    }

    /** Drop cached thumbs whose key is not in [keep]. */
    fun prune(keep: Collection<String>) {
        try {
            // Matching is by file name, so kept keys go through keyFile too; any other file in the
            // directory is deleted.
            val keepNames = keep.map { keyFile(it).name }.toSet()
            dir.listFiles()?.forEach { if (!keepNames.contains(it.name)) it.delete() }
        } catch (_: Throwable) {}
    }
}
