/*
 * Runs the screen where a message is typed or dictated, then shown on the panel, scrolled across
 * it, or saved to a list kept by DisplayViewModel. The text field's state is the hub: typing
 * writes it directly, and dictation fills it through the launcher callback. Each action button
 * reads it and hands it to the view model, or to its send method as a text command. The saved
 * list, the sync flag and the bold setting are collected from view model flows, so the screen
 * redraws whenever those change.
 */
package uk.co.mivelia.companion.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import uk.co.mivelia.companion.DisplayViewModel

@Composable
fun MessagesScreen(vm: DisplayViewModel) {
    val messages by vm.messages.collectAsState()
    val messagesSynced by vm.messagesSynced.collectAsState()

    // Keyed on Unit, so syncMessages runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.syncMessages() }

    var recognizedText by remember { mutableStateOf("") }
    // Kept only in this screen, so it resets to orange when the screen is left. The panel is sent
    // a colour only when one is picked, not this starting value.
    var colour by remember { mutableIntStateOf(0xFFFFA500.toInt()) } // orange to start
    val bold by vm.bold.collectAsState()

    // The launcher has to be created during composition, so it is made here and passed to dictate.
    // Cancelled or failed recognitions are ignored and leave the field untouched.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // The first entry in the results list is the one used. It is upper-cased with
            // Locale.ROOT so the device language cannot change how letters are cased. Every
            // character outside the kept set is then stripped, so "it's café time" becomes "IT'S
            // CAF TIME". Typed text does not pass through this filter.
            val text = res.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            // Keep only the characters the panel can draw.
            if (text != null) recognizedText =
                Regex("[^A-Z0-9 :.,!?'|-]").replace(text.uppercase(Locale.ROOT), "").trim()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
    ) {
        PanelMirror(vm)
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = recognizedText,
            onValueChange = { recognizedText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Message to send") },
            trailingIcon = { TextButton(onClick = { dictate(launcher) }) { Text("Dictate") } },
            supportingText = {
                Text("Use | to break it over two lines.")
            },
        )
        Spacer(Modifier.height(8.dp))

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Each of the three text actions does nothing on a blank field. Show leaves the text
            // in place so it can be edited and shown again.
            Button(
                onClick = { if (recognizedText.isNotBlank()) vm.showMessage(recognizedText) },
            ) { Text("Show on display") }
            Spacer(Modifier.width(8.dp))
            // Save empties the field only after handing the text over, so an accidental second tap
            // finds a blank field and does nothing.
            OutlinedButton(
                onClick = {
                    if (recognizedText.isNotBlank()) { vm.saveMessage(recognizedText); recognizedText = "" }
                },
            ) { Text("Save") }
            Spacer(Modifier.width(8.dp))
            // The text is sent as a raw command with the word scroll in front of it.
            OutlinedButton(
                onClick = { if (recognizedText.isNotBlank()) vm.send("scroll $recognizedText") },
            ) { Text("Scroll it across") }
            Spacer(Modifier.width(8.dp))
            // Sends clear whatever the field holds.
            TextButton(onClick = { vm.send("clear") }) { Text("Blank the panel") }
        }
        Spacer(Modifier.height(16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Bold", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.width(12.dp))
            // The switch reflects vm.bold, so it only flips once setBold has changed that state.
            Switch(checked = bold, onCheckedChange = { vm.setBold(it) })
            Spacer(Modifier.width(12.dp))
            Text(
                if (bold) "thicker, ~9 characters a line" else "normal, ~10 characters a line",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(20.dp))
        Text("Text colour", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        // The picked colour is a packed ARGB int. Shifting and masking pull out the red, green and
        // blue bytes, and alpha is dropped. For example, 0xFFFFA500 is sent as "rgb 255 165 0".
        ColourPicker(
            colour = colour,
            onPick = { c -> colour = c
                vm.send("rgb ${(c shr 16) and 0xFF} ${(c shr 8) and 0xFF} ${c and 0xFF}") },
        )
        Spacer(Modifier.height(20.dp))

        // The heading shows whether the saved list has reached the display, as reported by
        // vm.messagesSynced.
        Text(
            if (messagesSynced) "Saved on the display" else "Saved here - the display has not taken it yet",
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(8.dp))

        // The index from the list drives reordering: moveMessage gets the current position and the
        // neighbour's position. The up arrow is disabled on the first row and the down arrow on
        // the last, so a move never targets a position outside the list.
        messages.forEachIndexed { index, message ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    IconButton(
                        onClick = { vm.moveMessage(index, index - 1) },
                        enabled = index > 0,
                        modifier = Modifier.size(32.dp),
                    ) { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Move up") }
                    IconButton(
                        onClick = { vm.moveMessage(index, index + 1) },
                        enabled = index < messages.size - 1,
                        modifier = Modifier.size(32.dp),
                    ) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Move down") }
                }
                Spacer(Modifier.width(10.dp))
                // A saved message carries the | that separates its two lines.
                Text(message.replace("|", " / "), modifier = Modifier.weight(1f))
                // Shows the saved text exactly as stored, including its line break marker.
                Button(onClick = { vm.showMessage(message) }) { Text("Show") }
                // Deletion passes the message text, not its index.
                TextButton(onClick = { vm.deleteMessage(message) }) { Text("Delete") }
            }
            HorizontalDivider()
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "Messages are drawn by the panel itself, so they stay up after you put the phone down. The arrows reorder the list - put the ones you use most at the top.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * The recognised text comes back through the launcher's callback in MessagesScreen, not from this
 * function. A phone with no speech recogniser leaves the field as it is.
 */
private fun dictate(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    // The free-form language model suits open dictation rather than short search phrases. The
    // prompt is shown by the recogniser while it listens.
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_PROMPT, "Say the message")
    }
    // Launching throws when no activity can handle speech recognition. That case is caught and
    // nothing else happens.
    try { launcher.launch(intent) } catch (_: ActivityNotFoundException) { }
}
