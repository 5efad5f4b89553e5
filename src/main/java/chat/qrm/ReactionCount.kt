package chat.qrm

/** One reaction tally: a reaction kind and how many times it was given. */
data class ReactionCount(val kind: String, val count: Int)
