package chat.qrm

// Default content type: no photo has one.
internal object PhotoWallStripNullContentType : (@ParameterName(name = "item") WallPhoto) -> Any? {
    /**
     * Returning null puts every photo in the strip under one content type.
     */
    override fun invoke(
        item: WallPhoto,
    ): Any? = null
}
