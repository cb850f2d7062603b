package com.lorsaro.tazaprayer.platform.audio

/** Portrait path for a muezzin. An authorised portrait without image or permission reference is a fault. */
data class MuazzinAvatar(
    val kind: PortraitKind,
    val artwork: MuazzinArtwork,
    @androidx.annotation.DrawableRes val portraitResource: Int? = null,
    /** Reference to documented rights permission, required when [portraitResource] is used. */
    val permissionReference: String? = null,
) {
    /**
     * Checked at construction, so no authorised portrait exists without both. A blank reference is
     * refused, and other kinds need neither.
     */
    init {
        if (kind == PortraitKind.AUTHORIZED_PORTRAIT) require(
            portraitResource != null && !permissionReference.isNullOrBlank(),
        ) { "An authorised portrait needs its image and a documented permission reference" }
    }
}
