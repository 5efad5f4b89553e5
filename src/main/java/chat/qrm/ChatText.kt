package chat.qrm

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

/** Text forms of chat messages: plain and rendered. */
internal object ChatText {

  /** A peer address, optionally with its qrm:// prefix. */
  private val address = Regex("""(?:qrm://)?12D3Koo[1-9A-HJ-NP-Za-km-z]{20,}""")
  /**
   * A link runs up to the next whitespace, so trailing punctuation such as a closing period
   * becomes part of the link.
   */
  private val web = Regex("""https?://[^\s]+""")

  /** Plain form: mention chips as their words, addresses masked. */
  fun plain(raw: String, known: Map<String, Profile> = emptyMap()): String =
    MentionRender.runs(raw, known, true).joinToString("") { run ->
      when (run) {
        is MentionRender.Run.Text -> masked(run.body)
        is MentionRender.Run.Chip -> run.chip.words
      }
    }

  private fun masked(body: String): String = address.replace(body) { Brand.mask(it.value) }

  /** Styled form: mention chips styled, web links underlined and annotated as "url". */
  fun rendered(
    raw: String,
    accent: Color,
    muted: Color = accent,
    known: Map<String, Profile> = emptyMap(),
  ): AnnotatedString =
    buildAnnotatedString {
      MentionRender.runs(raw, known, true).forEach { run ->
        when (run) {
          is MentionRender.Run.Chip -> append(MentionRender.styled(run.chip, accent, muted))
          is MentionRender.Run.Text -> {
            // Links are searched in the masked text. An address inside a web link is therefore
            // masked in both the shown text and the "url" annotation.
            val body = masked(run.body)
            var cursor = 0
            web.findAll(body).forEach { link ->
              append(body.substring(cursor, link.range.first))
              pushStringAnnotation("url", link.value)
              withStyle(SpanStyle(color = accent, textDecoration = TextDecoration.Underline)) {
                append(link.value)
              }
              pop()
              cursor = link.range.last + 1
            }
            // Appends the text after the last link, or the whole body when there are no links.
            append(body.substring(cursor))
          }
        }
      }
    }
}
