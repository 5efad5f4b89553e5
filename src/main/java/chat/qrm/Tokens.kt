/*
 * Defines two fixed palettes of colors named by role, one light and one dark, as two instances of
 * the same data class. A view can change theme by switching which instance it reads, with no
 * per-color logic. Compose reads each hex value as ARGB, so the top byte is alpha and the glass
 * colors are translucent over the ground colors.
 */
package chat.qrm

import androidx.compose.ui.graphics.Color

/**
 * Semantic color tokens. Views read these rather than raw palette values. Two variants: [light] and [dark].
 */
data class Tokens(
    val dark: Boolean,
    val groundA: Color,
    val groundB: Color,
    val groundC: Color,
    val glass: Color,
    val glassStrong: Color,
    val hairline: Color,
    val shadow: Color,
    val text: Color,
    val textSecondary: Color,
    val accent: Color,
    val live: Color,
    val onAir: Color,
    val ok: Color,
    val gift: Color,
    /** Foreground color drawn on the live / on-air red. */
    val onLive: Color,
) {
    /**
     * Both palettes are built once, when the companion loads, and every caller shares them.
     */
    companion object {
        /**
         * In this palette, live and ok are the same green, and onLive is the same near-black as
         * text.
         */
        val light =
            Tokens(
                dark = false,
                groundA = Color(0xFFECE6F7),
                groundB = Color(0xFFE6F3EA),
                groundC = Color(0xFFF8E6EE),
                glass = Color(0x9EFFFFFF),
                glassStrong = Color(0xD1FFFFFF),
                hairline = Color(0x0F000000),
                shadow = Color(0x14141028),
                text = Color(0xFF111114),
                textSecondary = Color(0xFF6E6E76),
                accent = Color(0xFF5249E7),
                live = Color(0xFF34C759),
                onAir = Color(0xFFFF3B30),
                ok = Color(0xFF34C759),
                gift = Color(0xFFFF9F0A),
                onLive = Color(0xFF111114),
            )
        /**
         * Glass and glassStrong keep the light palette's alpha bytes (0x9E, 0xD1) on a dark base,
         * so both themes use the same translucency; onLive stays unchanged from light.
         */
        val dark =
            Tokens(
                dark = true,
                groundA = Color(0xFF1A1726),
                groundB = Color(0xFF151C18),
                groundC = Color(0xFF241820),
                glass = Color(0x9E1C1C22),
                glassStrong = Color(0xD11C1C22),
                hairline = Color(0x14FFFFFF),
                shadow = Color(0x66000000),
                text = Color(0xFFF4F3F8),
                textSecondary = Color(0xFFA2A1AB),
                accent = Color(0xFF7A6FF0),
                live = Color(0xFF30D158),
                onAir = Color(0xFFFF453A),
                ok = Color(0xFF30D158),
                gift = Color(0xFFFFB340),
                onLive = Color(0xFF111114),
            )
    }
}
