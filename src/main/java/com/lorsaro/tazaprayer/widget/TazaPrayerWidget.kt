package com.lorsaro.tazaprayer.widget

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.glance.GlanceId
import androidx.glance.LocalSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import com.lorsaro.tazaprayer.getPrayerGraph

/**
 * The Taza Prayer home-screen widget.
 *
 * It renders one of fifteen layouts, picked from the size the launcher
 * provides (see [widgetLayoutFor]).
 *
 * When [contentOverride] is set it supplies the widget content; if it is
 * absent or returns null, the content is loaded from the app's repositories.
 */
class TazaPrayerWidget(
    private val contentOverride: (suspend (Context) -> WidgetContent?)? = null,
) : GlanceAppWidget() {

    override val sizeMode: SizeMode.Responsive = SizeMode.Responsive(WIDGET_SIZES)

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // An override that returns null falls back to loading from the repositories.
        val content = contentOverride?.invoke(context) ?: run {
            val graph = getPrayerGraph(context)
            loadWidgetContent(context, graph.repository, graph.preferences, graph.calendar)
        }
        // Read once before composition and floored at half size, so a system scale of 0.3 renders
        // as 0.5.
        val fontScale = context.resources.configuration.fontScale.coerceAtLeast(0.5f)

        provideContent {
            CompositionLocalProvider(LocalWidgetFontScale provides fontScale) {
                // In Responsive mode Glance composes the content once per entry in WIDGET_SIZES,
                // so this is one of those declared sizes, not the exact launcher size.
                val size = LocalSize.current
                // The layout is null for Unavailable content. The `!!` below relies on it being
                // non-null whenever content is Ready.
                val layout = (content as? WidgetContent.Ready)
                    ?.let { widgetLayoutFor(size.width, size.height) }
                // A null layout is never in HUGGING_LAYOUTS, so the refresh prompt keeps the
                // normal padding.
                WidgetCard(languageCode = languageOrNull(content), relaxPadding = layout in HUGGING_LAYOUTS) {
                    when (content) {
                        is WidgetContent.Unavailable -> RefreshPrompt(content.language)
                        is WidgetContent.Ready -> when (layout!!) {
                            WidgetLayout.SLIM_COMPACT -> SlimCompactLayout(content.data)
                            WidgetLayout.SLIM_MEDIUM -> SlimMediumLayout(content.data)
                            WidgetLayout.SLIM_WIDE -> SlimWideLayout(content.data)
                            WidgetLayout.ROW_COMPACT -> RowCompactLayout(content.data)
                            WidgetLayout.ROW_WIDE -> RowWideLayout(content.data)
                            WidgetLayout.COMPACT_ROW -> CompactRowLayout(content.data)
                            WidgetLayout.WIDE_ROW -> WideRowLayout(content.data)
                            WidgetLayout.COMPACT -> CompactLayout(content.data)
                            WidgetLayout.MEDIUM_WIDE -> MediumWideLayout(content.data)
                            WidgetLayout.MEDIUM -> MediumLayout(content.data)
                            WidgetLayout.MEDIUM_SPLIT -> MediumSplitLayout(content.data)
                            WidgetLayout.TALL_NARROW -> TallNarrowLayout(content.data)
                            WidgetLayout.TALL -> TallLayout(content.data)
                            WidgetLayout.LARGE -> LargeLayout(content.data)
                            WidgetLayout.LARGE_LIST -> LargeListLayout(content.data)
                        }
                    }
                }
            }
        }
    }
}
