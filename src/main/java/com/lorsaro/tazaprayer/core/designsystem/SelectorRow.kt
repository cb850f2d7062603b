/*
 * One immutable row for a recording selector: muazzin profile, recording, selection flag and
 * optional badge text.
 */
package com.lorsaro.tazaprayer.core.designsystem

import com.lorsaro.tazaprayer.platform.audio.MuazzinProfile
import com.lorsaro.tazaprayer.platform.audio.Recording

internal data class SelectorRow(
    val profile: MuazzinProfile,
    val recording: Recording,
    val selected: Boolean,
    val badge: String?,
)
