package com.lorsaro.tazaprayer.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.TextAlign
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy

private val PaleLavender = Color(0xFFEAE7F7)

@Composable
internal fun RefreshPrompt(language: UiLanguage) {
    val size = LocalSize.current
    // A widget exactly 110dp tall already takes the stacked layout.
    if (size.height >= 110.dp) {
        // Taller widgets: lockup stacked above a centred prompt.
        Column(
            modifier = GlanceModifier.fillMaxSize().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Lockup(heightDp = 20)
            Spacer(GlanceModifier.height(10.dp))
            // Up to three lines here, against two in the row.
            text(
                language.copy(
                    "Buka TAZA Prayer untuk kemas kini",
                    "Open TAZA Prayer to refresh",
                ),
                12.sp,
                PaleLavender,
                align = TextAlign.Center,
                maxLines = 3,
            )
        }
    } else {
        // Short widgets: lockup beside the prompt, which wraps to up to two lines;
        // narrower tiles get the shorter wording.
        val wide = size.width >= 240.dp
        Row(
            modifier = GlanceModifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Widths of 170dp and up get the 13dp lockup and 10.5sp text, and narrower ones get
            // 11dp and 9.5sp. A 200dp tile gets the larger sizes but still the short wording,
            // which only switches at 240dp.
            Lockup(heightDp = if (size.width >= 170.dp) 13 else 11)
            Spacer(GlanceModifier.width(8.dp))
            // The default weight lets the prompt take the width left after the lockup and spacer,
            // so long wording wraps instead of crowding the lockup.
            text(
                if (wide) {
                    language.copy(
                        "Buka TAZA Prayer untuk kemas kini",
                        "Open TAZA Prayer to refresh",
                    )
                } else {
                    language.copy(
                        "Buka untuk kemas kini",
                        "Open to refresh",
                    )
                },
                // The size is held against the user's font scale.
                held(if (size.width >= 170.dp) 10.5f.sp else 9.5f.sp, fontScale()),
                PaleLavender,
                modifier = GlanceModifier.defaultWeight(),
                maxLines = 2,
            )
        }
    }
}
