/*
 * Builds a scrolling Compose screen that drives the panel through DisplayViewModel: brightness, a
 * strobe at a chosen rate, police light-bar styles, and two lists of hidden messages and hidden
 * pictures. State comes in as view-model flows collected into Compose state. Every button calls
 * back into the view model rather than talking to the panel itself. Playing or showing something
 * needs either Wi-Fi or Bluetooth, while picking a new image needs Wi-Fi. The two lists appear
 * only after the panel has confirmed support; until then the screen ends early with a status
 * message, a retry and a blank button.
 */
package uk.co.mivelia.companion.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import uk.co.mivelia.companion.DisplayViewModel

// The hidden screen, brought back by five taps on the preview.

private const val ANIM_STROBE = 7
/**
 * Animation numbers passed as the first argument of playAnim: with 7 the second argument is the
 * strobe rate, and with 8 it is the index of a police style.
 */
private const val ANIM_POLICE = 8

/**
 * Each pair is a button label and its description; the list index is sent as the style number, so
 * index 0 is "Blue, alternating" and 3 is "All of it", and reordering the list changes which style
 * each button plays.
 */
private val POLICE_STYLES = listOf(
    "Blue, alternating" to "four heads each side - the British arrangement",
    "Blue and red" to "the American one, which is what people picture",
    "Wig-wag" to "outer pair, inner pair, fast and relentless",
    "All of it" to "the whole bar, double-tapped",
)

/**
 * Takes the view model and the callback for the "Hide these" button. All state is read from vm,
 * except the draft message text and the strobe rate, which are held with remember and so reset
 * when the screen leaves composition.
 */
@Composable
fun HiddenScreen(vm: DisplayViewModel, onHide: () -> Unit) {
    val lanOk by vm.lanReachable.collectAsState()
    val bleOk by vm.ble.connected.collectAsState()
    var text by remember { mutableStateOf("") }
    val hiddenMessages by vm.hiddenMessages.collectAsState()
    val hiddenThumbs by vm.hiddenThumbs.collectAsState()
    // Three-way value: true shows the lists, false means the panel said it lacks support, and null
    // means no answer yet.
    val hiddenSupported by vm.hiddenSupported.collectAsState()
    val context = LocalContext.current

    val hiddenImages by vm.hiddenImages.collectAsState()

    // Fetch on entry, independent of reachability.
    LaunchedEffect(Unit) { vm.syncHidden() }
    // And again whenever Wi-Fi comes up.
    LaunchedEffect(lanOk) { if (lanOk) vm.syncHidden() }

    // The picker callback is not a coroutine, so decoding and uploading run in this scope, which
    // is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val imageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Any exception from decoding becomes null, so a failed decode uploads nothing and
            // shows no error.
            val bmp = runCatching { decodePhoto(context, uri) }.getOrNull()
            if (bmp != null) vm.uploadHiddenImage(bmp)
        }
    }

    // Either link is enough to play, send, show or blank; the image picker further down checks
    // lanOk alone.
    val canSend = lanOk || bleOk
    var strobeHz by remember { mutableIntStateOf(10) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Text("Hidden", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(4.dp))
        Text("Five taps on the preview brings this back.", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))

        Button(onClick = onHide, modifier = Modifier.fillMaxWidth()) { Text("Hide these") }
        Spacer(Modifier.height(4.dp))
        Text(
            "Blanks the panel on the way out, so nothing is left running behind a page you can no longer see.",
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(20.dp))
        Text("Panel brightness", style = MaterialTheme.typography.titleSmall)
        BrightnessSlider(vm)

        Spacer(Modifier.height(28.dp))
        Text("Strobe", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "Full white, a short pulse against a long dark. $strobeHz a second.",
            style = MaterialTheme.typography.bodySmall,
        )
        // With range 1 to 40 and 38 steps the slider snaps to 40 positions one apart, so toInt
        // gives whole rates 1, 2, up to 40; letting go of the slider sends the new rate straight
        // away.
        Slider(
            value = strobeHz.toFloat(),
            onValueChange = { strobeHz = it.toInt() },
            // 0 stops the strobe, so the slider starts at 1.
            valueRange = 1f..40f,
            steps = 38,
            onValueChangeFinished = { vm.playAnim(ANIM_STROBE, strobeHz) },
        )
        Row {
            Button(
                onClick = { vm.playAnim(ANIM_STROBE, strobeHz) },
                enabled = canSend, modifier = Modifier.weight(1f),
            ) { Text("Start at $strobeHz Hz") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(
                onClick = { vm.playAnim(ANIM_STROBE, 0) },
                enabled = canSend, modifier = Modifier.weight(1f),
            ) { Text("Stop") }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "Drift wanders between about five and twenty a second, and the pulse length wanders with it on a different cycle - so there is no pattern to settle into.",
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(28.dp))
        Text("Police", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "Drawn as eight separate heads with dark between them. Two solid halves read as a disco; the gaps are what make it a light bar.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // Each pair is destructured into label and description, and i becomes the style number
        // passed to playAnim.
        POLICE_STYLES.forEachIndexed { i, (name, desc) ->
            OutlinedButton(
                onClick = { vm.playAnim(ANIM_POLICE, i) },
                enabled = canSend, modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(name, style = MaterialTheme.typography.labelLarge)
                    Text(desc, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Spacer(Modifier.height(28.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))

        Text("Hidden messages", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "Only ever shown here and on the control panel's hidden page. Sent at full brightness.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))

        // The hidden lists are only shown once the panel has said it supports them.
        if (hiddenSupported != true) {
            // When false, the firmware text wins even without Wi-Fi; when null, the text depends
            // on lanOk, showing the Wi-Fi hint while it is down and the waiting text while it is
            // up.
            Text(
                when {
                    // The panel answered that its firmware lacks support.
                    hiddenSupported == false -> "The Display needs its 1.12 firmware before it can keep these separately. Until then this section does nothing."
                    !lanOk -> "Needs Wi-Fi to The Display - these lists do not go over Bluetooth. Join its network, or check Setup if the address has changed."
                    else -> "Asking The Display..."
                },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            // No answer yet: offer to ask again.
            if (hiddenSupported == null) {
                // The retry shows for null whether or not Wi-Fi is up.
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { vm.syncHidden() }, modifier = Modifier.fillMaxWidth(),
                ) { Text("Ask The Display") }
            }
            // Blanking still works over Bluetooth alone.
            Spacer(Modifier.height(20.dp))
            OutlinedButton(
                onClick = { vm.blankPanel() }, enabled = canSend, modifier = Modifier.fillMaxWidth(),
            ) { Text("Blank the panel") }
            Spacer(Modifier.height(32.dp))
            // Leaves the Column content lambda here, so the message field and both lists below are
            // not composed until hiddenSupported is true.
            return@Column
        }

        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Message") },
            supportingText = { Text("A-Z, 0-9 and simple punctuation only.") },
        )
        Spacer(Modifier.height(8.dp))
        // Uppercases, drops every character outside A-Z, 0-9, space and : . , ! ? ' | -, then
        // trims; "Café, ok!" becomes "CAF, OK!". The field is cleared after each add.
        Button(onClick = {
            val clean = text.uppercase().replace(Regex("[^A-Z0-9 :.,!?'|-]"), "").trim()
            vm.addHiddenMessage(clean)
            text = ""
        }, enabled = text.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Add") }

        Spacer(Modifier.height(12.dp))
        // Each stored message gets a send button and a delete; a '|' is shown as a space on the
        // label only, and sendHiddenMessage receives the stored text unchanged.
        hiddenMessages.forEach { m ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = { vm.sendHiddenMessage(m) }, enabled = canSend, modifier = Modifier.weight(1f)) {
                    Text(m.replace('|', ' '))
                }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { vm.deleteHiddenMessage(m) }) { Text("Delete") }
            }
        }
        if (hiddenMessages.isEmpty()) {
            Text("None yet.", style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(28.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))

        Text("Hidden pictures", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "Written to the card under a name that keeps them out of the Images tab. Needs Wi-Fi to the panel.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // Opens the system photo picker restricted to images; enabled only while Wi-Fi to the
        // panel is up, since pictures are not sent over Bluetooth.
        Button(
            onClick = { imageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            enabled = lanOk, modifier = Modifier.fillMaxWidth(),
        ) { Text("Add an image") }

        Spacer(Modifier.height(12.dp))
        // Rows follow hiddenImages in order; each name is the file name passed to the thumbnail
        // load, the show button and the delete button.
        hiddenImages.forEach { name ->
            // Ask for each thumbnail as its row appears, keyed on the name and Wi-Fi state.
            LaunchedEffect(name, lanOk) { if (lanOk) vm.loadHiddenThumb(name) }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The thumbnail box takes the panel's aspect ratio, and stays plain black until its
                // thumbnail has loaded.
                SdThumbnail(name, hiddenThumbs, description = null)
                Spacer(Modifier.width(10.dp))
                OutlinedButton(onClick = { vm.showHiddenImage(name) }, enabled = canSend, modifier = Modifier.weight(1f)) {
                    // Only the label strips one leading underscore and a .bmp suffix, so
                    // "_sunset.bmp" shows as "sunset"; the buttons pass the full name.
                    Text(name.removePrefix("_").removeSuffix(".bmp"))
                }
                Spacer(Modifier.width(8.dp))
                // Deletes here and in the message list are not gated on either link being up.
                TextButton(onClick = { vm.deleteHiddenImage(name) }) { Text("Delete") }
            }
        }
        if (hiddenImages.isEmpty()) Text("None yet.", style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(20.dp))
        // The same blank action as in the early-exit branch, so blanking is offered whether or not
        // the lists are supported.
        OutlinedButton(
            onClick = { vm.blankPanel() }, enabled = canSend, modifier = Modifier.fillMaxWidth(),
        ) { Text("Blank the panel") }
        Spacer(Modifier.height(32.dp))
    }
}
