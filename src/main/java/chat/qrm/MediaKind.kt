/*
 * Wire names for media kinds; from() maps anything but "video", null included, to Photo.
 */
package chat.qrm

enum class MediaKind(val wire: String) {
    Photo("photo"), Video("video");
    companion object { fun from(value: String?): MediaKind = if (value == "video") Video else Photo }
}
