package uk.co.mivelia.companion

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.viewmodel.compose.viewModel
import uk.co.mivelia.companion.ui.ClockScreen
import uk.co.mivelia.companion.ui.ConnectScreen
import uk.co.mivelia.companion.ui.DrawScreen
import uk.co.mivelia.companion.ui.HiddenScreen
import uk.co.mivelia.companion.ui.ImagesScreen
import uk.co.mivelia.companion.ui.MessagesScreen
import uk.co.mivelia.companion.ui.SetupScreen
import uk.co.mivelia.companion.ui.TransportSheet

/** The connect screen while neither link is up, else the tabs under a top bar. */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun AppRoot() {
    val vm: DisplayViewModel = viewModel()
    val lanOk = vm.lanReachable.collectAsState()
    val connected = vm.ble.connected.collectAsState()
    val hidden = vm.hidden.collectAsState()
    val tab = remember { mutableStateOf(Tab.Clock) }
    val showTransport = remember { mutableStateOf(false) }

    if (!lanOk.value && !connected.value) {
        ConnectScreen(vm)
        return
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("The Display") },
                actions = { with(RootTopBarActions(lanOk, connected, showTransport)) { invoke() } },
            )
        },
        bottomBar = { NavigationBar { with(RootNavigationBar(tab, hidden)) { invoke() } } },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab.value) {
                Tab.Clock -> ClockScreen(vm)
                Tab.Messages -> MessagesScreen(vm)
                Tab.Draw -> DrawScreen(vm)
                Tab.Images -> ImagesScreen(vm)
                Tab.Setup -> SetupScreen(vm)
                Tab.Hidden -> HiddenScreen(vm, onHide = { vm.hidePage(); tab.value = Tab.Clock })
            }
        }
    }
    if (showTransport.value) {
        TransportSheet(vm, onDismiss = { showTransport.value = false }, onDisconnect = { vm.disconnect() })
    }
}

private fun icon(image: ImageVector): @Composable () -> Unit = { Icon(image, contentDescription = null) }
private fun label(text: String): @Composable () -> Unit = { Text(text) }

internal val clockIcon = icon(Icons.Filled.Schedule)
internal val clockLabel = label("Clock")
internal val messagesIcon = icon(Icons.Filled.Email)
internal val messagesLabel = label("Messages")
internal val drawIcon = icon(Icons.Filled.Brush)
internal val drawLabel = label("Draw")
internal val imagesIcon = icon(Icons.Filled.Image)
internal val imagesLabel = label("Images")
internal val setupIcon = icon(Icons.Filled.Settings)
internal val setupLabel = label("Setup")
internal val hiddenIcon = icon(Icons.Filled.Lock)
internal val hiddenLabel = label("Hidden")

/** The top bar chip's text: the links in use. */
@Composable
internal fun TransportChipLabel(caption: String) {
    Text(caption)
}
