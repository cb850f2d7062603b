package com.lorsaro.tazaprayer

import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.lorsaro.tazaprayer.core.data.HIJRI_DATE_ADJUSTMENT
import com.lorsaro.tazaprayer.core.data.JapanSelection
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.widget.WidgetContent
import com.lorsaro.tazaprayer.widget.loadWidgetContent
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 11: display settings saved by the settings tab reach every reader. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class RootSettingsTest {
    private val app = RuntimeEnvironment.getApplication() as PrayerApplication

    /** The graph's stores resume on the main dispatcher, so the main looper must turn meanwhile. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> main(block: suspend CoroutineScope.() -> T): T {
        val job = CoroutineScope(Dispatchers.Main).async(block = block)
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return job.getCompleted()
    }

    @Test
    fun savedChoicesAreReadBackByLanguageWidgetAndTheme() = main {
        val graph = app.prayerGraph
        val zone = JapanSelection.TOKYO.id
        graph.preferences.selectZone(zone)
        graph.repository.refresh(zone, LocalDate.of(2025, 3, 9), LocalDate.of(2025, 3, 11))
        // Absent DARK leaves MainActivity on its dark fallback; a stored theme replaces it.
        assertEquals(null, app.presentationStore.data.first()[DARK])
        listOf("language" to "BM", "theme" to "light", "time_format" to "24", "hijri_adjustment" to "5")
            .forEach { (key, value) -> app.presentationStore.edit(SaveChoiceEdit(key, value)) }

        assertEquals(UiLanguage.BM, currentUiLanguage(app))
        val stored = app.presentationStore.data.first()
        assertEquals(false, stored[DARK])
        assertEquals(1, stored[HIJRI_DATE_ADJUSTMENT])
        val now = Instant.parse("2025-03-10T03:00:00Z")
        val data = (loadWidgetContent(app, graph.repository, graph.preferences, graph.calendar, now) as WidgetContent.Ready).data
        assertEquals(UiLanguage.BM, data.language)
        assertEquals(false, data.hour12)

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
