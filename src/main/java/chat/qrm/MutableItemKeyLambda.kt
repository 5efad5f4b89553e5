package chat.qrm

// Maps a lazy list index to the key of the item at that index.
class MutableItemKeyLambda(val key: (Any?)->Any, val items: MutableList<Any?>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Index must be within items. Keys should be unique across the list.
        return key(items[index])
    }
}
