/*
 * Lists the tabs, each with a display label and a drawable icon resource.
 */
package chat.qrm

/** The five destinations. */
enum class Tab(val label: String, val icon: Int) {
    Map("Map", R.drawable.ic_tab_map),
    Rooms("Rooms", R.drawable.ic_tab_rooms),
    Bulletin("Bulletin", R.drawable.ic_tab_bulletin),
    Chats("Chats", R.drawable.ic_tab_chats),
    Me("Me", R.drawable.ic_tab_me),
}
