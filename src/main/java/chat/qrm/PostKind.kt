/*
 * Post kinds with wire names; parsing maps anything but "was_here", including null, to Post.
 */
package chat.qrm

enum class PostKind(val wire: String) {
    Post("post"),
    WasHere("was_here");

    companion object {
        const val WAS_HERE_MAX = 140

        fun from(value: String?): PostKind = if (value == "was_here") WasHere else Post
    }
}
