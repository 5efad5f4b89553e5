/*
 * Shows a caption item whose text depends on location permission and on the nearby cell, read from
 * Compose state so the text changes when either value changes.
 */
package chat.qrm

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CaptionItemContent(private val allowed: MutableState<Boolean>, private val nearby: MutableState<Nearby>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                    Caption(
                        when {
                            // Permission is checked first, so a known cell is ignored while
                            // location is not allowed.
                            !allowed.value -> "Allow location to see rooms near you"
                            // A null cell falls through to the waiting text.
                            nearby.value.cell != null -> "Near ${nearby.value.cell}"
                            else -> "Finding you"
                        },
                        Modifier.padding(start = 8.dp),
                    )
                }
}
