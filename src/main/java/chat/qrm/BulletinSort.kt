package chat.qrm

/** How the board is ordered. */
enum class BulletinSort(val label: String) {
    /**
     * Each label is the display text, separate from the constant name.
     */
    Newest("Newest"),
    Oldest("Oldest"),
    MostReacted("Most reacted")
}
