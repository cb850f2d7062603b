package com.lorsaro.tazaprayer.widget

import com.lorsaro.tazaprayer.core.designsystem.UiLanguage

/** Widget data state: resolved prayer data, or an explicit unavailable notice. */
internal sealed interface WidgetContent {
    data class Ready(val data: WidgetPrayerData) : WidgetContent
    /**
     * Holds only the UI language, since no prayer data exists here.
     */
    data class Unavailable(val language: UiLanguage) : WidgetContent
}
