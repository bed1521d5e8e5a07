/*
 * Builds the panel's settings screen as one scrolling column driven by a DisplayViewModel. It
 * collects the view model's state flows and renders them. Each control either sends a text command
 * through vm.send or calls a dedicated view model method. On opening it sends "boot", and the
 * startup-image line is read back from the newest log entry starting with "startup image", so the
 * panel's reply shows once it reaches the log. Two local flags drive the erase and format
 * confirmation dialogs, which are the only path here to clearSd and formatSd.
 */
package uk.co.mivelia.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import uk.co.mivelia.companion.DisplayViewModel

@Composable
fun SetupScreen(vm: DisplayViewModel) {
    // Every value below is collected with collectAsState, so any emission from the view model
    // recomposes the whole column.
    val log by vm.log.collectAsState()
    // A busy value of null means idle; the startup-image, erase and format buttons are disabled
    // whenever it holds anything else.
    val busy by vm.busy.collectAsState()
    val rotation by vm.rotation.collectAsState()
    val mirrored by vm.mirrored.collectAsState()
    val panelW by vm.panelW.collectAsState()
    val panelH by vm.panelH.collectAsState()
    val sdInfo by vm.sdInfo.collectAsState()
    // Only the erase and format buttons also depend on this; the other controls send regardless of
    // reachability.
    val lanReachable by vm.lanReachable.collectAsState()
    // These flags live only in remember, so an open dialog survives recomposition but is dropped
    // if the screen leaves the composition.
    var confirmClear by remember { mutableStateOf(false) }
    var confirmFormat by remember { mutableStateOf(false) }
    // findLast scans from the end, so the newest match wins. For the log ["startup image A", "ok",
    // "startup image B"] this yields "startup image B". With no match, orEmpty gives "" and the
    // status line further down is not drawn.
    val startupImage = log.findLast { it.startsWith("startup image") }.orEmpty()

    // Ask the panel about its startup image once, when the screen opens.
    LaunchedEffect(Unit) { vm.send("boot") }

    // verticalScroll comes before padding, so the 16dp inset sits inside the scrolling content and
    // scrolls with it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        PanelMirror(vm)
        Spacer(Modifier.height(20.dp))
        Text("Panel", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Row {
            // Show, Hide and Clear send plain commands with no busy check, so they stay usable
            // while a save or card job is running.
            Button(onClick = { vm.send("on") }) { Text("Show") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { vm.send("off") }) { Text("Hide") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { vm.send("clear") }) { Text("Clear") }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Brightness is duty cycle, so it sets the panel's current draw too - worth keeping " +
                "low on a modest supply. The slider is at the top of every tab.",
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(20.dp))
        Text("Photographing the panel", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            "The panel lights one sixteenth of itself at a time and your eye joins it up; a " +
                "fast camera shutter does not, and photographs bands instead. This runs the " +
                "panel far faster so a shutter catches a whole frame. It costs a little colour " +
                "depth and a little power, so it is not left on.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        Row {
            // Photo mode has no state of its own on this screen; neither button shows which mode
            // is active.
            Button(onClick = { vm.send("photo on") }) { Text("Photo mode") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { vm.send("photo off") }) { Text("Normal") }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "If bands survive this, slow the camera's shutter to about 1/30 - that integrates " +
                "a whole frame whatever the panel is doing.",
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(24.dp))
        Text("What it shows at power-on", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            "Put anything on the panel from any tab - a message, a drawing, a photo, a picture " +
                "from the card - then press the button below and that becomes the startup image. " +
                "It is stored in the panel's own flash, so it appears at power-on with no phone " +
                "and no card.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // isNotBlank also hides the line when a matching entry is somehow only whitespace, not
        // just when none was found.
        if (startupImage.isNotBlank()) {
            Text(
                startupImage,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
        }
        Row {
            // Both buttons call saveBoot; only the second passes true, which matches its "Use
            // blank" label.
            Button(
                onClick = { vm.saveBoot() },
                enabled = busy == null,
            ) { Text("Use what's on the panel") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(
                onClick = { vm.saveBoot(true) },
                enabled = busy == null,
            ) { Text("Use blank") }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "It saves the picture, not the instruction - so a drawing, a photo, a message, a " +
                "card image or a clock face all work the same way. Whatever the panel is " +
                "displaying right now is what gets kept.",
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(24.dp))
        Text("Which way up", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            "Turn the picture to match how the panel is mounted, so it doesn't matter which " +
                "side the power comes in on. On its side the panel really is 32 wide and 64 " +
                "tall, so messages get narrower - the app follows whatever the panel reports.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        Row {
            // The chips cover four fixed angles and are selected by exact equality. If rotation
            // holds any other value, no chip is highlighted. The 0 chip is labelled "Normal"; the
            // others show the number, e.g. "90°".
            for (d in listOf(0, 90, 180, 270)) {
                FilterChip(
                    selected = rotation == d,
                    onClick = { vm.setRotation(d) },
                    label = { Text(if (d == 0) "Normal" else "$d°") },
                    modifier = Modifier.padding(end = 6.dp),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The size comes straight from the view model rather than being worked out here from the
        // rotation. After choosing 90, the label still shows the old size until panelW and panelH
        // emit new values.
        Text(
            "Currently $panelW x $panelH",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Mirror", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.width(12.dp))
            // The switch is controlled: it only moves when vm.mirrored emits a new value after
            // setMirror, not when tapped.
            Switch(
                checked = mirrored,
                onCheckedChange = { vm.setMirror(it) },
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "Flips left for right, so the panel reads correctly in a mirror. Applied after the " +
                "rotation, which is what keeps it upright whichever way the panel is turned.",
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(28.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))
        Text("Memory card", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        // ifBlank substitutes the hint for an empty or whitespace-only sdInfo, so the card line
        // never renders empty.
        val cardText = sdInfo.ifBlank { "Not read yet - use Read card on the Images tab." }
        Text(
            cardText,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        Row {
            // Neither card button acts directly; each only raises its confirmation flag. Both need
            // the panel reachable over the LAN and no job in progress.
            OutlinedButton(
                onClick = { confirmClear = true },
                modifier = Modifier.padding(end = 8.dp),
                enabled = lanReachable && busy == null,
            ) { Text("Erase files") }
            OutlinedButton(
                onClick = { confirmFormat = true },
                enabled = lanReachable && busy == null,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text("Format card") }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "Erase removes the pictures and leaves the card's filesystem alone. Format rebuilds " +
                "the filesystem and takes everything with it - only needed if the panel cannot " +
                "read the card.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The confirm action clears the flag before calling clearSd, so the dialog closes as the
        // job starts. Cancel and tapping outside only clear the flag.
        if (confirmClear) {
            AlertDialog(
                onDismissRequest = { confirmClear = false },
                confirmButton = {
                    TextButton(onClick = { confirmClear = false; vm.clearSd() }) { Text("Erase") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmClear = false }) { Text("Cancel") }
                },
                title = { Text("Erase every file on the card?") },
                text = {
                    Text("Needs the card to still be mounted - it re-mounts itself once this has worked through the files, which is slow on a full card. Keep the panel powered up until it has.")
                },
            )
        }
        // This dialog is built the same way as the erase dialog, but its confirm button calls
        // formatSd.
        if (confirmFormat) {
            AlertDialog(
                onDismissRequest = { confirmFormat = false },
                confirmButton = {
                    TextButton(onClick = { confirmFormat = false; vm.formatSd() }) { Text("Format") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmFormat = false }) { Text("Cancel") }
                },
                title = { Text("Format the card?") },
                text = {
                    Text("Erases the whole card including files this was not involved with, and takes noticeably longer than erasing. The panel reboots afterwards.")
                },
            )
        }

        Spacer(Modifier.height(28.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))
        Text("Network", style = MaterialTheme.typography.titleMedium)
        // embedded = true is passed because the network controls sit inside this column under the
        // heading above.
        WifiScreen(vm, embedded = true)

        Spacer(Modifier.height(28.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))
        Text("This app", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // The app update section is shown with showStatus set to true.
        UpdateCard(showStatus = true)
        Spacer(Modifier.height(24.dp))
    }
}
