package com.lorsaro.tazaprayer.platform.audio

/** Atmospheric art for a muezzin who has no authorised portrait. */
enum class MuazzinArtwork { HARAM_ARCADE, MINARET_CALL, DAWN_MINARET }
