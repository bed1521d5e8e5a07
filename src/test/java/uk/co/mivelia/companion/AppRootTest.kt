package uk.co.mivelia.companion

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.PanelStub

class AppRootTest : PanelAppTest() {

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun opensOnTheConnectScreenAndEntersTheTabsOverWifi() {
        launch(onWifi = false)
        scenario.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.action)
            assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        }
        compose.onNodeWithText("Looking for a panel over Bluetooth").assertIsDisplayed()
        tap("Enter details by hand")
        field("Address and port").performTextReplacement("127.0.0.999")
        field("Token").performTextReplacement(token)
        tap("Connect over wifi")
        compose.onNodeWithText("Not a valid address and token. Nothing saved.").assertIsDisplayed()
        assertEquals(null, vm.repo.lanHost)
        field("Address and port").performTextReplacement(panel.address)
        tap("Connect over wifi")
        until { shown("Messages") }
        val screens = mapOf("Messages" to "Message to send", "Draw" to "Send to board",
            "Images" to "Union Jack", "Setup" to "Which way up", "Clock" to "On the panel")
        for ((t, text) in screens) {
            tab(t)
            until { shown(text) }
        }
    }

    @Test
    fun reconnectOverWifiReachesTheLastSeenPanel() {
        panel.stop()
        launch()   // the address is saved, the panel is not answering
        compose.onNodeWithText("Last seen at 127.0.0.2").assertExists()
        val back = PanelStub(panel.address, token).start()
        try {
            tap("Reconnect over wifi")
            until { shown("Messages") }
        } finally {
            back.stop()
        }
    }

    @Test
    fun theChipNamesTheLinksAndTheSheetSwitchesToBluetoothOnly() {
        launch()
        compose.onNodeWithText("wifi").assertIsDisplayed()
        vm.connect("AA:BB:CC:DD:EE:01")
        linkBle()
        advance(2_000)   // the hint commands go over Wi-Fi
        sent("bold")
        tap("wifi + bt")
        compose.onNodeWithText("Last command went over: Wi-Fi").assertExists()
        tap("Use Bluetooth only")
        compose.onNodeWithText("Wi-Fi is available but not being used.").assertExists()
        vm.send("clock 2")
        until { bleLines().contains("clock 2") }
        assertFalse(panel.commands.contains("clock 2"))
        until { shown("Last command went over: Bluetooth") }
        tap("Disconnect")
        until { !vm.ble.connected.value && shown("wifi") }
    }

    @Test
    fun fiveTapsOnThePictureAddTheHiddenTabAndHideTheseRemovesIt() {
        launch()
        tab("Messages")
        field("Message to send").performTextReplacement("HI")
        tap("Show on display")
        until { shown("Hidden").not() && vm.predicted.value != null }
        repeat(5) { compose.onNodeWithContentDescription("panel preview").performClick() }
        until { shown("Hidden") }
        tab("Hidden")
        tap("Hide these")
        until { !shown("Hidden") }
        assertFalse(vm.repo.hiddenUnlocked)
        sent("clear")
    }

    @Test
    fun thePictureMirrorsThePanelAndTheSliderSetsBrightness() {
        panel.frame = ByteArray(64 * 32 * 2) { if (it % 2 == 0) 0xF8.toByte() else 0 }   // all red
        launch()
        until { vm.mirror.value != null }
        assertEquals(0xFFFF0000.toInt(), vm.mirror.value!!.getPixel(10, 10))
        until { shown("live from the panel") }
        compose.onNode(hasText("40%")).assertExists()
        compose.onAllNodes(androidx.compose.ui.test.hasProgressBarRangeInfo(
            androidx.compose.ui.semantics.ProgressBarRangeInfo(40f, 1f..100f)))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(57f) }
        sent("bright 57")
        assertTrue(panel.brightness == 57)
    }
}
