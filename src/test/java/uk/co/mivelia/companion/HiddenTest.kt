/*
 * Drives the Hidden tab against the panel. Each test sets the "hidden" preference before launch so
 * that the tab exists. It then taps controls and waits until the expected commands, stored
 * messages or card files turn up on the panel. Messages and pictures are added only after the view
 * model reports hidden support, and both are shown after a brightness command.
 */
package uk.co.mivelia.companion

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HiddenTest : PanelAppTest() {

    private fun open() {
        // commit writes the flag at once, so it is already saved when launch starts the activity
        // and reads the preferences.
        app.getSharedPreferences("thedisplay", Context.MODE_PRIVATE).edit().putBoolean("hidden", true).commit()
        launch()
        tab("Hidden")
    }

    // [first] then [then], in that order.
    private fun inOrder(first: String, then: String) = until {
        // indexOf finds the first occurrence of each, so the check passes only if the earliest
        // [first] comes before the earliest [then]; with commands [text X, bright 100, text X] it
        // fails.
        panel.commands.indexOf(first).let { it >= 0 && panel.commands.indexOf(then) > it }
    }

    @Test
    fun strobePoliceAndBlankSendTheirCommands() {
        open()
        tap("Start at 10 Hz")
        sent("anim 7 10")
        tap("Stop")
        sent("anim 7 0")
        tap("Blue and red")
        sent("anim 8 1")
        tap("Blank the panel")
        sent("clear")
    }

    @Test
    fun hiddenMessagesAreKeptSentAtFullBrightnessAndDeleted() {
        open()
        until { vm.hiddenSupported.value == true }
        compose.onNode(hasSetTextAction() and hasText("Message")).performTextReplacement("meet at 8, ok?")
        tap("Add")
        // The typed text comes back in upper case and lands in the hidden list, not in the
        // ordinary one checked next.
        until { panel.hiddenMsgs == listOf("MEET AT 8, OK?") }
        assertTrue(panel.msgs.isEmpty())
        tap("MEET AT 8, OK?")
        inOrder("bright 100", "text MEET AT 8, OK?")
        tap("Delete")
        until { panel.hiddenMsgs.isEmpty() }
    }

    @Test
    fun hiddenPicturesAreStoredShownAndDeleted() {
        open()
        until { vm.hiddenSupported.value == true }
        tap("Add an image")
        respond(photo(64, 32))
        // The first stored picture takes the name _h01.bmp; its tile shows h01, without the
        // underscore or the extension.
        until { panel.card.containsKey("_h01.bmp") }
        until { shown("h01") && vm.hiddenThumbs.value.containsKey("_h01.bmp") }
        tap("h01")
        inOrder("bright 100", "sd show _h01.bmp")
        tap("Delete")
        sent("sd delete _h01.bmp")
        until { !shown("h01") }
        assertEquals(false, panel.card.containsKey("_h01.bmp"))
    }

    @Test
    fun aPanelWithoutHiddenSupportSaysSo() {
        // This is set before open, so the panel already answers without hidden support when the
        // app first asks.
        panel.hiddenSupport = false
        open()
        until { shown("The Display needs its 1.12 firmware before it can keep these separately. Until then this section does nothing.") }
    }
}
