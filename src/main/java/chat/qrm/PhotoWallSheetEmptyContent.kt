/*
 * Column body shown when the wall has no photos: a title in the token text color, a small gap,
 * then a caption telling the user to add a photo while online.
 */
package chat.qrm

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PhotoWallSheetEmptyContent(
    private val tokens: Tokens,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        Text(
            text = "Your wall is empty",
            color = tokens.text,
            style = MaterialTheme.typography.titleMedium,
        )
        // The 4 dp gap keeps the caption from touching the title.
        Spacer(modifier = Modifier.height(4.dp))
        Caption(
            text = "Add a photo while you are online.",
        )
    }
}
