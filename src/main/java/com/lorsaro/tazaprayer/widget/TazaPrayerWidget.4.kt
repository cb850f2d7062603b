package com.lorsaro.tazaprayer.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.TextAlign
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.designsystem.prayerName

private val PaleLavender = Color(0xFFEAE7F7)
private val NightMuted = Color(0xFFC3C6D4)
private val LabelLavender = Color(0xFFB9B0F5)

@Composable
private fun ProgressBlock(data: WidgetPrayerData, top: Int) {
    // With no progress value nothing is drawn, not even the top spacer, so the gap of top dp
    // appears only above a shown bar.
    if (data.progress != null) {
        Column(modifier = GlanceModifier.fillMaxWidth()) {
            Spacer(GlanceModifier.height(top.dp))
            Progress(data)
        }
    }
}

@Composable
private fun Following(data: WidgetPrayerData, size: TextUnit, align: TextAlign = TextAlign.Start) {
    val prayer = data.followingPrayer
    val time = data.followingPrayerAt
    // Both the following prayer and its time are needed; if either is null the line is left out
    // entirely.
    if (prayer == null || time == null) return
    val clock = widgetClock(time, data.zoneTimeZone, data.hour12)
    // The line names the next prayer as the anchor, e.g. "After Asr · Maghrib 7:21 PM".
    val after = prayerName(data.nextPrayer, data.language)
    val name = prayerName(prayer, data.language)
    val text = copy(
        data.language,
        "Selepas $after · $name $clock",
        "After $after · $name $clock",
    )
    text(
        value = text,
        size = size,
        color = NightMuted,
        align = align,
        modifier = GlanceModifier.fillMaxWidth(),
    )
}

private fun nextDescription(data: WidgetPrayerData): String {
    val name = prayerName(data.nextPrayer, data.language)
    val clock = widgetClock(data.nextPrayerAt, data.zoneTimeZone, data.hour12)
    return copy(
        data.language,
        "Waktu solat seterusnya: $name, $clock",
        "Next prayer: $name at $clock",
    )
}

@Composable
private fun NextStack(
    data: WidgetPrayerData,
    label: TextUnit,
    name: TextUnit,
    digits: TextUnit,
    period: TextUnit,
    countdown: TextUnit,
    compactLabel: Boolean = false,
    shortCountdown: Boolean = false,
    showLabel: Boolean = true,
) {
    Column(
        GlanceModifier
            .fillMaxWidth()
            .semantics { contentDescription = nextDescription(data) }
    ) {
        if (showLabel) {
            text(
                nextLabel(data.language, compactLabel),
                label,
                LabelLavender,
                bold = true
            )
        }
        text(prayerName(data.nextPrayer, data.language), name, PaleLavender, bold = true)
        Clock(data, digits, period)
        Countdown(
            data,
            countdown,
            shortCountdown,
        )
    }
}

@Composable
private fun NextSplit(
    data: WidgetPrayerData,
    label: TextUnit,
    name: TextUnit,
    digits: TextUnit,
    period: TextUnit,
    countdown: TextUnit,
    compactLabel: Boolean = false,
    shortCountdown: Boolean = false,
    showLabel: Boolean = true,
) {
    Column(
        GlanceModifier
            .fillMaxWidth()
            .semantics { contentDescription = nextDescription(data) }
    ) {
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Hiding the label also drops its 10dp spacer, so the countdown starts at the left
            // edge.
            if (showLabel) {
                text(
                    nextLabel(data.language, compactLabel),
                    label,
                    LabelLavender,
                    bold = true,
                    modifier = GlanceModifier.width(54.dp),
                    maxLines = 2,
                )
                Spacer(GlanceModifier.width(10.dp))
            }
            Countdown(
                data,
                countdown,
                shortCountdown,
                alignEnd = true,
                modifier = GlanceModifier.fillMaxWidth(),
            )
        }
        Spacer(GlanceModifier.height(10.dp))
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            text(prayerName(data.nextPrayer, data.language), name, PaleLavender, bold = true)
            Spacer(GlanceModifier.width(12.dp))
            // The weight gives the clock whatever width remains after the name and the 12dp gap.
            Row(GlanceModifier.defaultWeight(), verticalAlignment = Alignment.CenterVertically) {
                Clock(data, digits, period)
            }
        }
    }
}
