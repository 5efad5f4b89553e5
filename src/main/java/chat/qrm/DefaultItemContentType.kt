package chat.qrm

/** Uniform content type for homogeneous lists. */

val DefaultItemContentType: (Any?) -> Any? = { _ -> null }
