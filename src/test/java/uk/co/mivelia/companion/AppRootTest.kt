package uk.co.mivelia.companion

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppRootTest : PanelAppTest() {

    private fun field(label: String) =
        compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun opensOnTheConnectScreenAndEntersTheTabsOverWifi() {
        launch(onWifi = false)
        compose.onNodeWithText("Looking for a panel over Bluetooth").assertIsDisplayed()
        tap("Enter details by hand")
        field("Address and port").performTextReplacement("127.0.0.999")
        field("Token").performTextReplacement(token)
        tap("Connect over wifi")
        compose.onNodeWithText("Not a valid address and token. Nothing saved.").assertIsDisplayed()
        field("Address and port").performTextReplacement(panel.address)
        tap("Connect over wifi")
        until { compose.onAllNodesWithText("Messages").fetchSemanticsNodes().isNotEmpty() }
        for (t in listOf("Clock", "Messages", "Draw", "Images", "Setup")) {
            tab(t)
        }
        tab("Clock")
        compose.onNodeWithText("On the panel").assertIsDisplayed()
        tab("Setup")
        compose.onNodeWithText("Which way up").assertExists()
    }
}
