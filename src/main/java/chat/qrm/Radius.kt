/*
 * Shared corner radius values in dp, grouped in one object.
 */
package chat.qrm

import androidx.compose.ui.unit.dp

/** Corner radius constants. */
object Radius {
    val card = 28.dp
    val inner = 18.dp
    /**
     * At 999 dp the radius exceeds half of most element heights, so the ends become fully round.
     */
    val pill = 999.dp
}
