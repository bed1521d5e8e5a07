package uk.co.mivelia.companion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface

/**
 * [W] and [H] are the panel size; every frame made here uses it.
 */
object Frames {

    /**
     * Volatile so a size set on one thread is seen by frame code on another.
     */
    @Volatile
    var W = 64
    @Volatile
    var H = 32

    /** Accept a size only if both sides are between 8 and 128. */
    fun setPanelSize(w: Int, h: Int) {
        // Both bounds are inclusive, 8 to 128; an out-of-range size leaves W and H unchanged.
        if (w in 8 until 129 && h in 8 until 129) { W = w; H = h }
    }

    /** An all-black frame at the panel size. */
    fun blank(): Bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).also {
        Canvas(it).drawColor(Color.BLACK)
    }

    /** Bitmap -> RGB565, big-endian, row-major, scaled to the panel size first. */
    fun toRgb565(bmp: Bitmap): ByteArray {
        val src = if (bmp.width == W && bmp.height == H) bmp
        else Bitmap.createScaledBitmap(bmp, W, H, false)
        val px = IntArray(W * H); src.getPixels(px, 0, W, 0, 0, W, H)
        val out = ByteArray(W * H * 2); var j = 0
        for (c in px) {
            // Keeps the top 5 red, 6 green and 5 blue bits; opaque red 0xFFFF0000 gives 0xF800,
            // and white gives 0xFFFF.
            val v = (((c shr 16) and 0xF8) shl 8) or (((c shr 8) and 0xFC) shl 3) or ((c and 0xFF) shr 3)
            // High byte first.
            out[j++] = (v shr 8).toByte(); out[j++] = (v and 0xFF).toByte()
        }
        return out
    }

    /** Big-endian RGB565 bytes -> a bitmap at the panel size, or null when there are too few bytes. */
    fun fromRgb565(bytes: ByteArray): Bitmap? {
        // Bytes beyond W * H * 2 are ignored.
        if (bytes.size < W * H * 2) return null
        val px = IntArray(W * H)
        for (i in px.indices) {
            val v = ((bytes[i * 2].toInt() and 0xFF) shl 8) or (bytes[i * 2 + 1].toInt() and 0xFF)
            val r = (v shr 11) and 0x1F; val g = (v shr 5) and 0x3F; val b = v and 0x1F
            // Spreads each channel back over 0 to 255: red 31 gives 255, green 32 gives 129; alpha
            // is always opaque.
            px[i] = (0xFF shl 24) or ((r * 255 / 31) shl 16) or ((g * 255 / 63) shl 8) or (b * 255 / 31)
        }
        return Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888)
    }

    /** Photo -> frame: crop to fill or fit inside, centred, plus brightness. */
    fun fromPhoto(src: Bitmap, crop: Boolean, brightness: Float = 1f): Bitmap {
        val out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.BLACK)
        val sx = W / src.width.toFloat(); val sy = H / src.height.toFloat()
        // Crop takes the larger scale so the panel is filled and edges are cut; fit takes the
        // smaller and leaves black bars. A 640x480 photo on 64x32 crops to 64x48, starting 8 rows
        // above the top.
        val scale = if (crop) maxOf(sx, sy) else minOf(sx, sy)
        val w = src.width * scale; val h = src.height * scale
        val dst = RectF((W - w) / 2f, (H - h) / 2f, (W + w) / 2f, (H + h) / 2f)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        if (brightness != 1f) {
            // Scales red, green and blue by brightness and leaves alpha alone.
            paint.colorFilter = ColorMatrixColorFilter(
                ColorMatrix(floatArrayOf(brightness, 0f, 0f, 0f, 0f, 0f, brightness, 0f, 0f, 0f, 0f, 0f, brightness, 0f, 0f, 0f, 0f, 0f, 1f, 0f))
            )
        }
        canvas.drawBitmap(src, null, dst, paint)
        return out
    }

    /** A bitmap tinted to one colour by MULTIPLY, scaled to the panel size. */
    fun tint(src: Bitmap, colour: Int): Bitmap {
        val out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.BLACK)
        // Under MULTIPLY, white takes on the colour and black stays black.
        val paint = Paint().apply { isAntiAlias = false; colorFilter = PorterDuffColorFilter(colour, PorterDuff.Mode.MULTIPLY) }
        // Scaled without filtering, so pixels stay hard-edged.
        val s = if (src.width != W || src.height != H) Bitmap.createScaledBitmap(src, W, H, false) else src
        canvas.drawBitmap(s, 0f, 0f, paint)
        return out
    }

    /** Lines of bold monospace text, centred on the panel. */
    fun text(lines: List<String>, colour: Int, px: Float = 9f): Bitmap {
        val out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.BLACK)
        // No anti-aliasing: pixel-exact text.
        val paint = Paint().apply {
            isAntiAlias = false
            color = colour; textSize = px; textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
        val metrics = paint.fontMetrics
        val line = metrics.descent - metrics.ascent
        // Centres the block vertically; ascent is negative, so subtracting it moves the first
        // baseline down below the block's top.
        var y = (H - line * lines.size) / 2f - metrics.ascent
        for (l in lines) { canvas.drawText(l, W / 2f, y, paint); y += line }
        return out
    }
}
