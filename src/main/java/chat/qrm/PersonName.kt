package chat.qrm

/** The name a person is shown by: the name they publish (by default, their profile as the
 *  bulletin knows it), else their masked address. */
object PersonName {
    fun text(address: String, name: String? = QrmClient.instance?.bulletin?.profiles?.get(address)?.name): String =
        name?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (address == Demo.buddy.address) Demo.BUDDY_NAME else Brand.mask(address)
}
