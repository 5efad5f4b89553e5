/*
 * Adapts a per-photo span function to the grid's index-based span callback. Each call looks up the
 * photo at the index and passes it on together with the same LazyGridItemSpanScope, so span rules
 * can depend on photo data.
 */
package chat.qrm

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class PhotoWallSheetSpanLambda(
    private val span: (LazyGridItemSpanScope, WallPhoto) -> GridItemSpan,
    private val items: List<WallPhoto>,
) : (LazyGridItemSpanScope, @ParameterName(name = "index") Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items.get(index))
}
