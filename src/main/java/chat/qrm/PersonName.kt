package chat.qrm

/** The name a person is shown by: the name they publish, else their masked address. */
object PersonName {
    fun text(address: String, name: String? = null): String =
        name?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (address == Demo.buddy.address) Demo.BUDDY_NAME else Brand.mask(address)
}
