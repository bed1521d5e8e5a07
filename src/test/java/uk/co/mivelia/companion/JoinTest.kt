/*
 * Runs jobs that cross from the view model to the links: a still sent over Bluetooth, the streamed
 * clock and the reachability probe losing the panel, the time set on request, and card and network
 * listings answered over Bluetooth. The Bluetooth tests connect through overBluetooth, read what
 * the app wrote with bleLines, and feed the panel's replies back with answerBle. A reply therefore
 * arrives only after its line has been written.
 */
package uk.co.mivelia.companion

import android.graphics.Bitmap
import android.graphics.Color
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The jobs that run through the parts the first commit left unjoined. */
class JoinTest : PanelAppTest() {

    private fun overBluetooth() {
        launch(onWifi = false)
        // This address matches the default that linkBle looks up; with any other, linkBle would
        // wait for a GATT that never appears.
        vm.connect("AA:BB:CC:DD:EE:01")
        linkBle()
        advance(2_000)   // the hint commands go out; unanswered, so Wi-Fi stays unknown
    }

    @Test
    fun aStillOverBluetoothGoesOutAsFrameLines() {
        overBluetooth()
        val bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        vm.sendStill(bmp)
        until { bleLines().contains("fend") }
        // The frame runs from the fbeg line to the last line, which must be fend; each line
        // between carries a base64 chunk after the fdat prefix.
        val frame = bleLines().dropWhile { it != "fbeg" }
        assertEquals("fend", frame.last())
        val data = frame.drop(1).dropLast(1).map { Base64.getDecoder().decode(it.removePrefix("fdat ")) }
        // Joined in order, the chunks must equal the whole RGB565 encoding, so no chunk may be
        // lost, repeated or reordered.
        assertArrayEquals(Frames.toRgb565(bmp), data.fold(ByteArray(0)) { a, b -> a + b })
        assertEquals(null, vm.busy.value)
    }

    @Test
    fun theStreamedClockStopsItselfAfterThreeFailedSends() {
        launch()
        tap("Phone stream")
        tap("Start the clock")
        until { panel.frame != null && vm.streaming.value }
        // With the panel stopped, every frame send fails; the clock gets up to 20 s to count three
        // failures and stop streaming.
        panel.stop()
        until(20_000) { !vm.streaming.value }
        assertTrue(vm.log.value.contains("! lost the panel - frames need Wi-Fi"))
    }

    @Test
    fun theReachabilityProbeNoticesThePanelGoingAway() {
        launch()
        panel.stop()
        // Gives the app's timers 30 s of looper time with the panel gone, so the probe has time to
        // run and fail.
        advance(30_000)
        until { !vm.lanReachable.value }
        until { shown("Looking for a panel over Bluetooth") }
    }

    @Test
    fun timeNotSetOverBluetoothSetsThePanelsTime() {
        overBluetooth()
        notify("time not set\n")
        until { bleLines().any { it.startsWith("time 1") } }
        val secs = bleLines().last { it.startsWith("time 1") }.removePrefix("time ").toLong()
        // The app sends its own clock in seconds; a gap of under 60 s from the test's clock leaves
        // room for the waits.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - secs) < 60)
    }

    @Test
    fun theCardIsListedOverBluetooth() {
        panel.store("sunset.bmp", ByteArray(4096), 1_700_000_000L)
        overBluetooth()
        tab("Images")
        tap("Read card")
        until { bleLines().contains("sd list") }
        answerBle()
        until { shown("sunset.bmp") }
        // The size and time stored on the panel come back unchanged in the parsed entry.
        assertEquals(listOf(SdEntry("sunset.bmp", 4096, 1_700_000_000L)), vm.sdEntries.value)
    }

    @Test
    fun networksScannedOverBluetoothFillTheList() {
        panel.networks.addAll(listOf("Home:-50:secure", "Cafe Free:-70:open"))
        overBluetooth()
        tab("Setup")
        tap("Scan for networks")
        until { bleLines().contains("wifi scan") }
        answerBle()
        until { shown("Cafe Free") }
        // The panel's "secure" becomes false and "open" becomes true, and the list keeps the
        // panel's order.
        assertEquals(listOf(DisplayViewModel.Net("Home", -50, false), DisplayViewModel.Net("Cafe Free", -70, true)),
            vm.networks.value)
        assertEquals(false, vm.scanning.value)
    }
}
