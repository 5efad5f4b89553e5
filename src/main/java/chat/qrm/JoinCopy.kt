/*
 * Collects the user-facing texts for joining a room. Some are fixed strings; the functions insert
 * a given name into a sentence.
 */
package chat.qrm

internal object JoinCopy {
  const val PLACEHOLDER = "Room name, id, or qrm:// join line"
  const val CAPTION = "Enter a room name, 22-character room id, or qrm:// join line."
  const val NAME_HOLD =
    "A reservation applies inside rooms.example; other qrm:// clients may resolve the name differently, and its qrm:// address belongs to its holder."
  /**
   * The text states the 2-to-32 character rule, but nothing here enforces it.
   */
  const val NAME_ILLEGAL = "Use 2 to 32 lowercase letters, numbers, underscores, or hyphens."
  const val NO_ANSWER = "rooms.example didn\u2019t answer. Try again."

  fun lookingUp(name: String) = "Looking up $name\u2026"
  fun nameUnreserved(name: String) = "Nobody has reserved $name."
  fun nameQuiet(name: String) = "$name is reserved; its host has no room live right now."
}
