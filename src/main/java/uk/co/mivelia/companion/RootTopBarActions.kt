/*
 * Emits the top bar's trailing actions: a chip that names the usable transports from two flags and
 * sets showTransport on click, then an 8 dp gap.
 */
package uk.co.mivelia.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RootTopBarActions(
    private val lanOk: State<Boolean>,
    private val connected: State<Boolean>,
    private val showTransport: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Names the transports currently available to reach the display
        val caption = if (lanOk.value && connected.value) "wifi + bt"
        else if (lanOk.value) "wifi" else "bluetooth"
        // A click only sets the flag to true, and nothing in this class clears it again.
        AssistChip(
            onClick = { showTransport.value = true },
            label = {
                TransportChipLabel(
                    caption,
                )
            },
        )
        Spacer(Modifier.width(8.dp))
    }
}
