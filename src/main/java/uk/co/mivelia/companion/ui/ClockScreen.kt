/*
 * Runs a clock on the panel in one of two ways: the panel keeps time itself and is steered by text
 * commands, or the phone draws each frame and streams it. clockFrame builds one bitmap from the
 * current time for a layout index and colour. ClockScreen keeps the layout, colour and mode in
 * remembered state, and reads LAN reachability and streaming state from the view model. In panel
 * mode each change is sent as a "clock N" or "rgb r g b" command; in stream mode a running stream
 * is restarted with a frame lambda. Switching to panel mode stops the stream, while switching to
 * stream mode sends nothing until Start is pressed.
 */
package uk.co.mivelia.companion.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.mivelia.companion.DisplayViewModel
import uk.co.mivelia.companion.Frames

/**
 * Each label is paired with a layout index. The same index is sent in the panel's clock command
 * and chosen in clockFrame, so both must keep the same numbering.
 */
private val LAYOUTS = listOf(
    "Big" to 0,
    "With seconds" to 1,
    "Time and date" to 2,
    "Day and time" to 3,
)
/** Composed on the phone in streaming mode. */
fun clockFrame(layout: Int, colour: Int): Bitmap {
    // Taken once, so both lines of a two-line frame come from the same instant.
    val now = Date()
    // Any layout outside 0 to 2 falls through to the day-and-time frame. For example, layout 3
    // gives lines like "Mon" and "14:05:09" at px 10.
    return when (layout) {
        0 -> Frames.text(listOf(now.fmt("HH:mm")), colour, px = 18f)
        1 -> Frames.text(listOf(now.fmt("HH:mm:ss")), colour, px = 11f)
        2 -> Frames.text(listOf(now.fmt("HH:mm"), now.fmt("dd MMM")), colour, px = 11f)
        else -> Frames.text(listOf(now.fmt("EEE"), now.fmt("HH:mm:ss")), colour, px = 10f)
    }
}

/**
 * A new formatter is built on each call, so no instance is shared between callers. Locale.UK fixes
 * the language of day and month names such as "Mon" and "Mar".
 */
private fun Date.fmt(pattern: String) = SimpleDateFormat(pattern, Locale.UK).format(this)

@Composable
fun ClockScreen(vm: DisplayViewModel) {
    val lan by vm.lanReachable.collectAsState()
    val preview by vm.preview.collectAsState()
    val streaming by vm.streaming.collectAsState()
    // Layout, colour and mode live only in remembered state, so they go back to layout 0, the
    // default opaque ARGB colour and panel mode when the screen is composed afresh.
    var layout by remember { mutableIntStateOf(0) }
    var colour by remember { mutableIntStateOf(0xFFFFA500.toInt()) }
    // Whether the panel runs the clock on its own chip, or the phone renders it and streams it.
    var onPanel by remember { mutableStateOf(true) }

    Column(modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(16.dp)) {
        PanelMirror(vm)
        NeedsWifiNote(!lan)
        Spacer(Modifier.height(16.dp))

        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // The stream is stopped before the clock command is sent, so the phone stops streaming
            // frames before the panel is given the selected layout.
            SegmentedButton(
                selected = onPanel, onClick = {
                    onPanel = true; vm.stopStream()
                    vm.send("clock $layout")
                },
                shape = SegmentedButtonDefaults.itemShape(0, 2),
            ) { Text("On the panel") }
            SegmentedButton(
                selected = !onPanel, onClick = {
                    onPanel = false   // and nothing else - the panel is not told
                },
                shape = SegmentedButtonDefaults.itemShape(1, 2),
            ) { Text("Phone stream") }
        }
        Spacer(Modifier.height(6.dp))
        Text(if (onPanel) "Runs on the panel's own clock chip - keeps time with your phone off, and needs no Wi-Fi."
             else "Rendered on your phone and streamed. Stops when you leave.",
            style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(16.dp))
        Text("Layout", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        LAYOUTS.forEach { (name, idx) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(layout == idx, onClick = {
                    layout = idx
                    // On the panel the running clock is told the new layout; a running stream
                    // is restarted with it.
                    if (onPanel) vm.send("clock $idx")
                    else if (streaming) vm.startStream(fps = 2) { clockFrame(layout, colour) }
                })
                Text(name)
            }
        }

        Spacer(Modifier.height(12.dp))
        Text("Colour", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        // The rgb command takes the red, green and blue bytes of the ARGB int and drops alpha; for
        // example, 0xFF102030 sends "rgb 16 32 48".
        ColourPicker(colour, onPick = {
            colour = it
            // On the panel the layout command carries no colour, so this is a separate `rgb`.
            if (onPanel) vm.send("rgb ${it shr 16 and 0xff} ${it shr 8 and 0xff} ${it and 0xff}")
            else if (streaming) vm.startStream(fps = 2) { clockFrame(layout, colour) }
        })

        Spacer(Modifier.height(20.dp))
        // Panel mode only sends text commands, so none of these buttons is gated on lan. "Show it"
        // re-sends the current layout, and "save" is sent as it is.
        if (onPanel) {
            Button({ vm.send("clock $layout") }, Modifier.fillMaxWidth()) { Text("Show it on the panel") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton({ vm.setPanelTime() }, Modifier.fillMaxWidth()) { Text("Set the panel's time from the phone") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton({ vm.send("save") }, Modifier.fillMaxWidth()) { Text("Use this at power-on") }
            Spacer(Modifier.height(12.dp))
            Text("The panel sets itself from the internet whenever it is on a network that has any. In the car it runs on its own chip - a couple of seconds a day out, which is what a wall clock does.",
                style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(32.dp))
        } else {
        // Starting asks for two frames a second. The lambda calls clockFrame with the current
        // layout and colour each time it runs, so the time is read when each frame is built. The
        // button stays disabled while the LAN is unreachable.
        if (!streaming) {
            Button({ vm.startStream(fps = 2) { clockFrame(layout, colour) } },
                Modifier.fillMaxWidth(), enabled = lan) { Text("Start the clock") }
        } else {
            Button({ vm.stopStream() }, Modifier.fillMaxWidth()) { Text("Stop the clock") }
        }
        Spacer(Modifier.height(12.dp))
        Text("The clock runs while the app is open. When you stop it, or walk away, the panel goes back to whatever it was showing before.",
            style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(32.dp))
        }
    }
}
