package com.lorsaro.tazaprayer

import androidx.datastore.preferences.core.edit
import com.lorsaro.tazaprayer.core.data.HIJRI_DATE_ADJUSTMENT
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 11: display settings saved by the settings tab reach the language reader and the theme. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class RootSettingsTest {
    @Test
    fun savedChoicesAreReadBackByLanguageAndTheme() = background {
        // Absent DARK leaves MainActivity on its dark fallback; a stored theme replaces it.
        assertEquals(null, app.presentationStore.data.first()[DARK])
        listOf("language" to "BM", "theme" to "light", "hijri_adjustment" to "5")
            .forEach { (key, value) -> app.presentationStore.edit(SaveChoiceEdit(key, value)) }

        assertEquals(UiLanguage.BM, currentUiLanguage(app))
        val stored = app.presentationStore.data.first()
        assertEquals(false, stored[DARK])
        assertEquals(1, stored[HIJRI_DATE_ADJUSTMENT])

        app.presentationStore.edit(SaveChoiceEdit("language", "EN"))
        assertEquals(UiLanguage.EN, currentUiLanguage(app))
    }
}

/** Back navigation over NavigationState; plain JVM, no app started. */
class AppBackNavigationTest {
    @Test
    fun backFromATimetableDateReopensTheTimetableSegment() {
        val dated = NavigationState("timetable", "", chosenDate = "2025-03-10", calendarSelected = true)
        assertEquals(NavigationState("timetable", ""), AppBackNavigation.back(dated))
        val child = AppBackNavigation.open(AppBackNavigation.open(NavigationState("more", ""), "info"), "licences")
        assertEquals(NavigationState("more", "info"), AppBackNavigation.back(child))
    }
}
