package uk.co.mivelia.companion

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class DrawTest : PanelAppTest() {

    // Taps the canvas at panel pixel (x, y) and waits for the frame it sends.
    private fun dab(x: Int, y: Int) {
        panel.frame = null
        compose.onNodeWithContentDescription("drawing").performTouchInput {
            click(Offset((x + 0.5f) * width / 64, (y + 0.5f) * height / 32))
        }
        until { panel.frame != null }
    }

    @Test
    fun drawingAndErasingInAColourWithEachBrushReachThePanel() {
        launch()
        tab("Draw")
        tap("R")
        dab(32, 16)
        assertEquals(0xFFFF0000.toInt(), frame().getPixel(32, 16))
        assertEquals(0xFF000000.toInt(), frame().getPixel(33, 16))

        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 1f..3f, 1)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        dab(10, 10)
        assertEquals(0xFFFF0000.toInt(), frame().getPixel(12, 12))
        assertEquals(0xFF000000.toInt(), frame().getPixel(13, 10))

        tap("Erase")
        dab(32, 16)
        assertEquals(0xFF000000.toInt(), frame().getPixel(32, 16))
        assertEquals(0xFFFF0000.toInt(), frame().getPixel(10, 10))

        panel.frame = null
        tap("Clear")
        until { panel.frame != null }
        assertEquals(0, panel.frame!!.count { it != 0.toByte() })

        panel.frame = null
        tap("Send to board")
        until { panel.frame != null }
        assertNotNull(frame())
    }
}
