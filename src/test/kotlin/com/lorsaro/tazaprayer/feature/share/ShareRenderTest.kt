package com.lorsaro.tazaprayer.feature.share

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import com.lorsaro.tazaprayer.core.designsystem.TodayPresentation
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.model.TimeMarker
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareRenderTest {
    private val pearl = 0xFFF4F3F8.toInt()
    private val logo = Bitmap.createBitmap(340, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    private fun count(bitmap: Bitmap, area: RectF, color: Int): Int {
        var n = 0
        for (x in area.left.toInt() until area.right.toInt()) for (y in area.top.toInt() until area.bottom.toInt()) if (bitmap.getPixel(x, y) == color) n++
        return n
    }

    private val month = MonthlyTimetableModel(
        1447, 9, "Kuala Lumpur, Malaysia", "Ramadan 1447 AH", "18 February – 19 March 2026", UiLanguage.EN, false,
        (0 until 30).map { day ->
            val date = LocalDate.of(2026, 2, 18).plusDays(day.toLong())
            MonthlyTimetableRow(1447, 9, day + 1, date, "${day + 1} Ramadan ($date)", TimeMarker.entries.associateWith { "05:${10 + day}" })
        },
        "JAKIM e-Solat",
    )

    @Test
    fun prayerCardShowsBrandAndLogo() {
        val today = TodayPresentation("Kuala Lumpur", "Friday, 20 February 2026", "Asr", "1:02:03", TimeMarker.entries.associateWith { "12:34" }, "JAKIM", hijriDate = "2 Ramadan 1447 AH")
        val card = PrayerCardRenderer.render(prayerShareModel(today, UiLanguage.EN), logo)
        assertTrue(count(card, RectF(190f, 54f, 890f, 342f), pearl) > 2000)
        assertTrue(count(card, RectF(390f, 1204f, 690f, 1292f), Color.RED) > 2000)
    }

    @Test
    fun monthlyImageShowsBrandAndLogo() {
        val image = MonthlyTimetableRenderer.renderImage(month, logo)
        assertTrue(count(image, RectF(72f, 54f, 444f, 207f), pearl) > 1000)
        assertTrue(count(image, RectF(1041f, 1804f, 1368f, 1900f), Color.RED) > 2000)
    }
}
