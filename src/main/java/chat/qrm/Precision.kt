/*
 * Location precision levels, each with a wire name and cell length; unknown or null input parses
 * to Off.
 */
package chat.qrm

enum class Precision(val wire: String, val cellLength: Int) {
    Off("off", 0),
    Country("country", 2),
    City("city", 5),
    Neighborhood("neighborhood", 7);

    companion object {
        fun from(value: String?): Precision =
            entries.firstOrNull { it.wire == value } ?: Off
    }
}
