package com.lorsaro.tazaprayer.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.TextAlign
import com.lorsaro.tazaprayer.core.designsystem.prayerName

private val PaleLavender = Color(0xFFEAE7F7)

@Composable
internal fun CompactRowLayout(data: WidgetPrayerData) {
    val scale = fontScale()
    Column(
        modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)
            .semantics { contentDescription = nextDescription(data) },
    ) {
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Lockup(heightDp = 13)
            Spacer(GlanceModifier.width(6.dp))
            // Default weight lets the name fill the width left after the lockup and spacer, and
            // End alignment pins it to the right edge.
            text(
                value = prayerName(data.nextPrayer, data.language), size = secondary(13.sp, scale),
                color = PaleLavender, bold = true, align = TextAlign.End, modifier = GlanceModifier.defaultWeight(),
            )
        }
        Clock(data = data, digits = 20.sp, period = 9.sp)
        Countdown(data = data, size = secondary(10.sp, scale), shortForm = true)
    }
}

@Composable
internal fun CompactLayout(data: WidgetPrayerData) {
    // At a font scale of 1.15 or above, the layout tightens its padding and drops the label so the
    // larger text still fits the compact cell.
    val big = fontScale() >= 1.15f
    Column(
        modifier = GlanceModifier.fillMaxSize().padding(if (big) 8.dp else 10.dp),
    ) {
        Lockup(heightDp = 13)
        // Equal weights above and below centre the next-prayer block vertically in the leftover
        // height.
        Spacer(GlanceModifier.defaultWeight())
        NextStack(
            data = data, label = 9.sp, name = 14.sp, digits = 20.sp, period = 9.sp,
            countdown = 10.sp, compactLabel = true, shortCountdown = true, showLabel = !big,
        )
        Spacer(GlanceModifier.defaultWeight())
    }
}

@Composable
internal fun MediumWideLayout(data: WidgetPrayerData) {
    // This uses the same 1.15 threshold as the other layouts. Here it also halves the gap under
    // the header from 4 dp to 2 dp.
    val big = fontScale() >= 1.15f
    Column(
        modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = if (big) 8.dp else 10.dp),
    ) {
        Header(data = data, logoDp = 15, designDateSize = 10.sp, showHijri = false)
        Spacer(GlanceModifier.height(if (big) 2.dp else 4.dp))
        NextSplit(
            data = data, label = 9.sp, name = 18.sp, digits = 26.sp, period = 11.sp, countdown = 10.sp,
            compactLabel = true, shortCountdown = true, showLabel = !big,
        )
        ProgressBlock(data = data, top = 5)
    }
}

@Composable
internal fun MediumLayout(data: WidgetPrayerData) {
    val big = fontScale() >= 1.15f
    Column(
        modifier = GlanceModifier.fillMaxWidth().padding(
            horizontal = if (big) 12.dp else 16.dp, vertical = if (big) 10.dp else 12.dp,
        ),
    ) {
        Header(data = data, logoDp = 16, designDateSize = 11.sp, showHijri = false)
        Spacer(GlanceModifier.height(6.dp))
        NextStack(
            data = data, label = 9.sp, name = 17.sp, digits = 26.sp, period = 11.sp,
            countdown = 11.sp, showLabel = !big,
        )
        ProgressBlock(data = data, top = 6)
    }
}

@Composable
internal fun MediumSplitLayout(data: WidgetPrayerData) {
    val scale = fontScale()
    // Both the flag and the raw scale are passed on, so the split content can size its text from
    // either.
    val big = scale >= 1.15f
    Column(
        modifier = GlanceModifier.fillMaxWidth().padding(
            horizontal = if (big) 12.dp else 16.dp, vertical = if (big) 10.dp else 12.dp,
        ),
    ) {
        mediumSplitContent(data = data, big = big, scale = scale)
    }
}
