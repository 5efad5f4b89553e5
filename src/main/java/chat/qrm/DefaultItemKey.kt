package chat.qrm

/** Returns null for every item. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * A stateless singleton, so one shared instance serves every caller.
     */
    override fun invoke(item: Any?): Any? = null
}
