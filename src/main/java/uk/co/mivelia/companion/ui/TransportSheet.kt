/*
 * Shows a bottom sheet for the display's links: which link carried the last command, whether Wi-Fi
 * and Bluetooth are up, and which one to prefer. It also lists other panels found by a Bluetooth
 * scan, and has a disconnect button. Each value comes from a view-model StateFlow collected as
 * Compose state, so any change redraws the sheet. The user's choices go back as writes to
 * vm.preferLan or as calls to checkLan, startScan, stopScan and pick. Closing and disconnecting
 * are left to the two callbacks the caller passes in.
 */
package uk.co.mivelia.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.mivelia.companion.BleClient
import uk.co.mivelia.companion.DisplayRepository
import uk.co.mivelia.companion.DisplayViewModel

/**
 * Connection panel: shows the state of the Wi-Fi and Bluetooth links, lets the
 * user choose which one to prefer, and can look for other panels nearby.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun TransportSheet(vm: DisplayViewModel, onDismiss: () -> Unit, onDisconnect: () -> Unit) {
    // Each collectAsState subscribes for as long as the sheet is composed, and any new value
    // recomposes only the parts that read it.
    val connected by vm.ble.connected.collectAsState()
    val lanOk by vm.lanReachable.collectAsState()
    val preferLan by vm.preferLan.collectAsState()
    val transport by vm.lastTransport.collectAsState()
    val wifi by vm.wifiSummary.collectAsState()
    val found by vm.ble.scanResults.collectAsState()
    // Only this sheet knows about the scan. The flag lives while the sheet is shown and starts
    // false each time it opens. It goes back to false only when a panel is picked below.
    var scanning by remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 32.dp)
        ) {
            Text("Connection", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))

            // ---- What it used last ----
            val usedLabel = when (transport) {
                // Any transport value other than LAN or BLE falls to the else branch and is shown
                // as no link.
                DisplayRepository.Transport.LAN -> "Wi-Fi"
                DisplayRepository.Transport.BLE -> "Bluetooth"
                else -> "nothing - no link"
            }
            Text("Last command went over: $usedLabel", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))

            // The Wi-Fi row depends only on lanOk. The icon has no content description, so the
            // supporting text alone carries the state for screen readers.
            ListItem(
                headlineContent = { Text("Wi-Fi") },
                supportingContent = {
                    Text(
                        if (lanOk) "Connected to the display's own Wi-Fi - fastest way, and sends pictures."
                        else "Not on the display's Wi-Fi."
                    )
                },
                trailingContent = {
                    Icon(
                        if (lanOk) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
                        contentDescription = null,
                        tint = if (lanOk) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                    )
                }
            )
            // Mirrors the Wi-Fi row, but reads the Bluetooth connected flag from vm.ble.
            ListItem(
                headlineContent = { Text("Bluetooth") },
                supportingContent = {
                    Text(
                        if (connected) "Linked - always used if Wi-Fi isn't."
                        else "Not linked right now."
                    )
                },
                trailingContent = {
                    Icon(
                        if (connected) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
                        contentDescription = null,
                        tint = if (connected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                    )
                }
            )

            Spacer(Modifier.height(16.dp))
            Text("Which to use", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                "Wi-Fi is much faster and is needed to send new pictures. Bluetooth always works and is enough for messages, the clock, brightness and anything already on the card.",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top) {
                // Choosing Wi-Fi sets the flag and then calls checkLan, so reachability is checked
                // again at the moment the user opts in. Choosing Bluetooth only clears the flag.
                // The chips use preferLan and its negation, so exactly one is ever selected.
                FilterChip(
                    selected = preferLan,
                    onClick = { vm.preferLan.value = true; vm.checkLan() },
                    label = { Text("Prefer Wi-Fi") },
                    modifier = Modifier.padding(end = 8.dp)
                )
                FilterChip(
                    selected = !preferLan,
                    onClick = { vm.preferLan.value = false },
                    label = { Text("Use Bluetooth only") }
                )
            }
            // The hint appears only when the user prefers Bluetooth while Wi-Fi is reachable. For
            // example, preferLan=false with lanOk=true shows it, but preferLan=true hides it
            // whatever lanOk is.
            if (!preferLan && lanOk) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Wi-Fi is available but not being used.",
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // A blank summary, whether empty or only whitespace, hides both the text and its
            // spacer.
            if (wifi.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(wifi, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }

            // ---- Other panels ----
            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Other panels", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.weight(1f))
                // The flag is set before startScan, so the label changes at once. A second tap
                // calls startScan again, and the label stays "Looking..." until a panel is picked.
                TextButton(onClick = { scanning = true; vm.startScan() }) {
                    Text(if (scanning) "Looking..." else "Look for others")
                }
            }
            // The bar shows only while scanning with no results. The first result replaces it with
            // the list.
            if (found.isEmpty() && scanning) {
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // There is one row per scan result, and a panel with no ip shows the fallback text.
            // Picking stops the scan and clears the flag before vm.pick, then closes the sheet.
            found.forEach { d ->
                ListItem(
                    headlineContent = { Text(d.name) },
                    supportingContent = { Text(d.ip ?: "no Wi-Fi address") },
                    trailingContent = {
                        TextButton(onClick = {
                            vm.stopScan()
                            scanning = false
                            vm.pick(d)
                            onDismiss()
                        }) { Text("Show its address") }
                    }
                )
            }

            Spacer(Modifier.height(20.dp))
            // Any scan is stopped before the caller's disconnect runs. The sheet then closes
            // itself, because onDisconnect is not expected to dismiss it.
            OutlinedButton(
                onClick = { vm.stopScan(); onDisconnect(); onDismiss() },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Disconnect") }
        }
    }
}
