/*
 * Builds the bottom navigation row from two shared states: each item shows as selected when tab
 * holds its value and writes that value on click. Five items are always emitted, and a sixth
 * appears while hidden is true. Because the items read the states during composition, any change
 * to either state recomposes the row.
 */
package uk.co.mivelia.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class RootNavigationBar(
    private val tab: MutableState<Tab>,
    private val hidden: State<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Selection is a plain equality check, so at most one item is selected at a time.
        NavigationBarItem(
            selected = tab.value == Tab.Clock,
            onClick = { tab.value = Tab.Clock },
            icon = clockIcon,
            label = clockLabel,
        )
        NavigationBarItem(
            selected = tab.value == Tab.Messages,
            onClick = { tab.value = Tab.Messages },
            icon = messagesIcon,
            label = messagesLabel,
        )
        NavigationBarItem(
            selected = tab.value == Tab.Draw,
            onClick = { tab.value = Tab.Draw },
            icon = drawIcon,
            label = drawLabel,
        )
        NavigationBarItem(
            selected = tab.value == Tab.Images,
            onClick = { tab.value = Tab.Images },
            icon = imagesIcon,
            label = imagesLabel,
        )
        NavigationBarItem(
            selected = tab.value == Tab.Setup,
            onClick = { tab.value = Tab.Setup },
            icon = setupIcon,
            label = setupLabel,
        )
        // The hidden tab is only offered once it has been unlocked
        if (hidden.value) {
            // If hidden turns false while tab still holds Tab.Hidden, no item shows as selected,
            // because this item is no longer emitted and the tab state keeps its value.
            NavigationBarItem(
                selected = tab.value == Tab.Hidden,
                onClick = { tab.value = Tab.Hidden },
                icon = hiddenIcon,
                label = hiddenLabel,
            )
        }
    }
}
