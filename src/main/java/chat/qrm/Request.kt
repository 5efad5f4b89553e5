package chat.qrm

/** A message request: the sender and the messages received from them. */
data class Request(val from: String, val messages: List<Message>)
