package chat.qrm

// Default content type: no photo has one.
internal object PhotoWallSheetNullContentType : (@ParameterName(name = "item") WallPhoto) -> Any? {
    /**
     * Returning null puts every photo under one shared content type.
     */
    override fun invoke(
        item: WallPhoto,
    ): Any? = null
}
