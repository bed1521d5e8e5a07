/*
 * Checks the Images tab from end to end: built-in pictures, a picked photo, the card listing with
 * its show, play and delete commands, uploads under a suggested name, and animations. frame()
 * turns each frame the panel receives back into a bitmap, and single pixels are sampled from it.
 * panel.frame is reset to null before each action, so the next until waits for a new frame instead
 * of passing on the old one.
 */
package uk.co.mivelia.companion

import android.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ImagesTest : PanelAppTest() {

    private fun open() {
        launch()
        tab("Images")
    }

    @Test
    fun builtInPicturesAndAPhotoReachThePanel() {
        open()
        tap("Union Jack")
        until { panel.frame != null }
        assertEquals(Color.rgb(0, 32, 106), frame().getPixel(5, 5))   // the flag's blue through RGB565
        panel.frame = null
        tap("Arcane")
        until { panel.frame != null }
        assertEquals(Color.rgb(0, 230, 255), frame().getPixel(32, 16))   // tinted cyan
        assertEquals(Color.BLACK, frame().getPixel(0, 0))
        panel.frame = null
        tap("R")   // the logo colour
        until { panel.frame != null }
        assertEquals(Color.RED, frame().getPixel(32, 16))

        // A 4:3 photo: cropped it fills the panel, fitted it leaves black bars at the sides.
        panel.frame = null
        tap("Choose an image file")
        respond(photo(640, 480))
        until { panel.frame != null }
        assertEquals(Color.WHITE, frame().getPixel(1, 16))
        panel.frame = null
        tap("Fill")
        tap("Choose an image file")
        respond(photo(640, 480))
        until { panel.frame != null }
        // Fitted to 32 rows, a 4:3 picture is about 43 columns wide, which leaves about 10 black
        // columns on each side: column 1 is black and the centre is white.
        assertEquals(Color.BLACK, frame().getPixel(1, 16))
        assertEquals(Color.WHITE, frame().getPixel(32, 16))
    }

    @Test
    fun theCardIsReadShownPlayedAndDeleted() {
        // Each file is 64*32*2 bytes, one RGB565 frame. Every even byte is 0xF8 with a zero after
        // it, so every pixel of sunset.bmp is red, which the prediction check after Show reads
        // back.
        panel.store("sunset.bmp", ByteArray(64 * 32 * 2) { if (it % 2 == 0) 0xF8.toByte() else 0 }, 1_700_000_000L)
        panel.store("cat.bmp", ByteArray(64 * 32 * 2), 1_700_000_001L)
        open()
        tap("Read card")
        // Waits until the rescan has gone out over Wi-Fi and busy has cleared, so that the grid
        // checked next comes from the fresh listing.
        until { vm.log.value.contains("> sd rescan   [wifi]") && vm.busy.value == null }
        until { shown("sunset.bmp") }
        until { compose.onAllNodesWithContentDescription("thumbnail of sunset.bmp").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("sd: 2 files").assertExists()
        tap("Slideshow")
        sent("sd play 8")
        tap("Stop")
        sent("sd stop")
        tap("Show")
        sent("sd show sunset.bmp")
        // The prediction for a shown card file is built from that file's own pixels, so the stored
        // red bytes come back as red.
        assertEquals(Color.RED, vm.predicted.value!!.getPixel(3, 3))
        tap("Delete")
        sent("sd delete sunset.bmp")
        until { !shown("sunset.bmp") && shown("cat.bmp") }
        tap("Delete")   // the last file: the card's empty answer empties the grid
        sent("sd delete cat.bmp")
        until { !shown("cat.bmp") && vm.repo.sdListing.isEmpty() }
    }

    @Test
    fun theCurrentStillGoesOnTheCardUnderTheSuggestedName() {
        open()
        tap("Union Jack")
        tap("Upload as img01.bmp")
        until { panel.card.containsKey("img01.bmp") }
        until { shown("img01.bmp") }
        until { compose.onAllNodesWithContentDescription("thumbnail of img01.bmp").fetchSemanticsNodes().isNotEmpty() }
        // The upload button carries the suggested name; once img01.bmp is on the card, the next
        // suggestion moves on to img02.
        assertTrue(shown("Upload as img02.bmp"))
        // The name is typed without .bmp and still matches img01.bmp, which brings up the replace
        // warning.
        compose.onNode(hasSetTextAction() and hasText("File name")).performTextReplacement("img01")
        until { shown("Already on the card - uploading will replace it") }
    }

    @Test
    fun animationsRunOnThePanelAndEyesTakeAColour() {
        open()
        tap("Fire")
        sent("anim 0")
        // The eye colour picker appears only for the Eyes animation, so it is absent after Fire.
        assertTrue(!shown("Eye colour"))
        tap("Eyes")
        sent("anim 5")
        until { shown("Eye colour") }
        tap("W", 1)   // the eye colour, after the logo colour
        sent("rgb 255 255 255")
    }
}
