package com.lorsaro.tazaprayer.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import com.lorsaro.tazaprayer.MainActivity
import com.lorsaro.tazaprayer.R
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import kotlin.math.roundToInt

val WIDGET_SIZES: Set<DpSize> = setOf(
    DpSize(110.dp, 40.dp), DpSize(170.dp, 40.dp), DpSize(240.dp, 40.dp),
    DpSize(110.dp, 64.dp), DpSize(240.dp, 64.dp),
    DpSize(110.dp, 88.dp), DpSize(240.dp, 88.dp),
    DpSize(110.dp, 110.dp), DpSize(240.dp, 110.dp),
    DpSize(170.dp, 150.dp), DpSize(240.dp, 150.dp),
    DpSize(110.dp, 220.dp), DpSize(170.dp, 220.dp), DpSize(240.dp, 220.dp),
    DpSize(240.dp, 300.dp)
)

private const val LARGE_FONT_SCALE = 1.15f

private val Pearl = Color(0xFFF4F3F8)
private val Lavender = Color(0xFFA99EFF)
private val PaleLavender = Color(0xFFEAE7F7)
private val NightMuted = Color(0xFFC3C6D4)
private val LabelLavender = Color(0xFFB9B0F5)
/**
 * Lavender at alpha 0x38, about 22% opacity.
 */
private val Track = Color(0x38A99EFF)

// Layouts whose card hugs its content instead of filling the widget.
private val HUGGING_LAYOUTS = setOf(
    WidgetLayout.SLIM_COMPACT, WidgetLayout.SLIM_MEDIUM, WidgetLayout.SLIM_WIDE,
    WidgetLayout.ROW_COMPACT, WidgetLayout.ROW_WIDE, WidgetLayout.COMPACT_ROW,
    WidgetLayout.WIDE_ROW, WidgetLayout.MEDIUM_WIDE, WidgetLayout.MEDIUM,
    WidgetLayout.MEDIUM_SPLIT
)

/**
 * Defaults to 1f, so text is unscaled unless a provider supplies another value.
 */
private val LocalWidgetFontScale = staticCompositionLocalOf { 1f }

private fun WidgetContent.languageOrNull(): UiLanguage? = when (this) {
    is WidgetContent.Ready -> data.language
    is WidgetContent.Unavailable -> language
}

/**
 * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a widget's non-activity
 * context. CLEAR_TOP reuses an existing MainActivity and drops any activities above it.
 */
private fun destination(context: Context, tab: String): Intent =
    Intent(context, MainActivity::class.java)
        .putExtra("widget_tab", tab)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

@Composable
private fun WidgetCard(language: UiLanguage?, hugContent: Boolean, content: @Composable () -> Unit) {
    val context = androidx.glance.LocalContext.current
    val open = actionStartActivity(destination(context, "today"))
    // A missing language falls back to English.
    val description = copy(
        language ?: UiLanguage.EN,
        "TAZA Prayer, buka Hari Ini",
        "TAZA Prayer, open Today"
    )

    // The outer box fills the widget and carries the click and description, so a tap anywhere
    // opens the app. The inner card fills only the width and takes its height from its content,
    // centred vertically.
    if (hugContent) {
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .clickable(open)
                .semantics { contentDescription = description },
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .background(ImageProvider(R.drawable.widget_v2_background))
                    .cornerRadius(24.dp),
                content = content
            )
        }
    } else {
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ImageProvider(R.drawable.widget_v2_background))
                .cornerRadius(24.dp)
                .clickable(open)
                .semantics { contentDescription = description },
            content = content
        )
    }
}

@Composable
private fun Lockup(heightDp: Int) {
    val context = androidx.glance.LocalContext.current
    // Width is height × 2.4269662, rounded. A 24 dp lockup is 58 dp wide (58.25 rounded), so the
    // artwork scales without stretching.
    Image(
        provider = ImageProvider(WidgetBrand.lockup(context, heightDp)),
        contentDescription = "TAZA Prayer",
        modifier = GlanceModifier
            .height(heightDp.dp)
            // Width follows the lockup artwork's aspect ratio.
            .width((heightDp * 2.4269662f).roundToInt().dp),
        contentScale = ContentScale.Fit
    )
}
