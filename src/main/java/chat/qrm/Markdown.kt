/*
 * Renders a Markdown string as a Compose column by classifying each source line as a code fence,
 * heading, quote, list item, blank line or paragraph, and emitting a matching composable. Heading
 * and Bullet draw two of these shapes. inlineText turns the text of quotes, list items and
 * paragraphs into styled AnnotatedStrings. Only paragraphs are clickable: inlineText tags link
 * labels with a "url" annotation, and the paragraph's click handler looks that annotation up by
 * character offset.
 */
package chat.qrm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A small, dependency-free Markdown renderer. Handles paragraphs,
 * `#`/`##`/`###` headings, `> ` quotes, bullet/numbered lists, fenced code blocks,
 * inline `**bold**`, `*italic*`, `` `code` `` and `[links](url)`.
 *
 * [maxLines] caps how many rendered blocks are shown; headings and blank lines
 * don't count toward it, and extra blocks are dropped. Links in paragraphs are
 * tappable via [LocalUriHandler].
 */
@Composable
fun Markdown(text: String, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE) {
    val palette = tokens
    val uriHandler = LocalUriHandler.current
    val lines = text.lines()
    Column(modifier) {
        var i = 0
        var budget = maxLines
        // Only counted blocks spend budget. With maxLines = 1 and lines "# T", "", "a", "b", the
        // heading and the spacer render, "a" drops budget to 0, and "b" is never reached.
        while (i < lines.size && budget > 0) {
            val line = lines[i]
            val trimmed = line.trimStart()
            when {
                // Raw lines are gathered until a line whose trimmed form starts with ```. Any text
                // after the opening fence is discarded. An unclosed fence takes every remaining
                // line.
                trimmed.startsWith("```") -> {
                    val code = StringBuilder()
                    i++
                    while (i < lines.size && !lines[i].trimStart().startsWith("```")) {
                        code.appendLine(lines[i]); i++
                    }
                    // With an unclosed fence this moves i past lines.size, and the loop condition
                    // ends rendering. The continue below skips the shared i++ because i already
                    // points past the closing fence.
                    i++ // skip closing fence
                    Text(
                        code.toString().trimEnd(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = palette.text,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.clip(InnerShape).background(palette.glass).padding(12.dp),
                    )
                    Spacer(Modifier.height(8.dp))
                    budget--
                    continue
                }
                // Heading text is not passed through inlineText, so markers such as ** show
                // literally. Sizes are 22, 19 and 16 sp for #, ## and ###.
                trimmed.startsWith("### ") -> Heading(trimmed.removePrefix("### "), 16)
                trimmed.startsWith("## ") -> Heading(trimmed.removePrefix("## "), 19)
                trimmed.startsWith("# ") -> Heading(trimmed.removePrefix("# "), 22)
                trimmed.startsWith("> ") -> {
                    Row(verticalAlignment = Alignment.Top) {
                        // The bar has a fixed 20 dp height, so a quote that wraps onto several
                        // lines keeps a short bar.
                        Spacer(Modifier.width(3.dp).height(20.dp).background(palette.textSecondary.copy(alpha = .4f)))
                        Spacer(Modifier.width(10.dp))
                        val styled = inlineText(trimmed.removePrefix("> "), tokens.accent, tokens.glass)
                        Text(styled, style = MaterialTheme.typography.bodyLarge, color = palette.textSecondary)
                    }
                    budget--
                }
                // The required space keeps a line like "*word*" out of this branch, so it falls
                // through to paragraph italics.
                trimmed.startsWith("- ") || trimmed.startsWith("* ") -> {
                    Bullet("•", trimmed.drop(2)); budget--
                }
                // Everything before the first ". " becomes the marker. For example, "3. Buy milk"
                // gives marker "3." and content "Buy milk".
                trimmed.firstOrNull()?.isDigit() == true && trimmed.contains(". ") -> {
                    val num = trimmed.substringBefore(". ") + "."
                    Bullet(num, trimmed.substringAfter(". ")); budget--
                }
                // Blank lines add spacing without spending budget.
                trimmed.isEmpty() -> Spacer(Modifier.height(8.dp))
                else -> {
                    // The untrimmed line is used here, so leading whitespace stays in the
                    // paragraph.
                    val styled = inlineText(line, palette.accent, palette.glass)
                    ClickableText(
                        text = styled,
                        style = MaterialTheme.typography.bodyLarge.copy(color = palette.text),
                        onClick = { offset ->
                            styled.getStringAnnotations("url", offset, offset).firstOrNull()?.let {
                                runCatching { uriHandler.openUri(it.item) }
                            }
                        },
                    )
                    budget--
                }
            }
            i++
        }
    }
}

/**
 * Draws one heading line as plain text in the given sp size, with fixed vertical padding.
 */
@Composable
private fun Heading(text: String, size: Int) {
    Text(
        text,
        style = MaterialTheme.typography.titleLarge.copy(fontSize = size.sp),
        color = tokens.text,
        fontWeight = FontWeight.W600,
        modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
    )
}

/**
 * Draws a marker column followed by inline-styled content. Links inside are styled, but this Text
 * has no click handler.
 */
@Composable
private fun Bullet(marker: String, content: String) {
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 1.dp)) {
        Text(marker, style = MaterialTheme.typography.bodyLarge, color = tokens.textSecondary)
        Spacer(Modifier.width(8.dp))
        Text(inlineText(content, tokens.accent, tokens.glass), style = MaterialTheme.typography.bodyLarge, color = tokens.text)
    }
}

/** Parse inline emphasis + links into an [AnnotatedString]. Links carry a "url" string annotation. */
private fun inlineText(text: String, accent: Color, code: Color): AnnotatedString = buildAnnotatedString {
    // Runs a single left-to-right scan. When an opening marker has no closing match, the rest of
    // the text is appended literally and the scan stops.
    var i = 0
    while (i < text.length) {
        when {
            // Checking ** before the single * keeps "**a**" from being read as italics. For
            // example, "**a**b" yields bold "a" followed by "b".
            text.startsWith("**", i) -> {
                val end = text.indexOf("**", i + 2)
                if (end < 0) { append(text.substring(i)); return@buildAnnotatedString }
                withStyle(SpanStyle(fontWeight = FontWeight.W600)) { append(text.substring(i + 2, end)) }
                i = end + 2
            }
            // Underscore closes only on the same character, so "snake_case_name" becomes "snake",
            // then italic "case", then "name".
            text[i] == '*' || text[i] == '_' -> {
                val c = text[i]
                val end = text.indexOf(c, i + 1)
                if (end < 0) { append(text.substring(i)); return@buildAnnotatedString }
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(text.substring(i + 1, end)) }
                i = end + 1
            }
            text[i] == '`' -> {
                val end = text.indexOf('`', i + 1)
                if (end < 0) { append(text.substring(i)); return@buildAnnotatedString }
                withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = code)) {
                    append(text.substring(i + 1, end))
                }
                i = end + 1
            }
            text[i] == '[' -> {
                val labelEnd = text.indexOf(']', i)
                val parenStart = if (labelEnd >= 0) text.indexOf('(', labelEnd) else -1
                // The '(' must come directly after ']'. In "[a](u)", labelEnd = 2, parenStart = 3,
                // and urlEnd = 5, so the label is "a", the url is "u", and i becomes 6. In "[a]
                // (u)", parenStart is 4, so only '[' is emitted literally.
                val urlEnd = if (parenStart == labelEnd + 1) text.indexOf(')', parenStart) else -1
                if (urlEnd < 0) { append(text[i]); i++; continue }
                val label = text.substring(i + 1, labelEnd)
                val url = text.substring(parenStart + 1, urlEnd)
                // Pushing and popping around the label makes the annotation span exactly the
                // label. The "url" tag is the one the paragraph click handler queries.
                pushStringAnnotation("url", url)
                withStyle(SpanStyle(color = accent, textDecoration = TextDecoration.Underline)) { append(label) }
                pop()
                i = urlEnd + 1
            }
            else -> { append(text[i]); i++ }
        }
    }
}
