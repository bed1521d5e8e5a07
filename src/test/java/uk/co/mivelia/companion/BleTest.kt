package uk.co.mivelia.companion

import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import androidx.compose.ui.test.onNodeWithText
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BleTest : PanelAppTest() {

    // An advertisement with the panel's service, its name and, as service data, its Wi-Fi address.
    private fun advertise(address: String, name: String, ip: ByteArray) {
        val uuid = ByteBuffer.allocate(16).putLong(BleClient.SERVICE.mostSignificantBits)
            .putLong(BleClient.SERVICE.leastSignificantBits).array().reversedArray()
        val bytes = byteArrayOf(17, 0x07) + uuid + byteArrayOf((name.length + 1).toByte(), 0x09) +
            name.toByteArray() + byteArrayOf(21, 0x21) + uuid + ip
        val result = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), -50, 0L)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
    }

    @Test
    fun aPanelFoundByTheScanIsListedAndTappingItConnectsAndOpensTheTabs() {
        advertise("AA:BB:CC:DD:EE:01", "Hall panel", byteArrayOf(127, 0, 0, 2))
        launch(onWifi = false)
        tap("Hall panel")
        linkBle("AA:BB:CC:DD:EE:01")
        until { compose.onAllNodes(androidx.compose.ui.test.hasText("Messages")).fetchSemanticsNodes().isNotEmpty() }
        // The link coming up sends the hint commands; the info reply brings the Wi-Fi address.
        advance(2_000)
        until { bleLines().toSet() == setOf("info", "wifi", "time", "bold") }
        answerBle()
        until { vm.lanReachable.value }
        assertEquals(panel.address, vm.repo.lanHost)
    }

    @Test
    fun withBluetoothOffTheLinkStaysIdle() {
        shadowOf(adapter).setState(android.bluetooth.BluetoothAdapter.STATE_OFF)
        launch(onWifi = false)
        vm.connect("AA:BB:CC:DD:EE:01")
        assertEquals(false, vm.ble.send("info"))
        assertEquals(emptyList<BleClient.Panel>(), vm.ble.scanResults.value)
        compose.onNodeWithText("Looking for a panel over Bluetooth").assertExists()
    }

    @Test
    fun aCommandGoesOutAsOneLineInWritesNoLongerThanMaxPayload() {
        launch(onWifi = false)
        vm.connect("AA:BB:CC:DD:EE:01")
        linkBle()
        val line = "text " + "HELLO ".repeat(60)
        assertTrue(vm.ble.send(line))
        assertTrue(RecordingGatt.writes.size > 1)
        assertTrue(RecordingGatt.writes.all { it.size <= vm.ble.maxPayload })
        assertEquals(listOf(line), bleLines())
        assertEquals(0, vm.ble.pending())
    }

    @Test
    fun aReplySplitAcrossTwoNotificationsArrivesAsOneLine() {
        launch(onWifi = false)
        vm.connect("AA:BB:CC:DD:EE:01")
        linkBle()
        notify("bri 7")
        notify("3%\nbold on\n")
        until { vm.log.value.containsAll(listOf("bri 73%", "bold on")) }
        assertEquals(73, vm.brightness.value)
        assertTrue(vm.bold.value)
    }

    @Test
    fun pickingAnotherPanelInTheConnectionSheetConnectsToIt() {
        launch()
        advertise("AA:BB:CC:DD:EE:02", "Shed panel", byteArrayOf(10, 1, 2, 3))
        tap("wifi")
        tap("Look for others")
        compose.onNodeWithText("10.1.2.3").assertExists()
        tap("Show its address")
        linkBle("AA:BB:CC:DD:EE:02")
        assertTrue(vm.ble.connected.value)
    }
}
