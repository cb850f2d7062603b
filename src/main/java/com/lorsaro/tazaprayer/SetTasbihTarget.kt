/*
 * Passes the chosen tasbih target, which may be null, straight to the preferences.
 */
package com.lorsaro.tazaprayer

import com.lorsaro.tazaprayer.core.data.TasbihPreferences

internal suspend fun setTasbihTarget(preferences: TasbihPreferences, target: Int?) {
    preferences.setTarget(target)
}
