/*
 * Key function that ignores its item and always returns null.
 */
package chat.qrm

private object MemberListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
