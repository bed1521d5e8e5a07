package uk.co.mivelia.companion.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import uk.co.mivelia.companion.DisplayViewModel
import uk.co.mivelia.companion.Frames

/**
 * A tiny pixel editor. One screenful of panel pixels, a bit of colour
 * and a small square brush.
 *
 * The canvas on screen is an enlarged view of the panel and strokes are
 * mapped back to panel coordinates before they are painted. The canvas
 * bitmap is always exactly [Frames.W]x[Frames.H] so what you draw is what
 * gets shown.
 *
 * Pushing each segment as its own message would flood the board, so
 * strokes are coalesced and pushed at most ~15 times a second, plus a
 * guaranteed push on lift-off so the last shape is never left behind.
 */
@Composable
fun DrawScreen(model: DisplayViewModel) {
    val lanReachable by model.lanReachable.collectAsState()

    // The bitmap is rebuilt if the panel size changes, and it starts opaque black.
    val bitmap = remember(Frames.W, Frames.H) {
        Bitmap.createBitmap(Frames.W, Frames.H, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).drawColor(android.graphics.Color.BLACK)
        }
    }
    // A state copy of the bitmap so Compose redraws when pixels change.
    var shown by remember { mutableStateOf(bitmap.copy(bitmap.config!!, false).asImageBitmap()) }

    var colour by remember { mutableIntStateOf(android.graphics.Color.WHITE) }
    var erasing by remember { mutableStateOf(false) }
    var brush by remember { mutableIntStateOf(1) }
    // Size of the canvas on screen - filled in once laid out, so touch
    // points can be converted to panel pixels.
    var canvasW by remember { mutableIntStateOf(0) }
    var canvasH by remember { mutableIntStateOf(0) }

    // This is the previous touch in screen coordinates, not panel pixels. It is null between
    // strokes.
    var last by remember { mutableStateOf<Offset?>(null) }
    var lastSend by remember { mutableLongStateOf(0L) }

    // Convert a point on the displayed canvas to a panel pixel.
    fun toPanel(x: Float, y: Float): Pair<Int, Int>? {
        // Before the first layout the size is unknown, so the touch is dropped rather than
        // dividing by zero.
        if (canvasW == 0 || canvasH == 0) return null
        // A drag can leave the view, and a touch can land exactly on the far edge, so clamp to the
        // border pixel. For example, x = 500 on a 1000 px wide canvas maps to column Frames.W / 2.
        return (x / canvasW * Frames.W).toInt().coerceIn(0, Frames.W - 1) to
            (y / canvasH * Frames.H).toInt().coerceIn(0, Frames.H - 1)
    }

    // A square dab reaching brush - 1 pixels either side of (x,y),
    // clipped to the panel.
    fun dot(canvas: Canvas, paint: Paint, x: Int, y: Int) {
        // The dab is (2 * brush - 1) pixels square: brush 1 paints one pixel, brush 2 a 3x3 block,
        // brush 3 a 5x5 block.
        val r = brush - 1
        for (dy in -r..r) for (dx in -r..r) {
            val px = x + dx
            val py = y + dy
            if (px in 0 until Frames.W && py in 0 until Frames.H) canvas.drawPoint(px.toFloat(), py.toFloat(), paint)
        }
    }

    fun pushNow() {
        // This restarts the throttle, so a new drag begun right after lift-off waits a full
        // interval before its next push.
        lastSend = System.currentTimeMillis()
        model.sendStill(bitmap.copy(Bitmap.Config.ARGB_8888, false))
    }

    // Paint between two panel points and refresh the drawing. Pushing to
    // the panel is throttled below rather than done on every move, so a
    // long stroke can't flood the board.
    fun stroke(from: Offset?, to: Offset, force: Boolean) {
        val (tx, ty) = toPanel(to.x, to.y) ?: return
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            // Erasing paints opaque black, the same colour the bitmap starts with and Clear fills
            // it with.
            color = if (erasing) android.graphics.Color.BLACK else colour
            // Without anti-aliasing, each point sets exactly one panel pixel to the chosen colour.
            isAntiAlias = false
        }
        // With no earlier point the segment starts and ends at the touch, giving a single dab.
        val (fx, fy) = from?.let { toPanel(it.x, it.y) } ?: (tx to ty)
        // Dab every cell between the two points so a fast flick doesn't
        // leave gaps.
        val steps = maxOf(abs(tx - fx), abs(ty - fy))
        // A zero-length segment would divide by zero in the loop, so it gets a single dab instead.
        if (steps == 0) dot(canvas, paint, tx, ty) else for (i in 0..steps) {
            val t = i / steps.toFloat()
            dot(canvas, paint, (fx + (tx - fx) * t).toInt(), (fy + (ty - fy) * t).toInt())
        }
        // Assign a fresh copy rather than reusing the ImageBitmap, because the state only changes,
        // and the Image only redraws, when it holds a new object.
        shown = bitmap.copy(bitmap.config!!, false).asImageBitmap()

        val now = System.currentTimeMillis()
        // Strictly over 66 ms, about 1000 / 15. Because lastSend starts at 0, the very first
        // stroke always pushes.
        if (force || now - lastSend > 66) { // ~15 pushes a second, max
            lastSend = now
            // Send a copy so strokes painted later can't change a frame already handed over.
            model.sendStill(bitmap.copy(Bitmap.Config.ARGB_8888, false))
        }
    }

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BusyBar(model)
        BrightnessSlider(model)
        NeedsWifiNote(!lanReachable)

        // The drawing surface, twice as wide as it is tall.
        Image(
            bitmap = shown,
            contentDescription = "drawing",
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.Black)
                .onSizeChanged { canvasW = it.width; canvasH = it.height }
                .pointerInput(Unit) {
                    detectDragGestures(
                        onDragStart = { p ->
                            last = p
                            stroke(null, p, force = false)
                        },
                        onDrag = { change, _ ->
                            stroke(last, change.position, force = false)
                            last = change.position
                            change.consume()
                        },
                        onDragEnd = { last = null; pushNow() },
                        onDragCancel = { last = null },
                    )
                }
                .pointerInput(Unit) {
                    // A tap is a single dot, pushed straight away rather
                    // than via the throttle.
                    detectTapGestures { p -> stroke(null, p, force = true) }
                },
            contentScale = ContentScale.FillBounds,
            filterQuality = FilterQuality.None,
        )

        Spacer(Modifier.height(16.dp))
        // Picking a colour also leaves erase mode.
        ColourPicker(colour) { colour = it; erasing = false }

        Spacer(Modifier.height(8.dp))
        Row {
            FilterChip(
                selected = !erasing,
                onClick = { erasing = false },
                label = { Text("Draw") },
                modifier = Modifier.padding(end = 8.dp),
            )
            FilterChip(
                selected = erasing,
                onClick = { erasing = true },
                label = { Text("Erase") },
            )
        }

        Spacer(Modifier.height(12.dp))
        Text("Brush  $brush px")
        // One step between 1 and 3 gives stops at 1, 2 and 3 only.
        Slider(
            value = brush.toFloat(),
            onValueChange = { brush = it.toInt().coerceIn(1, 3) },
            valueRange = 1f..3f,
            steps = 1,
        )

        Spacer(Modifier.height(8.dp))
        Row {
            OutlinedButton(onClick = {
                Canvas(bitmap).drawColor(android.graphics.Color.BLACK)
                shown = bitmap.copy(bitmap.config!!, false).asImageBitmap()
                model.sendStill(bitmap.copy(Bitmap.Config.ARGB_8888, false))
            }) { Text("Clear") }
            Spacer(Modifier.width(8.dp))
            // Only this button depends on LAN reachability. Strokes and Clear call sendStill
            // either way.
            Button(
                onClick = { model.sendStill(bitmap.copy(Bitmap.Config.ARGB_8888, false)) },
                enabled = lanReachable,
            ) { Text("Send to board") }
        }
        Spacer(Modifier.height(24.dp))
    }
}
