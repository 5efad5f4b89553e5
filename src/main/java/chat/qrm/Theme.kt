/*
 * Chooses the light or dark Tokens, builds a Material 3 color scheme from them, and installs both
 * the tokens and that scheme, plus the shapes and typography, around the given content.
 * Composables inside read the active tokens through tokens or isDarkTheme. Outside any QrmTheme
 * they get Tokens.light.
 */
package chat.qrm

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Static local: a new provided value recomposes the whole provided subtree instead of tracking
 * individual readers. The default applies only where no QrmTheme is above the caller.
 */
val LocalTokens: ProvidableCompositionLocal<Tokens> = staticCompositionLocalOf { Tokens.light }

/**
 * Follows the nearest QrmTheme's choice, not the system setting, so a forced darkTheme flag is
 * respected.
 */
val tokens: Tokens @Composable get() = LocalTokens.current
@Composable fun isDarkTheme(): Boolean = LocalTokens.current.dark

// Shapes: rounded cards, inner tiles, and capsule (pill) controls.
val CardShape = RoundedCornerShape(Radius.card)    // cards
val InnerShape = RoundedCornerShape(Radius.inner)  // inner tiles
val PillShape = RoundedCornerShape(Radius.pill)    // capsule inputs, buttons, chips

// Typography — Nunito throughout; headings carry a slight negative tracking.
// Weights: 400 body · 500 labels/controls · 600 headings + emphasis.
val Nunito = FontFamily(
    Font(R.font.nunito_regular, FontWeight.W400),
    Font(R.font.nunito_medium, FontWeight.W500),
    Font(R.font.nunito_semibold, FontWeight.W600),
)

/**
 * When line is omitted it becomes 1.3 × size truncated toward zero, e.g. 15 gives 19.5 and so 19
 * sp.
 */
private fun style(
    size: Int,
    weight: FontWeight,
    tracking: Float,
    line: Int = (size * 1.3f).toInt(),
) = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = Nunito,
    letterSpacing = tracking.sp,
    lineHeight = line.sp,
)

/**
 * Roles not set here, such as displayLarge or headlineMedium, keep Material's default styles
 * rather than Nunito.
 */
val BrandTypography = Typography(
    displaySmall = style(34, FontWeight.W400, -0.5f, line = 39),
    headlineSmall = style(22, FontWeight.W500, -0.3f, line = 26),
    titleLarge = style(22, FontWeight.W500, -0.3f, line = 26),
    titleMedium = style(16, FontWeight.W500, 0f, line = 22),
    titleSmall = style(16, FontWeight.W600, 0f, line = 22),
    bodyLarge = style(16, FontWeight.W400, 0f, line = 22),
    bodyMedium = style(15, FontWeight.W400, 0f, line = 20),
    bodySmall = style(12, FontWeight.W400, 0.2f, line = 16),
    labelLarge = style(16, FontWeight.W600, 0f, line = 22),
    labelMedium = style(12, FontWeight.W400, 0.2f, line = 16),
    labelSmall = style(11, FontWeight.W500, 0.6f, line = 14),
)

/**
 * darkTheme defaults to the system setting, but a caller can force either mode.
 */
@Composable
fun QrmTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Picked once so the color scheme and LocalTokens always describe the same mode.
    val t = if (darkTheme) Tokens.dark else Tokens.light

    // Accent fills both primary and secondary, and gift fills both tertiary and error. Surface and
    // container colors are literals, so editing Tokens does not change them.
    val scheme = if (darkTheme) darkColorScheme(
        primary = t.accent,
        onPrimary = Color.White,
        secondary = t.accent,
        tertiary = t.gift,
        background = t.groundB,
        onBackground = t.text,
        surface = Color(0xFF1C1C22),
        onSurface = t.text,
        surfaceVariant = Color(0xFF26262E),
        onSurfaceVariant = t.textSecondary,
        error = t.gift,
        outline = Color(0x33FFFFFF),
        outlineVariant = t.hairline,
        surfaceContainer = Color(0xFF1C1C22),
        surfaceContainerHigh = Color(0xFF232329),
        surfaceContainerHighest = Color(0xFF2A2A31),
        surfaceContainerLow = Color(0xFF18181D),
    ) else lightColorScheme(
        primary = t.accent,
        onPrimary = Color.White,
        secondary = t.accent,
        tertiary = t.gift,
        background = t.groundB,
        onBackground = t.text,
        surface = Color.White,
        onSurface = t.text,
        surfaceVariant = Color(0xFFF1F0F5),
        onSurfaceVariant = t.textSecondary,
        error = t.gift,
        outline = Color(0x33000000),
        outlineVariant = t.hairline,
        surfaceContainer = Color(0xFFF7F6FA),
        surfaceContainerHigh = Color(0xFFF1F0F5),
        surfaceContainerHighest = Color(0xFFEBEAF0),
        surfaceContainerLow = Color(0xFFFBFBFD),
    )

    // The provider wraps MaterialTheme so content sees both the tokens and the Material theme.
    CompositionLocalProvider(LocalTokens provides t) {
        // Both smaller shape slots map to PillShape, and both larger ones to CardShape.
        MaterialTheme(
            colorScheme = scheme,
            shapes = Shapes(
                extraSmall = PillShape,
                small = PillShape,
                medium = InnerShape,
                large = CardShape,
                extraLarge = CardShape,
            ),
            typography = BrandTypography,
            content = content,
        )
    }
}
