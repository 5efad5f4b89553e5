package chat.qrm

// Maps a lazy list index to the content type of the item at that index.
class MutableItemContentTypeLambda(val contentType: (Any?)->Any?, val items: MutableList<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Reads items at call time, so index must be below the current size.
        return contentType(items[index])
    }
}
