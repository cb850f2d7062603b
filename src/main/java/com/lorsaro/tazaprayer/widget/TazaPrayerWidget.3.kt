package com.lorsaro.tazaprayer.widget

import android.os.SystemClock
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.LinearProgressIndicator
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.lorsaro.tazaprayer.R
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.designsystem.prayerName
import java.time.Duration
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

private val Pearl = Color(0xFFF4F3F8)
private val Lavender = Color(0xFFA99EFF)
private val PaleLavender = Color(0xFFEAE7F7)
private val NightMuted = Color(0xFFC3C6D4)
/**
 * Same RGB as Lavender at alpha 0x38 (about 22%), so the track is a faint tint of the bar colour.
 */
private val Track = Color(0x38A99EFF)

@Composable
private fun text(
    value: String,
    size: TextUnit,
    color: Color,
    bold: Boolean = false,
    align: TextAlign = TextAlign.Start,
    modifier: GlanceModifier = GlanceModifier,
    maxLines: Int = 1
) {
    Text(
        value,
        modifier,
        TextStyle(
            color = ColorProvider(color),
            fontSize = size,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = align
        ),
        maxLines
    )
}

private fun nextLabel(language: UiLanguage, compact: Boolean): String =
    copy(language, if (compact) "SETERUSNYA" else "WAKTU SOLAT SETERUSNYA", "NEXT PRAYER")

@Composable
private fun Clock(data: WidgetPrayerData, digits: TextUnit, period: TextUnit) {
    val clock = widgetClock(data.nextPrayerAt, data.zoneTimeZone, data.hour12)
    Row(verticalAlignment = Alignment.Bottom) {
        text(clock.digits, digits, Pearl, true)
        if (clock.period != null) {
            Spacer(GlanceModifier.width(3.dp))
            // Lift the AM/PM marker so it sits near the baseline of the larger digits.
            text(
                clock.period,
                period,
                PaleLavender,
                true,
                modifier = GlanceModifier.padding(bottom = (digits.value * 0.14f).dp)
            )
        }
    }
}

@Composable
private fun Countdown(
    data: WidgetPrayerData,
    size: TextUnit,
    short: Boolean = false,
    color: Color = NightMuted,
    alignEnd: Boolean = false,
    modifier: GlanceModifier = GlanceModifier.fillMaxWidth(),
    micro: Boolean = false
) {
    val context = LocalContext.current
    // Both layouts must contain the widget_v2_countdown view, since every call below targets that
    // id.
    val views = RemoteViews(
        context.packageName,
        if (alignEnd) R.layout.widget_v2_countdown_end else R.layout.widget_v2_countdown
    )
    // Clamped at zero so a prayer time already passed shows zero rather than a negative span; e.g.
    // rendered 10:00, next 10:45 gives 2,700,000 ms.
    val remaining = Duration.between(data.renderedAt, data.nextPrayerAt).toMillis().coerceAtLeast(0L)
    // The chronometer fills %s with its own running time; micro mode shows only a minus sign
    // before it.
    val format = if (micro) "\u2212%s" else copy(data.language, "Berbaki %s", if (short) "%s left" else "%s remaining")
    // A counting-down chronometer keeps ticking without needing widget updates.
    views.setChronometer(R.id.widget_v2_countdown, SystemClock.elapsedRealtime() + remaining, format, true)
    // Without count-down mode the chronometer would count up from its future base instead of down
    // to it.
    views.setChronometerCountDown(R.id.widget_v2_countdown, true)
    // size.value is applied as sp, so callers must pass sp-based sizes.
    views.setTextViewTextSize(R.id.widget_v2_countdown, TypedValue.COMPLEX_UNIT_SP, size.value)
    views.setTextColor(R.id.widget_v2_countdown, color.toArgb())
    AndroidRemoteViews(views, modifier)
}

@Composable
private fun Progress(data: WidgetPrayerData) {
    // Without progress data no bar is drawn at all.
    val progress = data.progress ?: return
    // With no previous prayer the "from" name is left empty in the description.
    val from = data.previousPrayer?.let { prayerName(it, data.language) } ?: ""
    val to = prayerName(data.nextPrayer, data.language)
    LinearProgressIndicator(
        progress = progress,
        modifier = GlanceModifier.fillMaxWidth().height(4.dp).cornerRadius(2.dp).semantics {
            // The percentage is rounded, e.g. 0.374 reads as 37%.
            contentDescription = copy(
                data.language,
                "${(progress * 100).roundToInt()}% masa dari $from ke $to",
                "${(progress * 100).roundToInt()}% of the time from $from to $to"
            )
        },
        color = ColorProvider(Lavender),
        backgroundColor = ColorProvider(Track)
    )
}
