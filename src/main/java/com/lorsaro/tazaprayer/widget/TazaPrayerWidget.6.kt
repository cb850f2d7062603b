package com.lorsaro.tazaprayer.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.defaultWeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.TextAlign
import com.lorsaro.tazaprayer.R
import com.lorsaro.tazaprayer.core.designsystem.prayerName

private val Lavender = Color(0xFFA99EFF)
private val PaleLavender = Color(0xFFEAE7F7)
private val Pearl = Color(0xFFF4F3F8)
private val NightMuted = Color(0xFFC3C6D4)
/**
 * Defaults to 1, meaning no scaling where no value is provided.
 */
internal val LocalWidgetFontScale: ProvidableCompositionLocal<Float> =
    androidx.compose.runtime.staticCompositionLocalOf { 1f }

// One row per prayer; the highlighted row gets the highlight background and brighter colours.
@Composable
private fun ColumnScope.timetableListColumn(
    data: WidgetPrayerData,
    rowHeight: Int,
    rowPadding: Int,
    digitsOnly: Boolean,
    size: TextUnit,
) {
    data.prayers.forEach { row ->
        val active = highlighted(data, row)
        // digitsOnly selects the clock's digits form instead of its full string.
        val clock = row.at.widgetClock(data.zoneTimeZone, data.hour12).let { if (digitsOnly) it.digits else it.toString() }
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(rowHeight.dp)
                .let { if (active) it.background(ImageProvider(R.drawable.widget_v2_highlight)) else it }
                .padding(horizontal = rowPadding.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name takes the spare width, so the time keeps its natural width at the right
            // edge.
            text(row.prayerId.prayerName(data.language), size, if (active) Lavender else NightMuted, active, modifier = GlanceModifier.defaultWeight())
            text(clock, size, if (active) Pearl else PaleLavender, active, align = TextAlign.End)
        }
    }
}

@Composable
private fun fontScale(): Float = LocalWidgetFontScale.current

/**
 * Only shrinks once the widget font scale reaches 1.15, dividing by it with a 7.5sp floor; below
 * that the size is left as is. For example, 9sp at scale 1.3 gives 6.9, raised to 7.5.
 */
private fun secondary(size: TextUnit, scale: Float): TextUnit =
    if (scale >= 1.15f) (size.value / scale).coerceAtLeast(7.5f).sp else size

// Cancels the widget font scale so the size stays fixed.
private fun held(size: TextUnit, scale: Float): TextUnit = (size.value / scale).sp


@Composable
internal fun SlimWideLayout(data: WidgetPrayerData) {
    val scale = fontScale()
    // The whole row carries one description of the next prayer.
    Row(
        modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp)
            .semantics { contentDescription = nextDescription(data) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lockup(13)
        Spacer(GlanceModifier.width(10.dp))
        Column(GlanceModifier.defaultWeight()) {
            // Every size in this layout goes through held, so it stays fixed whatever the widget
            // font scale.
            text(data.nextPrayer.prayerName(data.language), held(13.sp, scale), PaleLavender, true)
            Countdown(data, held(9.5f.sp, scale), true)
        }
        Spacer(GlanceModifier.width(8.dp))
        Clock(data, held(20.sp, scale), held(9.sp, scale))
    }
}

@Composable
internal fun SlimMediumLayout(data: WidgetPrayerData) {
    val scale = fontScale()
    Row(
        modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp)
            .semantics { contentDescription = nextDescription(data) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lockup(12)
        Spacer(GlanceModifier.width(8.dp))
        Column(GlanceModifier.defaultWeight()) {
            Row(verticalAlignment = Alignment.Bottom) {
                text(data.nextPrayer.prayerName(data.language), held(12.sp, scale), PaleLavender, true, modifier = GlanceModifier.padding(bottom = 1.dp))
                Spacer(GlanceModifier.width(5.dp))
                Clock(data, held(13.sp, scale), held(7.5f.sp, scale))
            }
            Countdown(data, held(9.sp, scale), true)
        }
    }
}
