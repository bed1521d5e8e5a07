/*
 * Lets the user choose a colour as a packed ARGB Int and reports each choice through onPick.
 * ColourPicker shows four fixed swatches and a toggle that reveals ColourWheel. ColourWheel draws
 * a bitmap from makeWheel, turns taps and drags into hue and saturation, and reads brightness from
 * a slider. Every change converts hue, saturation and brightness to a colour and passes it to
 * onPick. The caller owns the colour: when a different colour is passed in, the local hue,
 * saturation and brightness reset to match it.
 */
package uk.co.mivelia.companion.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Colour wheel. Pick a hue and saturation on the wheel, then set the
 * brightness with the slider below.
 */
@Composable
fun ColourWheel(colour: Int, onPick: (Int) -> Unit, modifier: Modifier = Modifier, size: Int = 320) {
    // Rebuilt only when size changes; size is the bitmap's pixel resolution, while the on-screen
    // size is fixed at 160dp, so the image is scaled to fit.
    val wheel = remember(size) { makeWheel(size) }
    // Measured width of the displayed wheel in pixels; it stays zero until the first layout.
    var box by remember { mutableIntStateOf(0) }
    // Start the brightness slider from the current colour's brightness.
    val init = remember(colour) { FloatArray(3).also { android.graphics.Color.colorToHSV(colour, it) } }
    // Keyed on colour, so passing in a new colour resets brightness from its HSV value, which lies
    // in 0..1.
    var v by remember(colour) { mutableFloatStateOf(init[2]) }
    // Hue and saturation also start from the current colour.
    var hue by remember(colour) { mutableFloatStateOf(init[0]) }
    var sat by remember(colour) { mutableFloatStateOf(init[1]) }

    // Combines all three current components, so a slider change keeps the wheel's hue and
    // saturation, and a wheel touch keeps the slider's brightness.
    fun emit() {
        onPick(android.graphics.Color.HSVToColor(floatArrayOf(hue, sat, v)))
    }

    // Map a touch point on the wheel to hue (angle) and saturation (distance from centre).
    fun pickAt(x: Float, y: Float) {
        // Ignores touches before layout, which also avoids dividing by a zero radius.
        if (box == 0) return
        // Uses the width for both axes; the square 160dp size makes that hold.
        val cx = x - box / 2f
        val cy = y - box / 2f
        val r = box / 2f
        // Worked example: box 400 and touch at (300,200) give cx=100, cy=0 and r=200, so sat is
        // 0.5 and hue is 0. Points past the rim, such as the corners or drags outside the wheel,
        // clamp to 1.
        sat = (hypot(cx, cy) / r).coerceIn(0f, 1f)
        // atan2 gives -180..180 degrees, and adding 360 then taking mod 360 maps that to 0..360.
        // With box 400, a touch at (200,100) gives atan2 -90, so hue is 270. This uses the same
        // formula as makeWheel, so the picked hue matches the pixel drawn there.
        hue = ((Math.toDegrees(atan2(cy, cx).toDouble()) + 360.0) % 360.0).toFloat()
        emit()
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Image(
                bitmap = wheel.asImageBitmap(),
                contentDescription = "colour wheel",
                modifier = Modifier
                    .size(160.dp)
                    .clip(CircleShape)
                    .onSizeChanged { box = it.width }
                    .pointerInput(Unit) { detectTapGestures { o -> pickAt(o.x, o.y) } }
                    .pointerInput(Unit) { detectDragGestures { change, _ -> pickAt(change.position.x, change.position.y) } },
            )
            Spacer(Modifier.width(16.dp))
            Column {
                // Shows the colour passed in by the caller, not the local hue, saturation and
                // brightness.
                Box(Modifier.size(56.dp).clip(CircleShape).background(Color(colour)))
                Spacer(Modifier.height(6.dp))
                Text(
                    String.format("#%06X", colour and 0xFFFFFF),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("Brightness  ${(v * 100).roundToInt()}%", style = MaterialTheme.typography.labelMedium)
        // A very dark colour, such as black, can start v below the slider's 0.05 lower bound.
        Slider(
            value = v,
            onValueChange = { nv ->
                v = nv
                emit()
            },
            valueRange = 0.05f..1f,
        )
    }
}

/** Quick-pick swatches with a More/Less button that reveals the full wheel. */
@Composable
fun ColourPicker(colour: Int, modifier: Modifier = Modifier, onPick: (Int) -> Unit) {
    // Not keyed on colour, so the wheel stays open across picks.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Quick-pick swatches.
        val quick = listOf(
            android.graphics.Color.RED to "R",
            android.graphics.Color.GREEN to "G",
            0xFF0080FF.toInt() to "B",
            android.graphics.Color.WHITE to "W",
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            for ((c, label) in quick) {
                // Compares RGB only, so a colour with any alpha still marks the matching swatch as
                // selected.
                val sel = (colour and 0xFFFFFF) == (c and 0xFFFFFF)
                Box(
                    Modifier
                        .padding(end = 8.dp)
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color(c))
                        .then(if (sel) Modifier.border(3.dp, Color.White, CircleShape) else Modifier)
                        .clickable { onPick(c) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label, color = Color.Black.copy(alpha = 0.6f), style = MaterialTheme.typography.labelMedium)
                }
            }
            TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "Less" else "More") }
            Spacer(Modifier.width(4.dp))
            Box(Modifier.size(28.dp).clip(CircleShape).background(Color(colour)))
        }
        if (expanded) {
            Spacer(Modifier.height(12.dp))
            // Uses the default 320-pixel bitmap.
            ColourWheel(colour, onPick)
        }
    }
}

/** Build an HSV colour wheel bitmap (hue around, saturation outward, full value). */
private fun makeWheel(size: Int): Bitmap {
    // ARGB_8888 keeps alpha, so pixels outside the circle can be transparent.
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val pixels = IntArray(size * size)
    // r is both the centre coordinate and the radius, measured from the pixel's top-left corner.
    val r = size / 2f
    val hsv = FloatArray(3) { 1f }
    for (yy in 0 until size) for (xx in 0 until size) {
        val cx = xx - r
        val cy = yy - r
        val d = hypot(cx, cy) / r
        // Zero is fully transparent black, leaving the corners clear.
        if (d > 1f) { pixels[yy * size + xx] = 0; continue }
        hsv[0] = ((Math.toDegrees(atan2(cy, cx).toDouble()) + 360.0) % 360.0).toFloat()
        hsv[1] = d
        // Brightness is fixed at 1, so the wheel never shows the slider's brightness.
        hsv[2] = 1f
        pixels[yy * size + xx] = android.graphics.Color.HSVToColor(hsv)
    }
    // Stride equals width, so the whole array is written in one call.
    bmp.setPixels(pixels, 0, size, 0, 0, size, size)
    return bmp
}
