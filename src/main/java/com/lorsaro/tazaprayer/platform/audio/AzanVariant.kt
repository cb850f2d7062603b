package com.lorsaro.tazaprayer.platform.audio

/** Which call a recording is: the everyday Azan, or the dawn Fajr call. */
enum class AzanVariant { STANDARD, FAJR }
