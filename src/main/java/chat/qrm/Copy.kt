/*
 * Holds the app's labels, captions and messages as string constants, grouped by screen: rooms,
 * shell, bulletin, tribes, mentions, notifications, map, compose and photo wall. A few functions
 * fill a count, name, distance or reason into a fixed template. Nothing here keeps state, so
 * members can be read in any order. Because const val values are inlined into the code that reads
 * them, changing one takes effect in a caller only after that caller is recompiled. The count
 * formatters differ: some pick a singular noun when the count is exactly 1, while others use one
 * form for every count.
 */
package chat.qrm

/**
 * Sidewalk copy: the user-facing strings and the small formatters that build them.
 */
object Copy {
    /**
     * Like every const val in this object, this is a compile-time constant whose text is copied
     * into each call site when compiled.
     */
    const val ONLINE = "Online"
    const val OFFLINE = "Offline"
    const val REACHABLE = "Reachable"
    const val PENDING = "Waiting for them to accept you"
    const val SEND = "Send"
    const val BACK = "Back"
    const val TAB_CHATS = "Chats"
    const val TAB_ROOMS = "Rooms"
    const val SENDING = "Sending"
    const val DELIVERED = "Delivered"
    const val UNDELIVERED = "Not delivered. They were offline."
    const val RELAY = "Relay"
    const val RELAY_PLACEHOLDER = "Relay address"
    const val GO_ONLINE = "Go online"
    const val GO_OFFLINE = "Go offline"
    const val STAY_ONLINE = "Stay online"
    const val STAY_ONLINE_CAPTION = "Keep serving while sidewalk.fm is in the background."
    const val DEMO_MODE = "Demo mode"
    const val DEMO_MODE_CAPTION = "Use simulated activity for demonstrations."
    const val SAVE = "Save"
    const val CANCEL = "Cancel"
    const val DONE = "Done"
    const val RESERVE = "Reserve"
    const val REMOVE = "Remove"
    const val EDIT = "Edit"
    const val EDITED = "Edited"
    const val DELETE = "Delete"
    const val GUEST = "Guest"
    const val NOT_ONLINE_YET = "Go online to get your qrm:// address."
    const val YESTERDAY = "Yesterday"
    const val YOU_PREFIX = "You: "
    const val ADVANCED = "Advanced"
    const val HIDE_ADVANCED = "Hide advanced"
    const val HOW_IT_WORKS = "How it works"
    /**
     * Joining two literals with + still forms a constant expression, so this multi-line text can
     * stay a const val and is inlined like the single-literal ones.
     */
    const val RESERVE_BODY =
        "Your subscription reserves this display name exclusively inside sidewalk.fm " +
            "and adds a check mark. Every other feature stays free."
    const val RESERVED_DISCLAIMER =
        "This reservation applies only inside sidewalk.fm. Other qrm:// apps can show " +
            "another name for the same address, and your qrm:// address remains yours."
    const val RESERVE_TITLE = "Reserve a name"
    const val RESERVE_CAPTION = "Reserve a display name for $2.99 per month."
    const val BILLING_UNAVAILABLE = "Billing is unavailable."
    const val BILLING_FAILED = "The purchase failed."

    /**
     * Inserts name with no trimming, escaping or length check; for the name river the result is
     * "Reserve river".
     */
    fun reserveTitle(name: String): String = "Reserve $name"

    /**
     * Same plain template as reserveTitle; for river it gives "Reserved as river".
     */
    fun reservedAs(name: String): String = "Reserved as $name"

    // Rooms
    const val ROOM_NOT_IN = "Not in a room"
    const val ROOM_LIVE = "Live"
    const val ROOM_HOST_NICK = "host"
    const val ROOM_LEAVE = "Leave room"
    const val ROOM_FOCUS = "Focus"
    const val ROOM_EXPAND = "Expand"
    const val ROOM_MIC = "Microphone"
    const val ROOM_UNTITLED = "Untitled room"
    const val ROOM_YOU = "you"
    const val ROOM_YOU_HOSTING = "You are hosting"
    const val ROOM_FINDING_HOST = "Finding the host"

    const val LIFE_ROW_TITLE = "Proof of Life"
    const val LIFE_ROW_ON = "Current · likely human"
    const val LIFE_ROW_OFF = "Not set up"
    const val LIFE_ROW_LAPSED = "Expired · tap to renew"
    const val LIFE_SET_UP = "Set up"
    /**
     * Has the same text as REMOVE but is a separate constant, so this sheet's button wording can
     * change without affecting other Remove buttons.
     */
    const val LIFE_REMOVE = "Remove"
    const val LIFE_SKIP = "Skip"
    /**
     * Has the same text as LIFE_ROW_TITLE; the row and the sheet each have their own constant so
     * either can be reworded alone.
     */
    const val LIFE_SHEET_TITLE = "Proof of Life"
    const val LIFE_SHEET_BODY =
        "Proof of Life records that a person was physically present at a registered device " +
            "and passed its biometric or PIN at that moment. A current check earns the " +
            "likely human tribe tag. It does not establish identity or uniqueness, since one " +
            "person can hold several passkeys under several addresses. " +
            "Nothing in sidewalk.fm requires it."
    const val LIFE_ANNOUNCE = "Likely human chip is active."
    const val LIFE_CANCELLED = "The likely human chip request was cancelled."
    const val LIFE_FAILED = "Proof of Life failed."
    const val PULSE_SEND = "Send pulse"
    const val PULSE_BODY = "proof of life"
    const val PULSE_DETAIL =
        "A biometric or PIN assertion happened on a registered device at that moment, " +
            "and this message came from its qrm:// identity. It does not establish who " +
            "the person is or whether that person typed the words."
    const val PULSE_FAILED = "The pulse could not be sent."
    const val ROOM_GRANT_MIC = "Give the mic"
    const val ROOM_GRANT_CAMERA = "Give the camera"
    const val ROOM_HAND_RAISED = "Raised hand"

    const val ROOM_HERE = "Here"

    /**
     * Chooses the noun by testing for exactly 1. A count of 1 gives "1 other camera live", while 0
     * and 2 give "0 other cameras live" and "2 other cameras live". A negative count is printed
     * with the plural noun, for example "-1 other cameras live".
     */
    fun othersLive(count: Int): String =
        "$count ${if (count == 1) "other camera" else "other cameras"} live"

    const val ROOM_HERE_SEARCH = "Find someone here"

    const val ROOM_HERE_NO_MATCH = "Nobody here by that name."

    // Sidewalk shell
    const val MINI_BROADCASTING = "Your broadcast"
    const val MINI_LISTENING = "Listening"
    const val GO_LIVE = "Go live"
    const val GO_LIVE_CAMERA = "Camera"
    const val GO_LIVE_PULSES = "With Show on map enabled, your pin pulses and its audience can tap to tune in."
    const val VIEW_PROFILE = "View profile"
    const val PROFILE_LOADING = "Loading profile"
    const val PROFILE_NO_POSTS = "No live posts."
    const val PROFILE_NO_PLACED = "No live posts are on the map."
    const val PROFILE_OFFLINE = "This person is offline, so there is nothing to serve."
    const val PROFILE_REFUSED = "This profile has no response for your address."

    // Bulletin
    const val BULLETIN_TITLE = "Bulletin"
    const val BULLETIN_SUBTITLE = "Posts disappear when their authors go offline."
    const val BULLETIN_EMPTY = "Nothing here yet"
    const val BULLETIN_EMPTY_CAPTION = "Leave the first post while you are online."
    const val BULLETIN_NEW = "New post"
    const val VIEW_ON_MAP = "View on map"
    const val WAS_HERE_TITLE = "I was here"
    const val WAS_HERE_CAPTION = "Leave a short note on the map."
    const val WAS_HERE_PLACEHOLDER = "What happened here?"
    const val WAS_HERE_NEW = "I was here"
    const val BULLETIN_SEARCH = "Search Bulletin"
    const val BULLETIN_NO_MATCH = "No matches"
    const val BULLETIN_NO_MATCH_CAPTION = "Change your search or filters."
    const val FILTER_ON_MAP = "On map"
    const val FLAG_TITLE = "Choose a flag"
    const val FLAG_SEARCH = "Search countries"
    const val FLAG_NONE = "No flag"
    /**
     * This emoji lies outside the Basic Multilingual Plane, so a Kotlin String holding it has
     * length 2, as two UTF-16 chars, not 1.
     */
    const val FLAG_NONE_GLYPH = "🏳"
    const val ME_TITLE = "Me"
    const val ME_NAME = "Display name"
    const val ME_NAME_PLACEHOLDER = "Choose a display name"
    const val ME_FLAG_CAPTION = "Your chosen flag is independent of your location."

    // Tribes
    const val TRIBE_VERIFIED = "verified"
    const val TRIBE_ROOM_HOST = "room host"
    const val TRIBE_LIVE_NOW = "live now"
    const val TRIBE_PICK_TITLE = "Choose a tribe"
    const val TRIBE_PICK_PLACEHOLDER = "Search or create a tribe"
    const val ME_TRIBES = "Tribes"
    const val ME_TRIBES_CAPTION =
        "Choose your tribes here; earned tribes appear when active and cannot be selected."

    // Mentions
    const val COMPOSE_TRIBES = "Tribes"
    const val MENTION_ALLOW_TITLE = "Allow mentions"
    const val MENTION_ALLOW_BODY =
        "Let other people @ mention you. Turning this off redacts your address in their " +
            "text and stops their devices from sending posts that mention you."
    const val MENTION_PICKER_TITLE = "Mention someone"
    const val MENTION_PICKER_EMPTY = "No mentionable people match."
    const val MENTION_REDACTED = "Name withheld by choice"
    const val MENTION_UNNAMED = "Unnamed person"
    /**
     * Matches SAVE in text but is kept separate so the Me screen's button can be reworded alone.
     */
    const val ME_SAVE = "Save"
    const val ME_ADD_TRIBE = "Add tribe"

    // Notifications
    const val WAKE_PUSH = "Wake for messages"
    const val WAKE_PUSH_CAPTION =
        "Let buddies you have messaged wake this device when they cannot reach you. " +
            "Your phone connects peer-to-peer to fetch the message."
    const val WAKE_PUSH_ON_CAPTION =
        "The gateway holds this device’s push token and one SHA-256 digest per buddy. " +
            "It learns that a wake request arrived for this device and roughly when. " +
            "It cannot identify the buddy or see message content."
    const val WAKE_PUSH_DENIED = "Turn on notifications for qrm:// in Settings to use Wake for messages."
    const val WAKE_PUSH_UNAVAILABLE =
        "Wake for messages is unavailable because the gateway has no push service configured."

    // Reactions use the qrm:// kinds up, rose and heart; any other kind is shown as is.
    fun reactionLabel(kind: String): String = when (kind) {
        "up" -> "Upvote"
        "rose" -> "Rose"
        "heart" -> "Heart"
        else -> kind
    }

    const val AUDIENCE_ADD_TRIBE = "Add tribe"
    const val AUDIENCE_ADD_ROOM = "Add room"

    /**
     * The room id is inserted exactly as given, so "r42" becomes "Room r42".
     */
    fun audienceRuleRoom(roomId: String): String = "Room $roomId"
    const val AUDIENCE_TITLE = "Who can see this"
    const val AUDIENCE_RULES = "Rules"
    const val AUDIENCE_ADDITIVE = "Matching any one rule is enough."
    const val AUDIENCE_RULE_BUDDIES = "Buddies"

    /**
     * Uses the same singular test as othersLive: 1 gives "1 rule", while 0 gives "0 rules" and 3
     * gives "3 rules".
     */
    fun audienceRuleCount(count: Int): String = "$count ${if (count == 1) "rule" else "rules"}"
    const val AUDIENCE_ONLY_ME = "Only me"
    const val AUDIENCE_EMPTY = "With no rules, only you can see this."
    const val AUDIENCE_ADD_ADDRESS = "Add address"
    const val AUDIENCE_ADD_BUDDIES = "Add buddies"
    const val AUDIENCE_PUBLIC = "Anyone"
    const val AUDIENCE_TRIBE_SOFT = "Tribe rules sort the audience. Anyone can claim a tribe."
    const val AUDIENCE_REMOVE = "Remove rule"

    // Map
    const val TAB_MAP = "Map"
    const val LENS_MAP = "Map"
    const val LENS_LIST = "List"
    const val SORT_NEWEST = "Newest"
    const val SORT_OLDEST = "Oldest"
    const val SORT_MOST_REACTED = "Most reacted"

    /**
     * Uses the same exactly-1 test: 1 gives "1 post", and 0 or 12 give "0 posts" or "12 posts".
     */
    fun postCount(count: Int): String = "$count ${if (count == 1) "post" else "posts"}"

    /**
     * cell is inserted unchanged after "Near ", so "Old Town" becomes "Near Old Town".
     */
    fun placeNamed(cell: String): String = "Near $cell"
    const val CAMERA_BACKGROUND_PAUSED =
        "The camera stopped in the background while audio continued. " +
            "Viewers see your bubble instead of your picture."
    const val VIDEO_WAITING = "Waiting for video"
    const val VIDEO_ENCODER_FAILED = "The camera feed could not start."
    const val VIDEO_DECODER_FAILED = "The video could not be displayed."

    /**
     * This formatter has no singular branch; 1 gives "1 here" and 5 gives "5 here", since the
     * wording needs no plural form.
     */
    fun hereCount(count: Int): String = "$count here"

    // Compose
    const val COMPOSE_TITLE = "New post"
    const val COMPOSE_EDIT_TITLE = "Edit post"
    const val COMPOSE_PLACEHOLDER = "Write a post"
    const val COMPOSE_CAPTION = "Markdown is supported."
    const val COMPOSE_SUBMIT = "Post"
    const val COMPOSE_FAILED = "The post could not be published."
    const val COMPOSE_ON_MAP = "Place on map"
    const val COMPOSE_ON_MAP_CAPTION = "Mapped posts use City precision."
    const val COMPOSE_NO_FIX = "No location fix is available."
    /**
     * ME_ADD_TRIBE, AUDIENCE_ADD_TRIBE and this constant share the same text but are read
     * separately by their screens.
     */
    const val COMPOSE_ADD_TRIBE = "Add tribe"

    // Photo wall
    const val WALL_TITLE = "Photo Wall"
    const val WALL_ADD = "Add photo"

    const val MEDIA_NSFW_COVER = "Marked NSFW. Tap again to reveal."
    const val MEDIA_NSFW_CONFIRM = "Reveal NSFW"

    const val MAP_PRECISION = "Map precision"
    const val MAP_ROUNDING =
        "Your device rounds the location before signing it, so precise coordinates never leave."

    /**
     * This is a when expression with no else branch, so it must name every Precision value. Adding
     * a value to Precision stops this from compiling until a label is added here. Only
     * Neighborhood adds a note that the level is for buddies only.
     */
    fun precisionLabel(precision: Precision): String = when (precision) {
        Precision.Off -> "Off"
        Precision.Country -> "Country"
        Precision.City -> "City"
        Precision.Neighborhood -> "Neighborhood · buddies only"
    }

    /**
     * distance arrives already formatted and no unit is added here, so "5 km" becomes "5 km
     * across".
     */
    fun cellAcross(distance: String): String = "$distance across"
    const val MAP_NOT_LISTED = "No index node is carrying your map pin. The reason is unknown."

    /**
     * reason is appended after the colon unchanged. MAP_NOT_LISTED is the separate wording for
     * when no reason is known.
     */
    fun mapNotCarried(reason: String): String = "An index node is not carrying your map pin: $reason"
    const val ACCEPT_REQUESTS = "Accept requests"
    const val ACCEPT_REQUESTS_CAPTION = "Let other qrm:// addresses connect to you."
    const val ALWAYS_BLUR_NSFW = "Always blur NSFW"
    const val ALWAYS_BLUR_NSFW_CAPTION = "NSFW images stay covered with no reveal option."
    const val MEDIA_REVEAL = "Tap to reveal"
    const val MEDIA_NSFW_LABEL = "NSFW"
    const val MEDIA_NSFW_LOCKED = "Always blur NSFW is on"
    const val MEDIA_WAITING = "Waiting for image"
    const val NSFW_MARK = "Mark NSFW"
    const val NSFW_MARK_CAPTION = "Marked images require a second tap to reveal."

    const val MAP_SHOW = "Show on map"
    const val MAP_SHOW_CAPTION =
        "Turning this on requests location; turning it off removes you from every map."
    const val DISCOVERABLE_TITLE = "Discoverable"
    const val DISCOVERABLE_BODY =
        "Appear in search and make mentions of you link to your profile."

    const val COMPOSE_PHOTOS_CAPTION =
        "One photo fills the card; more form a swipeable carousel."
    const val COMPOSE_ADD_PHOTO = "Add photo"
    const val COMPOSE_REMOVE_PHOTO = "Remove photo"

    /**
     * Fills both numbers without comparing them or pluralising. For example, wallCount(1, 6) gives
     * "1 of 6 photos", and a used value above max is printed as it is.
     */
    fun wallCount(used: Int, max: Int): String = "$used of $max photos"
    const val WALL_CAPTION = "Caption"
    const val WALL_CAPTION_PLACEHOLDER = "Write a caption"
    const val WALL_EMPTY = "Your wall is empty"
    const val WALL_EMPTY_CAPTION = "Add a photo while you are online."
    const val WALL_EDIT = "Edit photo"

    const val POST_AUTHOR_OFFLINE = "The author is offline, so this post is gone."
    const val POST_LIVE = "The author is online, so this post is open for reading and comments."
    const val COMMENT_PLACEHOLDER = "Write a comment"
    const val COMMENT_EDIT_PLACEHOLDER = "Edit your comment"
    const val COMMENTS_OFFLINE = "Comments are unavailable while the author is offline."
    const val COMMENTS_EMPTY = "No comments yet."
}
