/*
 * Key function that returns null for any item it gets.
 */
package chat.qrm

private object NoItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }

}
