/*
 * Draws the screen for reaching a panel. It starts a Bluetooth scan when the screen enters
 * composition and stops it when the screen leaves. Below the update card it can show a Wi-Fi
 * reconnect card for a stored LAN host and a hand-entry form for host and token, which saves
 * through the repository before checking the LAN link. Scan results arrive as collected state, so
 * each new emission redraws the list of tappable panels.
 */
package uk.co.mivelia.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import uk.co.mivelia.companion.DisplayViewModel

@Composable
fun ConnectScreen(vm: DisplayViewModel) {
    // Collecting as state makes the list below recompose every time the scanner's flow emits a new
    // list.
    val scanResults by vm.ble.scanResults.collectAsState()
    val lanHost = vm.repo.lanHost
    // Both effects use Unit as the key, so the scan starts once per entry into composition, and
    // the matching dispose stops it when the screen goes away instead of leaving it running behind
    // other screens.
    LaunchedEffect(Unit) { vm.startScan() }
    DisposableEffect(Unit) { onDispose { vm.stopScan() } }

    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("The Display", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            "Looking for a panel over Bluetooth",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))

        UpdateCard()

        // The Wi-Fi card appears only when an earlier connection left a host in the repository; a
        // null host hides it entirely.
        if (lanHost != null) {
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
                    Text("Try Wi-Fi", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Last seen at $lanHost",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = { vm.checkLan() }) { Text("Reconnect over wifi") }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // Manual entry of the panel's LAN address and token.
        var manual by remember { mutableStateOf(false) }
        // The flag is kept with remember, so the form is closed again whenever the screen is
        // recreated.
        if (manual) {
            // The fields are prefilled from the stored host and token, or left blank when none is
            // stored. Because they are remembered inside the if branch, closing the form discards
            // them, and reopening it reads the repository again.
            var hostText by remember { mutableStateOf(vm.repo.lanHost ?: "") }
            var tokenText by remember { mutableStateOf(vm.repo.lanToken ?: "") }
            // Any edit to either field clears the error, so the message only ever refers to values
            // that were actually submitted.
            var bad by remember { mutableStateOf(false) }
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
                    Text("Enter details by hand", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "For when the panel's address has changed and it is out of Bluetooth range.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        hostText, { hostText = it; bad = false },
                        label = { Text("Address and port") },
                        placeholder = { Text("192.168.1.40:8080") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        tokenText, { tokenText = it; bad = false },
                        label = { Text("Token") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    if (bad) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Not a valid address and token. Nothing saved.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        // adoptLan returns whether it accepted the pair. Only on success does the
                        // form close and the LAN check run against the newly stored values. On
                        // failure the form stays open with its text intact and the error shows.
                        Button(onClick = {
                            if (vm.repo.adoptLan(hostText, tokenText)) {
                                manual = false
                                vm.checkLan()
                            } else {
                                bad = true
                            }
                        }) { Text("Connect over wifi") }
                        Spacer(Modifier.width(8.dp))
                        // Cancel only closes the form; nothing typed is passed to the repository.
                        TextButton(onClick = { manual = false }) { Text("Cancel") }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        } else {
            TextButton(onClick = { manual = true }) { Text("Enter details by hand") }
            Spacer(Modifier.height(8.dp))
        }

        // The spinner shows whenever the list is empty, including while the scan has simply found
        // nothing yet, so there is no separate "none found" state.
        if (scanResults.isEmpty()) {
            CircularProgressIndicator()
            Spacer(Modifier.height(12.dp))
            Text(
                "Make sure the panel is powered. Its Bluetooth is always on.",
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        } else {
            LazyColumn(Modifier.fillMaxWidth()) {
                // Tapping a card connects by the device's hardware address. The title falls back
                // to a fixed name when the scan record is missing or carries no device name.
                items(scanResults) { result ->
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { vm.connect(result.device.address) },
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(result.scanRecord?.deviceName ?: "The Display panel")
                            Text(
                                result.device.address,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}
