package chat.qrm

class CountryPickerItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<String>) : (Int) -> Any? {

    public override fun `invoke`(index: Int): Any? {
        val contentTypeLambda = contentType
        // The index must be inside items; an out-of-range index throws.
        return contentTypeLambda.`invoke`(items[index])
    }
}
