/*
 * Allows motion unless the system animator duration scale is zero; brand motion follows the same
 * rule.
 */
package com.lorsaro.tazaprayer.core.designsystem

import android.content.Context
import android.provider.Settings

fun Context.isMotionAllowed(): Boolean =
    Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f

fun Context.isBrandMotionAllowed(): Boolean = isMotionAllowed()
