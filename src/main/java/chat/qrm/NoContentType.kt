package chat.qrm

// Default content type for lazy list items: none.
class NoContentType : Function1<Any?, Nothing?> {
    /**
     * Always null, so every item gets the same empty content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
