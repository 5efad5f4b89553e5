package chat.qrm

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/**
 * The "qrm://" wordmark: its text, its font (the bundled Ubuntu Mono Bold),
 * its colour, and the short form of addresses.
 */
object Brand {
    const val NAME = "qrm://"

    /**
     * "qrm://ab2bh9…3noo8": an address longer than fourteen characters after
     * the prefix, shortened to its first six and last five characters.
     */
    fun mask(address: String): String {
        val a = address.removePrefix(NAME)
        if (a.length <= 14) return address
        return NAME + a.take(6) + "…" + a.takeLast(5)
    }

    val mono: FontFamily = FontFamily(Font(R.font.ubuntu_mono_bold))

    /** A fixed tint in the dark theme, otherwise the scheme's onSurfaceVariant. */
    val mark: Color
        @Composable get() = if (isDarkTheme()) Color(0xFFB4D455) else MaterialTheme.colorScheme.onSurfaceVariant
}
