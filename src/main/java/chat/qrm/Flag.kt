/*
 * Turns two-letter country codes into flag emoji and display names. It also lists every alphabetic
 * ISO country code, sorted by its name in the default locale.
 */
package chat.qrm

import java.util.Locale

object Flag {
  /**
   * The list is computed on first access, so it keeps the sort order of whatever default locale
   * was set at that moment.
   */
  val all: List<String> by lazy {
    Locale.getISOCountries()
      .filter { it.length == 2 && it.all(Char::isLetter) }
      .sortedBy { title(it).lowercase(Locale.ROOT) }
  }

  fun emoji(code: String?): String? {
    if (code?.length != 2) return null
    val out = StringBuilder()
    // Each letter maps to its regional indicator symbol
    code.uppercase(Locale.ROOT).forEach { c ->
      if (c !in 'A'..'Z') return null
      // "US" yields U+1F1FA followed by U+1F1F8.
      out.appendCodePoint(0x1F1E6 - 'A'.code + c.code)
    }
    return out.toString()
  }

  fun name(code: String?, name: String): String {
    val emoji = emoji(code) ?: return name
    return "$emoji $name"
  }

  fun name(code: String?, name: String, likelyHuman: Boolean): String {
    // The emoji and the marker are each optional. When both are absent the name is returned
    // unprefixed.
    val prefix = listOfNotNull(emoji(code), if (likelyHuman) "🫆" else null).joinToString(" ")
    return if (prefix.isEmpty()) name else "$prefix $name"
  }

  fun title(code: String): String =
    Locale("", code).getDisplayCountry(Locale.getDefault()).ifEmpty { code }
}
