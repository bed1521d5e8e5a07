package uk.co.mivelia.companion

import android.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClockTest : PanelAppTest() {

    @Test
    fun onThePanelSendsLayoutColourTimeAndPowerOn() {
        launch()
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[4]   // after the two segmented buttons
            .performSemanticsAction(SemanticsActions.OnClick)
        sent("clock 2")
        tap("G")
        sent("rgb 0 255 0")
        tap("Show it on the panel")
        until { panel.commands.count { it == "clock 2" } == 2 }
        tap("Set the panel's time from the phone")
        until { panel.time > 0 }
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - panel.time) < 60)
        tap("Use this at power-on")
        sent("save")
    }

    @Test
    fun thePhoneStreamSendsFramesUntilStopped() {
        launch()
        tap("Phone stream")
        tap("Start the clock")
        until { panel.frame != null }
        val f = frame()
        assertTrue((0 until 64).any { x -> (0 until 32).any { y -> f.getPixel(x, y) != Color.BLACK } })
        tap("Stop the clock")
        assertFalse(vm.streaming.value)
        panel.frame = null
        advance(2_000)
        assertNull(panel.frame)
    }
}
