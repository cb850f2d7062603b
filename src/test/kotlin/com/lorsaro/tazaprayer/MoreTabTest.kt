package com.lorsaro.tazaprayer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.engine.QiblaMath
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Drives the app's Compose tree through its semantics, as the tab pages are reached by users. */
internal class PageDriver(private val activity: MainActivity) {
    private fun idle() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    private fun roots(view: View): List<RootForTest> =
        (if (view is RootForTest) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { roots(group.getChildAt(it)) } } ?: emptyList())

    private fun nodes(): List<SemanticsNode> {
        idle()
        return roots(activity.window.decorView).flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
    }

    fun <T : Any> waitFor(block: () -> T?): T {
        repeat(300) {
            block()?.let { return it }
            Thread.sleep(20)
            idle()
        }
        error("Timed out")
    }

    fun node(tag: String) = waitFor { nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag } }

    fun text(tag: String) = node(tag).config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

    fun anyText(part: String) = waitFor {
        nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }.firstOrNull { part in it }
    }

    fun click(tag: String) { node(tag).config[SemanticsActions.OnClick].action!!.invoke() }

    fun type(tag: String, value: String) { node(tag).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value)) }
}

/** Jobs 12, 13 and 18: the Qibla, tasbih and information pages of the more tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class MoreTabTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val page = PageDriver(activity)

    @Test
    fun tasbihTargetMarksTheDayAndResetUndoRestores() = runBlocking {
        val preferences = activity.prayerGraph.tasbihPreferences
        val today = LocalDate.now()
        val celebration = mutableStateOf<Int?>(null)
        setTasbihTarget(preferences, 3)
        repeat(3) { incrementTasbih(preferences, today, activity, celebration) }
        assertEquals(3, celebration.value)
        assertTrue(preferences.completionDays(today).first().first().completed)

        val snackbar = SnackbarHostState()
        val reset = launch { resetTasbih(preferences, today, snackbar, UiLanguage.EN) }
        while (snackbar.currentSnackbarData == null) yield()
        assertEquals(0, preferences.state(today).first().count)
        snackbar.currentSnackbarData!!.performAction()
        reset.join()
        assertEquals(3, preferences.state(today).first().count)
    }

    @Test
    fun manualQiblaLocationShowsQiblaMathBearing() {
        page.click("nav_more")
        page.click("more_qibla")
        page.type("qibla_latitude", "3.139")
        page.type("qibla_longitude", "101.6869")
        page.click("qibla_use_manual")
        val expected = "Qibla bearing %.1f° from true north".format(QiblaMath.bearing(3.139, 101.6869))
        assertEquals(expected, page.waitFor { page.text("qibla_bearing").takeIf { it == expected } })
    }

    @Test
    fun licencesPageShowsTheBundledTexts() {
        page.click("nav_more")
        page.click("more_info")
        page.click("info_link_licences")
        val shown = page.waitFor { page.text("licences_text").takeIf { it.isNotEmpty() } }
        listOf("adhan-MIT.txt", "apache-2.0.txt").forEach { asset ->
            val first = activity.assets.open("licenses/$asset").bufferedReader().use { it.readLine() }
            assertTrue(asset, first in shown)
        }
    }
}
