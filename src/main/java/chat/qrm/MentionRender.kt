package chat.qrm

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Renders a message body that may contain `qrm://<peer>` tokens into runs of
 * plain text and inline chips, one chip per mention:
 *
 *  - `@Name` (accent)             — the peer is known, mentionable and has a
 *                                    current name;
 *  - `Name withheld by choice`    — the peer exists but withheld their name, OR
 *                                    is not in the directory at all (the two
 *                                    cases look the same on screen, see
 *                                    [Mentions.Chip.Redacted]).
 *
 * The raw token never reaches the screen. Rendering is a pure function of the
 * body and the directory.
 */
object MentionRender {

    /**
     * The render plan: the non-mention spans plus one chip per mention.
     */
    sealed class Run {
        data class Text(val body: String) : Run()
        data class Chip(val chip: Mentions.Chip, val address: String) : Run()
    }

    fun runs(
        raw: String,
        known: Map<String, Profile>,
        /** "Mention to notify" semantics: skip mentions without a leading `@`. */
        explicitOnly: Boolean = false,
    ): List<Run> {
        // Scan returns hits in body order and without overlap, which the cursor walk below depends
        // on. Bare tokens dropped by the filter stay inside the text gaps as plain text.
        val found = Mentions.scan(raw).let { hits ->
            if (explicitOnly) hits.filter { it.explicit } else hits
        }

        val out = ArrayList<Run>()
        var cursor = 0
        for (mention in found) {
            // Emit a text run only for a non-empty gap, so adjacent mentions produce no empty
            // runs.
            if (cursor < mention.range.first) {
                out.add(Run.Text(raw.substring(cursor, mention.range.first)))
            }
            // The chip is resolved now from `known`, so a later name change shows on the next
            // render.
            out.add(Run.Chip(Mentions.chip(mention.address, known), mention.address))
            // Ranges are inclusive: a hit covering 3..40 moves the cursor to 41.
            cursor = mention.range.last + 1
        }
        // An empty body yields an empty list.
        if (cursor < raw.length) out.add(Run.Text(raw.substring(cursor)))
        return out
    }

    /**
     * Build the styled string directly. Chip colours are supplied by the caller
     * so this stays independent of the theme palette.
     */
    fun styled(
        chip: Mentions.Chip,
        accent: Color,
        muted: Color,
    ): AnnotatedString {
        // No else branch, so a new Chip subtype fails to compile here until it is styled.
        val style = when (chip) {
            is Mentions.Chip.Named -> SpanStyle(color = accent, fontWeight = FontWeight.Medium)
            Mentions.Chip.Redacted -> SpanStyle(color = muted, fontWeight = FontWeight.Normal)
        }
        return AnnotatedString(chip.words, style)
    }

    /**
     * The plain, fully-resolved text for accessibility / list-preview contexts
     * where an AnnotatedString is awkward. Chips appear as the same words the UI
     * shows, so a screen reader and a glance tell the same story.
     */
    fun plain(raw: String, known: Map<String, Profile>, explicitOnly: Boolean = false): String =
        runs(raw, known, explicitOnly).joinToString("") {
            // Exhaustive over Run; chips contribute the same words the UI shows.
            when (it) {
                is Run.Text -> it.body
                is Run.Chip -> it.chip.words
            }
        }
}
