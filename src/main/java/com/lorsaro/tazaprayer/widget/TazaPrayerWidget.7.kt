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
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.TextAlign
import com.lorsaro.tazaprayer.core.designsystem.prayerName

// ── Slim ────────────────────────────────────────────────────────────────────

@Composable
private fun SlimCompactLayout(data: WidgetPrayerData) {
    val scale = fontScale()
    // The same scale goes into every held call below, so all text in this layout is sized from one
    // value.
    Column(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 3.dp)
            .semantics { contentDescription = nextDescription(data) },
    ) {
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Lockup(heightDp = 11)
            Spacer(GlanceModifier.width(4.dp))
            // With defaultWeight the name takes the width left after the lockup and the 4dp
            // spacer, so TextAlign.End pushes it to the right edge.
            text(
                prayerName(data.nextPrayer, data.language),
                size = held(11.sp, scale),
                color = PaleLavender,
                bold = true,
                align = TextAlign.End,
                modifier = GlanceModifier.defaultWeight(),
            )
        }
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Clock(data, held(12.sp, scale), held(7.sp, scale))
            // The box takes the width left after the clock, and CenterEnd keeps the countdown
            // against the right edge.
            Box(GlanceModifier.defaultWeight(), contentAlignment = Alignment.CenterEnd) {
                Countdown(data, held(9.sp, scale), alignEnd = true, micro = true)
            }
        }
    }
}

// ── Row / Wide ──────────────────────────────────────────────────────────────

@Composable
private fun RowWideLayout(data: WidgetPrayerData) {
    val scale = fontScale()
    Column(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .semantics { contentDescription = nextDescription(data) },
    ) {
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Lockup(heightDp = 13)
            Spacer(GlanceModifier.width(8.dp))
            Box(GlanceModifier.defaultWeight(), contentAlignment = Alignment.CenterEnd) {
                Countdown(data, held(10.sp, scale), true, alignEnd = true)
            }
        }
        // Bottom alignment lines up the bottom edges of the 16sp name and the 22sp clock, and the
        // name's 2dp bottom padding lifts it slightly.
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            text(
                prayerName(data.nextPrayer, data.language),
                size = held(16.sp, scale),
                color = PaleLavender,
                bold = true,
                modifier = GlanceModifier.defaultWeight().padding(bottom = 2.dp),
            )
            Clock(data, held(22.sp, scale), held(10.sp, scale))
        }
        ProgressBlock(data, top = 3)
    }
}

// ── Shared ──────────────────────────────────────────────────────────────────

private val PaleLavender = Color(0xFFEAE7F7)
