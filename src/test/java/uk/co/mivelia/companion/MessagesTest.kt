/*
 * Exercises the Messages tab: sending and scrolling typed text, bold, colour, dictation, and the
 * saved message list kept on the panel. The field helper looks up the text box by its label text
 * each time it is used. Every check waits on the commands or the list that the panel has recorded.
 */
package uk.co.mivelia.companion

import android.app.Application
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MessagesTest : PanelAppTest() {

    private val field get() = compose.onNode(hasSetTextAction() and hasText("Message to send"))

    private fun open() {
        launch()
        tab("Messages")
    }

    @Test
    fun showScrollAndBlankSendTheTextAndThePicturePredictsIt() {
        open()
        tap("Show on display")
        tap("Scroll it across")
        // With the field empty, neither button sends anything.
        assertFalse(panel.commands.any { it.startsWith("text") || it.startsWith("scroll") })
        field.performTextReplacement("HELLO|WORLD")
        tap("Show on display")
        sent("text HELLO|WORLD")
        // The prediction is drawn in the app with the same font, in orange and not bold, and must
        // match pixel for pixel.
        assertTrue(vm.predicted.value!!.sameAs(PanelFont.render("HELLO|WORLD", 0xFFFFA500.toInt(), 64, 32, false)))
        tap("Scroll it across")
        sent("scroll HELLO|WORLD")
        tap("Blank the panel")
        sent("clear")
    }

    @Test
    fun boldFollowsTheReplyColourIsSentAndDictationIsFiltered() {
        open()
        // The bold switch has to be the only toggleable node on the tab, because onNode fails when
        // more than one matches.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        sent("bold on")
        until { vm.bold.value }
        // The switch is checked only after the view model's bold value has turned true.
        compose.onNode(isToggleable()).assertIsOn()
        compose.onNodeWithText("thicker, ~9 characters a line").assertExists()
        tap("G")
        sent("rgb 0 255 0")
        // A phone with no speech recogniser: Dictate starts nothing and the app stays up.
        shadowOf(app as Application).checkActivities(true)
        tap("Dictate")
        shadowOf(app as Application).checkActivities(false)
        tap("Dictate")
        // Only the first result is used: it is put in upper case and the semicolon is dropped,
        // which gives BACK IN 5 MINUTES OK?
        respond(Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("back in 5 minutes; ok?", "other")))
        until { shown("BACK IN 5 MINUTES OK?") }
    }

    @Test
    fun theSavedListIsKeptOnThePanel() {
        open()
        // Waits until the panel holds the default messages before changing them.
        until { panel.msgs == DisplayRepository.DEFAULT_MESSAGES }
        field.performTextReplacement("NEW ONE")
        tap("Save")
        until { panel.msgs.lastOrNull() == "NEW ONE" }
        compose.onNodeWithText("Saved on the display").assertExists()
        // NEW ONE follows the five defaults, so the sixth Move up button is its own; one move
        // takes it from index 5 to index 4.
        compose.onAllNodesWithContentDescription("Move up")[5].performSemanticsAction(SemanticsActions.OnClick)
        until { panel.msgs[4] == "NEW ONE" }
        // Taps the first Delete node; afterwards HELLO must be gone and five messages must remain.
        tap("Delete")
        until { panel.msgs.size == 5 && "HELLO" !in panel.msgs }
        assertEquals(vm.messages.value, panel.msgs)
    }
}
