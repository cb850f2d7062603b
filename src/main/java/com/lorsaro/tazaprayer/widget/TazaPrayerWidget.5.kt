package com.lorsaro.tazaprayer.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.TextAlign
import com.lorsaro.tazaprayer.R
import com.lorsaro.tazaprayer.core.designsystem.prayerName

private val Pearl = Color(0xFFF4F3F8)
private val Lavender = Color(0xFFA99EFF)
private val PaleLavender = Color(0xFFEAE7F7)
private val NightMuted = Color(0xFFC3C6D4)
private val LabelLavender = Color(0xFFB9B0F5)

@Composable
private fun NextSplit(
    data: WidgetPrayerData,
    name: TextUnit,
    digits: TextUnit,
    period: TextUnit,
    label: TextUnit,
    countdown: TextUnit,
    showLabel: Boolean,
    compactLabel: Boolean,
    shortCountdown: Boolean,
) {
    Column {
        if (showLabel) {
            text(nextLabel(data.language, compactLabel), label, LabelLavender, bold = true)
        }
        // With bottom alignment, the name gets bottom padding of a tenth of the digit size, so
        // 40sp digits give it 4dp.
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Lift the name slightly so its baseline sits level with the larger clock digits.
            text(
                prayerName(data.nextPrayer, data.language),
                name,
                PaleLavender, bold = true,
                modifier = GlanceModifier.defaultWeight().padding(bottom = (digits.value * 0.1f).dp),
            )
            Clock(data, digits, period)
        }
        Countdown(data, countdown, shortCountdown)
    }
}

@Composable
private fun Header(data: WidgetPrayerData, logoDp: Int, designDateSize: TextUnit, showHijri: Boolean) {
    // The date size takes the current font scale into account, so the Hijri size below is derived
    // from the scaled value.
    val dateSize = secondary(designDateSize, fontScale())
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lockup(logoDp)
        // The spacer pushes the date column to the right edge, opposite the lockup.
        Spacer(GlanceModifier.defaultWeight())
        Column(horizontalAlignment = Alignment.End) {
            text(data.gregorianShort, dateSize, NightMuted, align = TextAlign.End)
            // A blank Hijri date is skipped rather than drawn as an empty line under the Gregorian
            // date.
            if (showHijri && data.hijriDate.isNotBlank()) {
                // The Hijri line is one sp smaller than the scaled Gregorian date, so an 11sp date
                // gives a 10sp Hijri line.
                text(data.hijriDate, (dateSize.value - 1f).sp, LabelLavender, align = TextAlign.End)
            }
        }
    }
}

/** The upcoming prayer is highlighted only while it is still today's. */
private fun highlighted(data: WidgetPrayerData, row: WidgetPrayerRow): Boolean =
    row.prayerId == data.nextPrayer && !data.nextIsTomorrow

@Composable
private fun TimetableStrip(data: WidgetPrayerData, nameSize: TextUnit, timeSize: TextUnit) {
    val context = LocalContext.current
    // The whole strip is a single click target that opens the timetable, not one target per
    // prayer.
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .clickable(actionStartActivity(destination(context, "timetable"))),
    ) {
        for (row in data.prayers) {
            // When the next prayer is tomorrow's, no row in the strip is highlighted.
            val active = highlighted(data, row)
            val clock = widgetClock(row.at, data.zoneTimeZone, data.hour12)
            // Each prayer column takes an equal share of the strip width.
            val modifier = GlanceModifier.defaultWeight()
            Column(
                modifier = (if (active) modifier.background(ImageProvider(R.drawable.widget_v2_highlight)) else modifier)
                    .padding(vertical = 5.dp)
                    .semantics { contentDescription = "${prayerName(row.prayerId, data.language)} $clock" },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                text(
                    prayerName(row.prayerId, data.language),
                    nameSize,
                    if (active) Lavender else NightMuted,
                    active,
                    TextAlign.Center,
                )
                text(
                    clock.digits,
                    timeSize,
                    if (active) Pearl else PaleLavender,
                    active,
                    TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun TimetableList(
    data: WidgetPrayerData,
    size: TextUnit,
    rowHeight: Int,
    digitsOnly: Boolean = false,
    rowPadding: Int = 8,
) {
    val context = LocalContext.current
    Column(
        modifier = GlanceModifier
            .fillMaxWidth()
            .clickable(actionStartActivity(destination(context, "timetable"))),
    ) {
        timetableListContent(data, rowHeight, rowPadding, digitsOnly, size)
    }
}
