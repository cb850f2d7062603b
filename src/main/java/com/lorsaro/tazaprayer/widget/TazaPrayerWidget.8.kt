package com.lorsaro.tazaprayer.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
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
import com.lorsaro.tazaprayer.core.designsystem.prayerName

private val PaleLavender = Color(0xFFEAE7F7)
private val LabelLavender = Color(0xFFB9B0F5)

/** Compact row layout: lockup and next prayer name on one line, stacked over
 *  the clock and the countdown. */
@Composable
private fun RowCompactLayout(data: WidgetPrayerData) {
    val s = fontScale()
    // The whole column carries one content description built by nextDescription.
    Column(
        GlanceModifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp)
            .semantics { contentDescription = nextDescription(data) },
    ) {
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Lockup(heightDp = 12)
            Spacer(GlanceModifier.width(6.dp))
            // The weight lets the name take all the width left after the lockup, so End alignment
            // pins it to the right edge.
            text(
                prayerName(data.nextPrayer, data.language), held(12.sp, s), PaleLavender,
                bold = true, align = TextAlign.End, modifier = GlanceModifier.defaultWeight(),
            )
        }
        Clock(data, digits = held(18.sp, s), period = held(8.sp, s))
        Countdown(data, size = held((9.5f).sp, s), bold = true)
    }
}

/** Wide row layout: lockup and countdown, then the "next" label (replaced by a
 *  thin spacer at large font scales), the next prayer name beside the clock,
 *  and the progress block. */
@Composable
private fun WideRowLayout(data: WidgetPrayerData) {
    val s = fontScale()
    // Font scales at or above 1.15 count as large. At 1.3, for example, the "next" label below is
    // dropped to save height.
    val large = s >= 1.15f
    Column(
        GlanceModifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics { contentDescription = nextDescription(data) },
    ) {
        // Row 1 — identity + countdown
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Lockup(heightDp = 15)
            Spacer(GlanceModifier.width(8.dp))
            // The weighted box fills the width left after the lockup and spacer, which keeps the
            // countdown on the right edge.
            Box(GlanceModifier.defaultWeight(), contentAlignment = Alignment.CenterEnd) {
                Countdown(data, size = secondary(10.sp, s), bold = true, alignEnd = true)
            }
        }
        // At large scales a 1dp spacer takes the label's place, leaving a small gap between row 1
        // and the name.
        if (!large) text(nextLabel(data.language, compact = true), 9.sp, LabelLavender, bold = true)
        else Spacer(GlanceModifier.height(1.dp))
        // Row 2 — next prayer name and the digital clock on one line.
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            // The name takes the width the clock leaves. Its 2dp bottom padding lifts it off the
            // bottom edge it shares with the clock.
            text(
                prayerName(data.nextPrayer, data.language), 18.sp, PaleLavender, bold = true,
                modifier = GlanceModifier.defaultWeight().padding(bottom = 2.dp),
            )
            Clock(data, digits = 26.sp, period = 11.sp)
        }
        ProgressBlock(data, top = 3)
    }
}
