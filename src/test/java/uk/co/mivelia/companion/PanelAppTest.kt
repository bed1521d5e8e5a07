package uk.co.mivelia.companion

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.PanelStub

/** Runs MainActivity against the panel stand-in in stubs/ on 127.0.0.2, port 80. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PanelAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val token = "0123456789abcdef0123456789abcdef"
    val panel: PanelStub = PanelStub("127.0.0.2", token).start()
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var vm: DisplayViewModel
    val app: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts the app; with [onWifi] the panel's address and token are already saved. */
    fun launch(onWifi: Boolean = true) {
        if (onWifi) {
            app.getSharedPreferences("thedisplay", Context.MODE_PRIVATE).edit()
                .putString("host", panel.address).putString("token", token).commit()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = ViewModelProvider(it)[DisplayViewModel::class.java] }
        if (onWifi) until { vm.lanReachable.value }
    }

    @After
    fun stopPanel() {
        if (::scenario.isInitialized) scenario.close()
        panel.stop()
    }

    /** Lets the app's timers run [ms] further on the main looper. */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    fun until(timeoutMs: Long = 10_000, cond: () -> Boolean) = compose.waitUntil(timeoutMs) { cond() }

    fun tap(text: String) {
        until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() }   // screens that do not scroll have nothing to scroll
        node.performClick()
        compose.waitForIdle()
    }

    fun tab(name: String) {
        compose.onNodeWithText(name).performClick()
        compose.waitForIdle()
    }

    fun sent(cmd: String) = until { panel.commands.contains(cmd) }
}
