/*
 * Builds a chat bubble outline as a path traced for the outgoing side, then mirrors it for
 * incoming bubbles. The path runs left along the bottom, up the leading side and across the top.
 * It then comes down the edge that stops short of the gutter, ending either in a rounded corner or
 * in a tail.
 */
package chat.qrm

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * A message balloon with round corners, leaving [GUTTER] free on the trailing
 * side. With [tail], the lower trailing corner ends in a small tail reaching
 * into the gutter. Incoming bubbles are the outgoing shape mirrored horizontally.
 */
data class BubbleShape(val tail: Boolean, val outgoing: Boolean) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline = with(density) {
        val width = size.width
        val height = size.height
        // Each corner is a cubic curve whose control points sit corner/2.2 from the corner point.
        val corner = 17.dp.toPx()
        val gutter = GUTTER.toPx()
        val tailHeight = 12.dp.toPx()
        val tailOffset = 11.dp.toPx()

        val path = Path().apply {
            moveTo(width - gutter - corner, height)
            lineTo(corner, height)
            cubicTo(corner / 2.2f, height, 0f, height - corner / 2.2f, 0f, height - corner)
            lineTo(0f, corner)
            cubicTo(0f, corner / 2.2f, corner / 2.2f, 0f, corner, 0f)
            lineTo(width - gutter - corner, 0f)
            cubicTo(width - gutter - corner / 2.2f, 0f, width - gutter, corner / 2.2f, width - gutter, corner)
            // The tail curves out to the bottom-right point (width, height), back to tailOffset
            // left of it and 4px up, and then to the start point. The offsets 4, 8 and 14 are raw
            // pixels, not dp.
            if (tail) {
                lineTo(width - gutter, height - tailHeight)
                cubicTo(
                    width - gutter,
                    height - 4f,
                    width - 1f,
                    height - 1f,
                    width,
                    height
                )
                // This control point lies half a pixel below the bounds.
                cubicTo(
                    width - 4f,
                    height + 0.5f,
                    width - 8f,
                    height - 1f,
                    width - tailOffset,
                    height - 4f
                )
                cubicTo(
                    width - 14f,
                    height,
                    width - gutter - corner / 1.5f,
                    height,
                    width - gutter - corner,
                    height
                )
            } else {
                lineTo(width - gutter, height - corner)
                cubicTo(
                    width - gutter,
                    height - corner / 2.2f,
                    width - gutter - corner / 2.2f,
                    height,
                    width - gutter - corner,
                    height
                )
            }
            close()
        }

        // The translation followed by the scale maps x to width - x; with width 200, x 10 lands at
        // 190.
        if (outgoing) {
            Outline.Generic(path)
        } else {
            val mirrored = Path().apply { addPath(path) }
            val matrix =
                Matrix().apply {
                    translate(x = size.width, y = 0f)
                    scale(x = -1f, y = 1f)
                }
            mirrored.transform(matrix)
            Outline.Generic(mirrored)
        }
    }

    companion object {
        val GUTTER = 5.dp
    }
}
