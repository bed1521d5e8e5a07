/*
 * Drives the Setup tab: display and startup image buttons, rotation and mirroring, the erase and
 * format dialogs, and Wi-Fi scanning and modes. Each step taps a control and waits for the panel
 * to record the command. It then waits for the screen or the view model to show the result,
 * because several values change only when the panel reports back.
 */
package uk.co.mivelia.companion

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupTest : PanelAppTest() {

    private fun open() {
        launch()
        tab("Setup")
    }

    @Test
    fun panelPhotoAndStartupImageButtonsSendTheirCommands() {
        open()
        until { shown("startup image none") }
        // Each button is checked against the one command it has to send.
        for ((button, cmd) in listOf("Show" to "on", "Hide" to "off", "Clear" to "clear",
                "Photo mode" to "photo on", "Normal" to "photo off")) {
            tap(button)
            sent(cmd)
        }
        tap("Use what's on the panel")
        sent("boot save")
        until { shown("startup image saved") }
        tap("Use blank")
        sent("boot clear")
        // The startup line is read back with a plain boot command, and three of these must have
        // been sent by the end.
        until { shown("startup image none") && panel.commands.count { it == "boot" } == 3 }
    }

    @Test
    fun rotationAndMirrorFollowTheReplies() {
        open()
        tap("90°")
        // The tap does not set rotation directly: the app asks for stat, and the reply turns the
        // 64 x 32 panel into 32 x 64.
        sent("stat")
        until { shown("Currently 32 x 64") }
        assertEquals(90, vm.rotation.value)
        // The mirror switch is found by its Switch role.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))
            .performSemanticsAction(SemanticsActions.OnClick)
        sent("mirror on")
        until { vm.mirrored.value }
    }

    @Test
    fun eraseAndFormatRunOnlyOnceTheirDialogsConfirm() {
        panel.store("a.bmp", ByteArray(4), 1L)
        panel.store("b.bmp", ByteArray(4), 2L)
        // The app starts on Images first so the card is listed, which lets the test show later
        // that erasing empties that list.
        launch()
        tab("Images")
        until { shown("a.bmp") && shown("b.bmp") }
        tab("Setup")
        tap("Erase files")
        tap("Cancel")
        tap("Format card")
        tap("Cancel")
        // Cancelled dialogs must still have sent nothing after another 500 ms.
        advance(500)
        assertFalse(panel.commands.any { it.startsWith("sd clear") || it.startsWith("sd format") })
        tap("Erase files")
        tap("Erase")
        sent("sd clear")
        // The card is already empty once the command has been recorded.
        assertTrue(panel.card.isEmpty())
        // Waits for the job to finish before switching tabs, so the Images grid is checked after
        // the listing has been cleared.
        until { vm.busy.value == null }
        tab("Images")   // the erased files are listed no more
        until { !shown("a.bmp") && !shown("b.bmp") && vm.repo.sdListing.isEmpty() }
        panel.store("c.bmp", ByteArray(4), 3L)
        tap("Read card")
        until { shown("c.bmp") }
        tab("Setup")
        tap("Format card")
        tap("Format")
        // A confirmed format sends the word yes with the command.
        sent("sd format yes")
        until { vm.busy.value == null && panel.card.isEmpty() }
        tab("Images")
        until { !shown("c.bmp") }
    }

    @Test
    fun wifiNetworksAreScannedChosenJoinedHostedAndTurnedOff() {
        panel.networks.add("Home:-50:secure")
        open()
        tap("Scan for networks")
        until { shown("-50 dBm") }
        tap("Choose")
        compose.onNode(hasSetTextAction() and hasText("Home")).assertExists()
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("secret12")
        tap("Apply")
        // The chosen network's name goes in quotes, and the password follows without them.
        sent("wifi home \"Home\" secret12")
        tap("Own network")
        tap("Apply")
        // Own network uses the same name and password for the panel's own access point.
        sent("wifi ap \"Home\" secret12")
        tap("Use these settings from now on")
        sent("save")
        tap("Off")
        tap("Apply")
        sent("wifi off")
        // Turning Wi-Fi off marks the panel unreachable at once; the saved host is forgotten
        // afterwards.
        assertFalse(vm.lanReachable.value)
        until { vm.repo.lanHost == null }
    }
}
