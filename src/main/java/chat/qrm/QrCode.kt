/*
 * Draws a string as a QR code in Compose. The composable caches a bitmap from render and tints it.
 * render encodes the value with ZXing and paints set modules black and the rest transparent. An
 * empty value or a failed encode gives null, so nothing is drawn.
 */
package chat.qrm

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Render a string as a monochrome QR code via ZXing, tinted with [color]
 * or the theme's onSurface colour.
 */
@Composable
fun QrCode(value: String, modifier: Modifier = Modifier, color: Color? = null) {
    val tint = color ?: MaterialTheme.colorScheme.onSurface
    // Keyed only on value, so a new tint recolours the cached bitmap without encoding again.
    val bitmap = remember(value) { render(value) }
    bitmap?.let {
        Image(
            bitmap = it,
            contentDescription = value,
            modifier = modifier,
            colorFilter = ColorFilter.tint(tint),
            filterQuality = FilterQuality.None,
        )
    }
}

private fun render(value: String): ImageBitmap? = runCatching {
    // runCatching is inline, so this returns null from render itself.
    if (value.isEmpty()) return null
    val size = 512
    val m = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // A transparent background lets ColorFilter.tint recolour only the dark modules.
    for (x in 0 until size) for (y in 0 until size) bmp[x, y] = if (m[x, y]) android.graphics.Color.BLACK else android.graphics.Color.TRANSPARENT
    bmp.asImageBitmap()
}.getOrNull()

/**
 * Lets bmp[x, y] = color be written as an assignment in the render loop.
 */
private operator fun Bitmap.set(x: Int, y: Int, color: Int) {
    setPixel(x, y, color)
}
