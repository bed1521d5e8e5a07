/*
 * Shows a Wi-Fi settings screen in Compose that reads status, reachability, Bluetooth, scan
 * results and a scanning flag from the view model's flows, and keeps the chosen mode, network name
 * and password as local remembered state. The mode segment decides what appears: the scan list
 * only in mode 0, and the name and password fields in modes 0 and 1. Choosing a scanned network
 * copies its name into the name field. Apply sends the current fields to one of three view-model
 * calls based on mode, and a separate button sends "save" as its own step.
 */
package uk.co.mivelia.companion.ui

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
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import uk.co.mivelia.companion.DisplayViewModel

/**
 * Wi-Fi settings: scan and pick a network (or type its name), then apply one
 * of the three radio modes:
 *
 *  - STA: joins the network and keeps the panel's own network as well.
 *  - AP:  the panel's own network.
 *  - OFF: radio off, Bluetooth only.
 *
 * When [embedded] is set, the screen drops its own scrolling and padding so it
 * can sit inside another screen.
 */
@Composable
fun WifiScreen(vm: DisplayViewModel, embedded: Boolean = false) {
    // Each collectAsState subscribes to a view-model flow and recomposes this screen whenever it
    // emits.
    val summary by vm.wifiSummary.collectAsState()
    val lan by vm.lanReachable.collectAsState()
    val ble by vm.ble.connected.collectAsState()
    val networks by vm.networks.collectAsState()
    val scanning by vm.scanning.collectAsState()
    // The index matches both the segment order and the when branches below. remember keeps mode,
    // ssid and password across recompositions only while this composable stays in composition.
    var mode by remember { mutableStateOf(0) }        // 0 STA, 1 AP, 2 OFF
    var ssid by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    // When embedded, only the width is filled, so the host does the scrolling. Otherwise padding
    // comes after verticalScroll, so the 16dp padding sits inside the scrolled content and scrolls
    // with it.
    val base = if (embedded) Modifier.fillMaxWidth()
    else Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)

    Column(base, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text("Now", style = MaterialTheme.typography.titleMedium)
                // A blank summary, such as the initial empty one, shows the placeholder until the
                // panel reports something.
                Text(summary.ifBlank { "asking the panel..." })
                Spacer(Modifier.height(6.dp))
                // The two flags combine independently. For example, ble true and lan false gives
                // "Bluetooth connected · not reachable over Wi-Fi", and lanHost is only read in
                // the reachable branch.
                Text(
                    (if (ble) "Bluetooth connected" else "Bluetooth not connected") + " · " +
                        (if (lan) "reachable over Wi-Fi at ${vm.repo.lanHost}" else "not reachable over Wi-Fi"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // itemShape takes the position and the total of 3 so the outer buttons get rounded
            // ends. Adding a mode means changing the count in all three calls and the mode indexes
            // in the when blocks.
            SegmentedButton(selected = mode == 0, onClick = { mode = 0 }, shape = SegmentedButtonDefaults.itemShape(0, 3)) { Text("Join network") }
            SegmentedButton(selected = mode == 1, onClick = { mode = 1 }, shape = SegmentedButtonDefaults.itemShape(1, 3)) { Text("Own network") }
            SegmentedButton(selected = mode == 2, onClick = { mode = 2 }, shape = SegmentedButtonDefaults.itemShape(2, 3)) { Text("Off") }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            when (mode) {
                0 -> "The panel joins your network and keeps its own as well, so the control panel can still find it in the car."
                1 -> "The panel makes its own network. Join it from your phone - this is the one for the car."
                else -> "Radio off. Bluetooth only."
            },
            style = MaterialTheme.typography.bodySmall,
        )

        // The scan, only for "join". Hotspots and OFF do not need to see the air.
        if (mode == 0) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while scanning, so no second scan can be requested until the scanning
                // flow goes false again.
                Button(onClick = { vm.scanNetworks() }, enabled = !scanning) {
                    Text(if (scanning) "Scanning..." else "Scan for networks")
                }
                if (scanning) {
                    Spacer(Modifier.width(12.dp))
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                }
            }
            // An empty list, before any scan or with no results, shows nothing at all.
            if (networks.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Each entry shows signal and openness. For example, rssi -62 with open true reads
                // "-62 dBm - open".
                networks.forEach { net ->
                    ListItem(
                        headlineContent = { Text(net.ssid) },
                        supportingContent = { Text("${net.rssi} dBm" + if (net.open) " - open" else "") },
                        trailingContent = {
                            TextButton(onClick = { ssid = net.ssid }) {
                                // Choosing overwrites only the name field and leaves any typed
                                // password untouched.
                                Text("Choose")
                            }
                        },
                    )
                    // A divider follows every item, including the last.
                    HorizontalDivider()
                }
            }
        }

        // Mode 2 hides the fields, but ssid and password stay in state, so switching back shows
        // them again.
        if (mode != 2) {
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = ssid, onValueChange = { ssid = it },
                label = { Text(if (mode == 1) "Network name (SSID)" else "Network name") },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            // Because this is remembered inside the if block, it is forgotten whenever mode 2
            // removes the fields, so the password is masked again on return.
            var show by remember { mutableStateOf(false) }
            // The transformation only changes how the password is shown; Apply receives the raw
            // text.
            OutlinedTextField(
                value = password, onValueChange = { password = it },
                label = { Text("Password") }, singleLine = true,
                visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { show = !show }) { Icon(if (show) Icons.Default.VisibilityOff else Icons.Default.Visibility, null) }
                },
                supportingText = {
                    if (mode == 1) Text("At least 8 characters - the firmware refuses anything shorter.")
                    else Text("Avoid characters like * $ ! \" from iOS keyboards - 2.4 GHz is tested, other bands probably work.")
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(20.dp))
        // Mode 2 is always enabled, and the other modes need a non-blank name. The password is
        // passed on as typed, with no length check in this screen.
        Button(
            onClick = {
                when (mode) {
                    // The same fields go to either call, so a name chosen while joining carries
                    // over if the user switches to own network.
                    0 -> vm.wifiSta(ssid, password)
                    1 -> vm.wifiAp(ssid, password)
                    else -> vm.wifiOff()
                }
                // Re-find the panel rather than leaving the status card stale.
                if (mode != 2) vm.refreshInfo()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = mode == 2 || ssid.isNotBlank(),
        ) { Text("Apply") }

        Spacer(Modifier.height(12.dp))
        // Sends the literal command "save" through vm.send without reading mode, ssid or password,
        // so it is independent of Apply.
        OutlinedButton(onClick = { vm.send("save") }, modifier = Modifier.fillMaxWidth()) {
            Text("Use these settings from now on")
        }

        Spacer(Modifier.height(24.dp))
        // Static reassurance text that is the same in every mode.
        Text(
            "If a password is wrong, the panel is still on Bluetooth. Come back here and fix it - there is no way to lock yourself out.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Extra space so that, in the scrolling layout, the last text can scroll clear of the
        // bottom edge.
        Spacer(Modifier.height(32.dp))
    }
}
