package com.lorsaro.tazaprayer.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import com.lorsaro.tazaprayer.core.designsystem.copy

private val LabelLavender = Color(0xFFB9B0F5)

/** Column content of the medium split layout: header, next-prayer split, progress and the following line. */
@Composable
private fun ColumnScope.MediumSplitContent(data: WidgetPrayerData, big: Boolean, scale: Float) {
    // The Hijri date and the next-prayer label are shown only when the font scale is below 1.15.
    Header(data, logoDp = 18, designDateSize = 11.sp, showHijri = !big)
    Spacer(GlanceModifier.height(6.dp))
    NextSplit(data, label = 10.sp, name = 20.sp, digits = 30.sp, period = 12.sp,
        countdown = 11.sp, showLabel = !big)
    ProgressBlock(data, top = 6)
    Spacer(GlanceModifier.height(5.dp))
    Following(data, secondary(11.sp, scale))
}

@Composable
internal fun TallNarrowLayout(data: WidgetPrayerData) {
    val scale = fontScale()
    // At a font scale of 1.15 or more the text itself is larger, so this layout gives up padding
    // (14dp down to 10dp) and the next-prayer label to make room.
    val big = scale >= 1.15f
    Column(modifier = GlanceModifier.fillMaxSize().padding(if (big) 10.dp else 14.dp)) {
        Lockup(heightDp = 16)
        // The two weighted spacers share the leftover height equally, so the next-prayer block
        // stays centred between the lockup and a timetable held at the bottom.
        Spacer(GlanceModifier.defaultWeight())
        NextStack(data, label = 9.sp, name = 15.sp, digits = 22.sp, period = 10.sp,
            countdown = 10.sp, compactLabel = true, shortCountdown = true, showLabel = !big)
        ProgressBlock(data, top = 7)
        Spacer(GlanceModifier.defaultWeight())
        // Row padding also drops from 4 to 2 when big, so the rows still fit once the text grows.
        TimetableList(data, secondary(10.sp, scale), rowHeight = 17, digitsOnly = true,
            rowPadding = if (big) 2 else 4)
    }
}

/** Tall layout: header, centred next-prayer stack with progress, prayer list anchored to the bottom. */
@Composable
internal fun TallLayout(data: WidgetPrayerData) {
    val scale = fontScale()
    val big = scale >= 1.15f
    Column(modifier = GlanceModifier.fillMaxSize().padding(if (big) 12.dp else 16.dp)) {
        Header(data, logoDp = 16, designDateSize = 10.sp, showHijri = false)
        Spacer(GlanceModifier.defaultWeight())
        NextStack(data, label = 9.sp, name = 17.sp, digits = 26.sp, period = 11.sp,
            countdown = 11.sp, showLabel = !big)
        ProgressBlock(data, top = 7)
        Spacer(GlanceModifier.defaultWeight())
        TimetableList(data, secondary(11.sp, scale), rowHeight = 16)
    }
}

/** Large layout — next-prayer split like Medium's; timetable strip anchored to the bottom. */
@Composable
internal fun LargeLayout(data: WidgetPrayerData) {
    val scale = fontScale()
    val big = scale >= 1.15f
    // Only the horizontal padding shrinks when big; vertical padding stays 16dp either way.
    Column(modifier = GlanceModifier.fillMaxSize().padding(horizontal = if (big) 12.dp else 16.dp,
        vertical = 16.dp)) {
        Header(data, logoDp = 22, designDateSize = 12.sp, showHijri = true)
        Spacer(GlanceModifier.defaultWeight())
        NextSplit(data, label = 10.sp, name = 22.sp, digits = 32.sp,
            period = 13.sp, countdown = 12.sp)
        ProgressBlock(data, top = 10)
        Spacer(GlanceModifier.height(7.dp))
        Following(data, secondary(12.sp, scale))
        Spacer(GlanceModifier.defaultWeight())
        TimetableStrip(data, secondary(10.sp, scale), secondary(13.sp, scale))
    }
}

/** Large layout, list variant — next-prayer split with the full prayer timetable as rows at the bottom. */
@Composable
internal fun LargeListLayout(data: WidgetPrayerData) {
    val scale = fontScale()
    val big = scale >= 1.15f
    Column(modifier = GlanceModifier.fillMaxSize().padding(horizontal = if (big) 12.dp else 16.dp,
        vertical = 16.dp)) {
        Header(data, logoDp = 24, designDateSize = 12.sp, showHijri = true)
        Spacer(GlanceModifier.defaultWeight())
        // When big, the name, digits and period shrink by 2, 2 and 1 sp to offset the larger font
        // scale, and the label is hidden.
        NextSplit(data, label = 10.sp, name = if (big) 22.sp else 24.sp, digits = if (big) 32.sp else 34.sp,
            period = if (big) 13.sp else 14.sp, countdown = 12.sp, showLabel = !big)
        ProgressBlock(data, top = 10)
        Spacer(GlanceModifier.height(7.dp))
        Following(data, secondary(12.sp, scale))
        Spacer(GlanceModifier.defaultWeight())
        // Labelled timetable block
        Column(modifier = GlanceModifier.fillMaxWidth()) {
            text(copy(data.language, "WAKTU SOLAT", "PRAYER TIMES"), secondary(10.sp, scale),
                LabelLavender, true)
            Spacer(GlanceModifier.height(3.dp))
            TimetableList(data, secondary(12.sp, scale), rowHeight = 20)
        }
    }
}
