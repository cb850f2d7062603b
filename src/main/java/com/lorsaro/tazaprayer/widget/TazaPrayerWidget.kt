/*
 * Renders a home-screen prayer widget with Jetpack Glance, showing the next prayer, a live
 * countdown, progress since the previous prayer and, on bigger sizes, the day's timetable.
 * provideGlance loads a WidgetContent once per update, either from the override or from the app's
 * prayer graph. It then captures the system font scale and publishes it through
 * LocalWidgetFontScale. For each launcher-provided size, widgetLayoutFor picks one layout
 * composable, which WidgetCard wraps; content that is not Ready shows RefreshPrompt instead. The
 * layouts are built from shared pieces: Header, NextStack, NextSplit, Clock, Countdown,
 * ProgressBlock, Following and the timetables. Each layout shrinks its text with held or secondary
 * so that large font scales still fit the fixed widget sizes.
 */
package com.lorsaro.tazaprayer.widget

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.TypedValue
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.LinearProgressIndicator
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.lorsaro.tazaprayer.MainActivity
import com.lorsaro.tazaprayer.R
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.designsystem.prayerName
import com.lorsaro.tazaprayer.prayerGraph
import java.time.Duration
import kotlin.math.roundToInt

/**
 * The Taza Prayer home-screen widget.
 *
 * It renders one of fifteen layouts, picked from the size the launcher
 * provides (see [widgetLayoutFor]).
 *
 * When [contentOverride] is set it supplies the widget content; if it is
 * absent or returns null, the content is loaded from the app's repositories.
 */
internal class TazaPrayerWidget(
    private val contentOverride: (suspend (Context) -> WidgetContent?)? = null,
) : GlanceAppWidget() {

    /**
     * Responsive mode makes Glance compose the content once for each size in WIDGET_SIZES, so
     * LocalSize.current inside provideContent is one of those sizes rather than the exact widget
     * bounds.
     */
    override val sizeMode: SizeMode.Responsive = SizeMode.Responsive(WIDGET_SIZES)

    /**
     * Content and font scale are resolved here, before provideContent, so every responsive size
     * variant shares one loaded WidgetContent instead of loading per size.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The override wins when it yields a value; a null result or a missing override falls
        // through to loading from the graph's repository, preferences and calendar.
        val content = contentOverride?.invoke(context) ?: run {
            val graph = context.prayerGraph
            loadWidgetContent(context, graph.repository, graph.preferences, graph.calendar)
        }
        // The scale is floored at 0.5 because held and secondary divide by it; for example, a
        // reported 0.3 becomes 0.5, so held(13.sp) renders at 26sp rather than about 43sp.
        val fontScale = context.resources.configuration.fontScale.coerceAtLeast(0.5f)

        provideContent {
            // The scale is passed down as a composition local so that deeply nested layouts read
            // it through fontScale() without threading a parameter.
            CompositionLocalProvider(LocalWidgetFontScale provides fontScale) {
                val size = LocalSize.current
                // A layout is only chosen for Ready content; for Unavailable it stays null, so the
                // HUGGING_LAYOUTS check is false and the refresh prompt gets a full-size card.
                val layout = (content as? WidgetContent.Ready)
                    ?.let { widgetLayoutFor(size.width.value, size.height.value) }
                // The card is built before branching on the content, so the click action and
                // accessibility label apply to both the prompt and every layout.
                WidgetCard(language = content.languageOrNull(), hugContent = layout in HUGGING_LAYOUTS) {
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

/**
 * Fifteen responsive sizes, in widths of 110, 170 or 240dp and heights from 40 to 300dp, one per
 * WidgetLayout value. Adding a size without a matching case in widgetLayoutFor leaves it to
 * whatever that function returns for the new dimensions.
 */
val WIDGET_SIZES: Set<DpSize> = setOf(
    DpSize(110.dp, 40.dp), DpSize(170.dp, 40.dp), DpSize(240.dp, 40.dp),
    DpSize(110.dp, 64.dp), DpSize(240.dp, 64.dp),
    DpSize(110.dp, 88.dp), DpSize(240.dp, 88.dp),
    DpSize(110.dp, 110.dp), DpSize(240.dp, 110.dp),
    DpSize(170.dp, 150.dp), DpSize(240.dp, 150.dp),
    DpSize(110.dp, 220.dp), DpSize(170.dp, 220.dp), DpSize(240.dp, 220.dp),
    DpSize(240.dp, 300.dp)
)

/**
 * Threshold at which layouts switch to their large-text variants: secondary starts shrinking
 * sizes, many layouts hide the "next" label, and padding tightens. A scale of exactly 1.15 already
 * counts as large.
 */
private const val LARGE_FONT_SCALE = 1.15f

private val Pearl = Color(0xFFF4F3F8)
private val Lavender = Color(0xFFA99EFF)
private val PaleLavender = Color(0xFFEAE7F7)
private val NightMuted = Color(0xFFC3C6D4)
private val LabelLavender = Color(0xFFB9B0F5)
/**
 * Same RGB as Lavender with a partial alpha; used only as the progress indicator's unfilled track.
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
 * The default of 1f applies wherever no provider is set, for example when a layout is composed
 * outside provideGlance, so held and secondary then leave sizes unchanged.
 */
private val LocalWidgetFontScale = staticCompositionLocalOf { 1f }

/**
 * Covers both WidgetContent variants; WidgetCard falls back to UiLanguage.EN when this yields
 * null.
 */
private fun WidgetContent.languageOrNull(): UiLanguage? = when (this) {
    is WidgetContent.Ready -> data.language
    is WidgetContent.Unavailable -> language
}

/**
 * FLAG_ACTIVITY_NEW_TASK is needed because the widget starts the activity from outside an activity
 * context; CLEAR_TOP reuses an existing MainActivity on its task. The tab extra is either "today"
 * or "timetable" in this code.
 */
private fun destination(context: Context, tab: String): Intent =
    Intent(context, MainActivity::class.java)
        .putExtra(WIDGET_TAB_EXTRA, tab)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

/**
 * Every layout and the refresh prompt sit inside this card, whose whole surface opens the Today
 * tab and carries a single accessibility description.
 */
@Composable
private fun WidgetCard(language: UiLanguage?, hugContent: Boolean, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val open = actionStartActivity(destination(context, "today"))
    // copy chooses between the two strings for the given language; a null language uses EN.
    val description = (language ?: UiLanguage.EN).copy(
        "TAZA Prayer, buka Hari Ini",
        "TAZA Prayer, open Today"
    )

    // In hug mode a transparent full-size box takes the click and centres an inner box that is
    // full width but only as tall as its content, so slim and row layouts show a centred card
    // instead of a background stretched to the widget height.
    if (hugContent) {
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .clickable(open)
                .semantics { contentDescription = description },
            contentAlignment = Alignment.Center
        ) {
            // The background and corner radius go on the inner box only, so the unused space
            // around a hugging card stays transparent.
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .background(ImageProvider(R.drawable.widget_v2_background))
                    .cornerRadius(24.dp),
                content = content
            )
        }
    } else {
        // Non-hugging layouts fill the whole widget, so background, click and semantics all share
        // one full-size box.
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

/**
 * Draws the brand lockup at a requested height; the bitmap comes from WidgetBrand.lockup for that
 * height, and the width is computed so that ContentScale.Fit has no letterboxing.
 */
@Composable
private fun Lockup(heightDp: Int) {
    val context = LocalContext.current
    Image(
        provider = ImageProvider(WidgetBrand.lockup(context, heightDp)),
        contentDescription = "TAZA Prayer",
        modifier = GlanceModifier
            .height(heightDp.dp)
            // Width follows the lockup artwork's aspect ratio.
            .width((heightDp * WidgetBrand.ASPECT).roundToInt().dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * Thin wrapper over Glance Text that turns a plain Color into a ColorProvider and a flag into
 * bold. maxLines defaults to 1, so labels truncate instead of wrapping unless a caller raises it.
 */
@Composable
private fun text(
    value: String,
    size: TextUnit,
    color: Color,
    bold: Boolean = false,
    align: TextAlign = TextAlign.Start,
    modifier: GlanceModifier = GlanceModifier,
    maxLines: Int = 1
) {
    Text(
        value,
        modifier,
        TextStyle(
            color = ColorProvider(color),
            fontSize = size,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textAlign = align
        ),
        maxLines
    )
}

/**
 * Only the non-English label has a compact form; English returns "NEXT PRAYER" whether or not
 * compact is set.
 */
private fun nextLabel(language: UiLanguage, compact: Boolean): String =
    language.copy(if (compact) "SETERUSNYA" else "WAKTU SOLAT SETERUSNYA", "NEXT PRAYER")

/**
 * widgetClock formats the next prayer time in the data's zone, honouring hour12; period is null
 * when there is no AM/PM marker, and then only the digits are drawn.
 */
@Composable
private fun Clock(data: WidgetPrayerData, digits: TextUnit, period: TextUnit) {
    val clock = widgetClock(data.nextPrayerAt, data.zoneTimeZone, data.hour12)
    Row(verticalAlignment = Alignment.Bottom) {
        text(clock.digits, digits, Pearl, true)
        if (clock.period != null) {
            // Worked example of the lift below: with 26sp digits the period gets 26 × 0.14 =
            // 3.64dp of bottom padding.
            Spacer(GlanceModifier.width(3.dp))
            // Lift the AM/PM marker so it sits near the baseline of the larger digits.
            text(
                clock.period,
                period,
                PaleLavender,
                true,
                modifier = GlanceModifier.padding(bottom = (digits.value * 0.14f).dp)
            )
        }
    }
}

/**
 * The countdown is drawn with a RemoteViews Chronometer rather than Glance Text, so the launcher
 * ticks it every second between widget updates. alignEnd picks the layout resource whose text is
 * end-aligned, and micro selects the minus-prefixed format.
 */
@Composable
private fun Countdown(
    data: WidgetPrayerData,
    size: TextUnit,
    short: Boolean = false,
    color: Color = NightMuted,
    alignEnd: Boolean = false,
    modifier: GlanceModifier = GlanceModifier.fillMaxWidth(),
    micro: Boolean = false
) {
    val context = LocalContext.current
    val views = RemoteViews(
        context.packageName,
        if (alignEnd) R.layout.widget_v2_countdown_end else R.layout.widget_v2_countdown
    )
    // A next prayer time earlier than renderedAt is clamped to zero, so the chronometer base is
    // set to the current elapsed time.
    val remaining = Duration.between(data.renderedAt, data.nextPrayerAt).toMillis().coerceAtLeast(0L)
    // The chronometer replaces %s with the formatted remaining time; short picks "left" over
    // "remaining" in English only, and micro ignores language and short entirely.
    val format = if (micro) "\u2212%s" else data.language.copy("Berbaki %s", if (short) "%s left" else "%s remaining")
    // A counting-down chronometer keeps ticking without needing widget updates.
    views.setChronometer(R.id.widget_v2_countdown, SystemClock.elapsedRealtime() + remaining, format, true)
    // Without count-down mode the chronometer would count up from the base instead of down toward
    // the prayer time.
    views.setChronometerCountDown(R.id.widget_v2_countdown, true)
    // SP units are scaled by the system font scale just like Glance text, which is why callers
    // pass held or secondary sizes here as well.
    views.setTextViewTextSize(R.id.widget_v2_countdown, TypedValue.COMPLEX_UNIT_SP, size.value)
    views.setTextColor(R.id.widget_v2_countdown, color.toArgb())
    AndroidRemoteViews(views, modifier)
}

@Composable
private fun Progress(data: WidgetPrayerData) {
    // Nothing is drawn when progress is null; ProgressBlock checks the same condition so that no
    // spacer is left behind.
    val progress = data.progress ?: return
    // With no previous prayer the spoken "from" name is empty.
    val from = data.previousPrayer?.let { prayerName(it, data.language) } ?: ""
    val to = prayerName(data.nextPrayer, data.language)
    LinearProgressIndicator(
        progress = progress,
        modifier = GlanceModifier.fillMaxWidth().height(4.dp).cornerRadius(2.dp).semantics {
            // Example: progress 0.375 is read as "38% of the time from" the previous prayer to the
            // next.
            contentDescription = data.language.copy(
                "${(progress * 100).roundToInt()}% masa dari $from ke $to",
                "${(progress * 100).roundToInt()}% of the time from $from to $to"
            )
        },
        color = ColorProvider(Lavender),
        backgroundColor = ColorProvider(Track)
    )
}

/**
 * Adds a spacer of top dp above the progress bar only when there is progress, so layouts can call
 * it unconditionally without leaving a gap.
 */
@Composable
private fun ProgressBlock(data: WidgetPrayerData, top: Int) {
    if (data.progress != null) {
        Column(modifier = GlanceModifier.fillMaxWidth()) {
            Spacer(GlanceModifier.height(top.dp))
            Progress(data)
        }
    }
}

/**
 * Draws a single line naming the prayer after the next one with its time; it is skipped entirely
 * unless both the prayer and its time are present.
 */
@Composable
private fun Following(data: WidgetPrayerData, size: TextUnit, align: TextAlign = TextAlign.Start) {
    val prayer = data.followingPrayer
    val time = data.followingPrayerAt
    if (prayer == null || time == null) return
    // This clock is interpolated into the string template, so it uses the clock value's string
    // form rather than separate digits and period.
    val clock = widgetClock(time, data.zoneTimeZone, data.hour12)
    val after = prayerName(data.nextPrayer, data.language)
    val name = prayerName(prayer, data.language)
    val text = data.language.copy(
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

/**
 * Builds the one sentence a screen reader hears for the next-prayer block; the layouts set it on
 * their outer container.
 */
private fun nextDescription(data: WidgetPrayerData): String {
    val name = prayerName(data.nextPrayer, data.language)
    val clock = widgetClock(data.nextPrayerAt, data.zoneTimeZone, data.hour12)
    return data.language.copy(
        "Waktu solat seterusnya: $name, $clock",
        "Next prayer: $name at $clock",
    )
}

/**
 * Vertical next-prayer block of an optional label, the prayer name, the clock and the countdown,
 * each on its own line; it is used by the compact, medium and tall layouts.
 */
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
    // Setting the description on the column lets a screen reader announce the whole block as
    // nextDescription instead of its separate pieces.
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

/**
 * Two-row next-prayer block: the label and countdown share the top row, and the name and clock
 * share the bottom row. It is used by the wider medium and large layouts.
 */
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
            if (showLabel) {
                // The label gets a fixed 54dp width and up to two lines so that the countdown
                // beside it keeps the remaining width.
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
            // The end-aligned countdown fills the rest of the row, pushing its text to the right
            // edge.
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
            // The weighted row gives the clock all width left after the name and spacer.
            Row(GlanceModifier.defaultWeight(), verticalAlignment = Alignment.CenterVertically) {
                Clock(data, digits, period)
            }
        }
    }
}

/**
 * Lockup on the left and dates on the right, separated by a weighted spacer; designDateSize is the
 * size at normal scale and is reduced by secondary at large scales.
 */
@Composable
private fun Header(data: WidgetPrayerData, logoDp: Int, designDateSize: TextUnit, showHijri: Boolean) {
    // Example: an 11sp design size at scale 1.3 becomes 11 / 1.3 ≈ 8.46sp.
    val dateSize = secondary(designDateSize, fontScale())
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lockup(logoDp)
        Spacer(GlanceModifier.defaultWeight())
        Column(horizontalAlignment = Alignment.End) {
            text(data.gregorianShort, dateSize, NightMuted, align = TextAlign.End)
            if (showHijri && data.hijriDate.isNotBlank()) {
                // The Hijri line is drawn one sp smaller than the Gregorian date; with an 8.46sp
                // date it is about 7.46sp. It is skipped when blank or when showHijri is false.
                text(data.hijriDate, (dateSize.value - 1f).sp, LabelLavender, align = TextAlign.End)
            }
        }
    }
}

/** The upcoming prayer is highlighted only while it is still today's. */
private fun highlighted(data: WidgetPrayerData, row: WidgetPrayerRow): Boolean =
    row.prayerId == data.nextPrayer && !data.nextIsTomorrow

/**
 * Horizontal timetable with one equal-weight column per prayer in data.prayers; tapping anywhere
 * on it opens the timetable tab instead of the card's Today action.
 */
@Composable
private fun TimetableStrip(data: WidgetPrayerData, nameSize: TextUnit, timeSize: TextUnit) {
    val context = LocalContext.current
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .clickable(actionStartActivity(destination(context, "timetable"))),
    ) {
        for (row in data.prayers) {
            val active = highlighted(data, row)
            // Only the digits are shown in the strip, without the AM/PM marker, to keep the narrow
            // columns on a single line.
            val clock = widgetClock(row.at, data.zoneTimeZone, data.hour12)
            val modifier = GlanceModifier.defaultWeight()
            // Only the active column gets the highlight drawable, then all columns get the same
            // vertical padding, so the highlight spans the full cell height.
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

/**
 * Vertical timetable that opens the timetable tab on tap; rowHeight and rowPadding are in dp, and
 * digitsOnly drops the AM/PM marker.
 */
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
        timetableListColumn(data, rowHeight, rowPadding, digitsOnly, size)
    }
}

// One row per prayer; the highlighted row gets the highlight background and brighter colours.
@Composable
private fun ColumnScope.timetableListColumn(
    data: WidgetPrayerData,
    rowHeight: Int,
    rowPadding: Int,
    digitsOnly: Boolean,
    size: TextUnit,
) {
    // Each row has a fixed height, so the list's total height is rowHeight times the number of
    // prayers; for example, six prayers at 17dp take 102dp.
    data.prayers.forEach { row ->
        val active = highlighted(data, row)
        // digitsOnly keeps only the digits; otherwise the clock's full string form is used.
        val clock = widgetClock(row.at, data.zoneTimeZone, data.hour12).let { if (digitsOnly) it.digits else it.toString() }
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(rowHeight.dp)
                .let { if (active) it.background(ImageProvider(R.drawable.widget_v2_highlight)) else it }
                .padding(horizontal = rowPadding.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name takes the weighted width so that the time is pushed to the row's end.
            text(prayerName(row.prayerId, data.language), size, if (active) Lavender else NightMuted, active, modifier = GlanceModifier.defaultWeight())
            text(clock, size, if (active) Pearl else PaleLavender, active, align = TextAlign.End)
        }
    }
}

/**
 * Reads the scale published in provideGlance, or 1f when none is provided.
 */
@Composable
private fun fontScale(): Float = LocalWidgetFontScale.current

/**
 * Below LARGE_FONT_SCALE the size is unchanged; at or above it the size is divided by the scale
 * with a 7.5sp floor. For example, 10sp at 1.3 gives about 7.69sp, and 9sp at 1.3 gives 6.92sp,
 * which becomes 7.5sp. Because sp text is enlarged again by the system scale, the rendered size
 * stays near the design size.
 */
private fun secondary(size: TextUnit, scale: Float): TextUnit =
    if (scale >= LARGE_FONT_SCALE) (size.value / scale).coerceAtLeast(7.5f).sp else size

// Cancels the widget font scale so the size stays fixed.
private fun held(size: TextUnit, scale: Float): TextUnit = (size.value / scale).sp

// ── Slim ────────────────────────────────────────────────────────────────────

@Composable
internal fun SlimWideLayout(data: WidgetPrayerData) {
    // Single-row slim layout: lockup, name over countdown, then the clock at the end. Every size
    // is held, so the rendered text ignores the user's font scale and fits the 40dp height.
    val scale = fontScale()
    Row(
        modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp)
            .semantics { contentDescription = nextDescription(data) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lockup(13)
        Spacer(GlanceModifier.width(10.dp))
        Column(GlanceModifier.defaultWeight()) {
            text(prayerName(data.nextPrayer, data.language), held(13.sp, scale), PaleLavender, true)
            Countdown(data, held(9.5f.sp, scale), true)
        }
        Spacer(GlanceModifier.width(8.dp))
        // Example: at scale 1.3, held(20.sp) passes about 15.4sp, which the system scales back to
        // roughly 20sp on screen.
        Clock(data, held(20.sp, scale), held(9.sp, scale))
    }
}

@Composable
internal fun SlimMediumLayout(data: WidgetPrayerData) {
    // Medium slim layout: the name and clock share a bottom-aligned line above a short countdown,
    // all with held sizes.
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
                // One dp of bottom padding lifts the name slightly relative to the larger clock
                // digits on the shared bottom-aligned line.
                text(prayerName(data.nextPrayer, data.language), held(12.sp, scale), PaleLavender, true, modifier = GlanceModifier.padding(bottom = 1.dp))
                Spacer(GlanceModifier.width(5.dp))
                Clock(data, held(13.sp, scale), held(7.5f.sp, scale))
            }
            Countdown(data, held(9.sp, scale), true)
        }
    }
}

@Composable
private fun SlimCompactLayout(data: WidgetPrayerData) {
    // Narrowest slim layout: lockup and end-aligned name on the first line, then the clock and a
    // minus-prefixed micro countdown on the second.
    val scale = fontScale()
    Column(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 3.dp)
            .semantics { contentDescription = nextDescription(data) },
    ) {
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Lockup(heightDp = 11)
            Spacer(GlanceModifier.width(4.dp))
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
            // The weighted box takes the width left after the clock and pushes the countdown to
            // the end.
            Box(GlanceModifier.defaultWeight(), contentAlignment = Alignment.CenterEnd) {
                Countdown(data, held(9.sp, scale), alignEnd = true, micro = true)
            }
        }
    }
}

// ── Row / Wide ──────────────────────────────────────────────────────────────

@Composable
private fun RowWideLayout(data: WidgetPrayerData) {
    // Wide row layout: lockup with an end-aligned countdown, then the name and clock on one
    // bottom-aligned line, and progress when available. All sizes are held.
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

/** Compact row layout: lockup and next prayer name on one line, stacked over
 *  the clock and the countdown. */
@Composable
private fun RowCompactLayout(data: WidgetPrayerData) {
    // s is the widget font scale, and every size here goes through held.
    val s = fontScale()
    Column(
        GlanceModifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp)
            .semantics { contentDescription = nextDescription(data) },
    ) {
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Lockup(heightDp = 12)
            Spacer(GlanceModifier.width(6.dp))
            text(
                prayerName(data.nextPrayer, data.language), held(12.sp, s), PaleLavender,
                bold = true, align = TextAlign.End, modifier = GlanceModifier.defaultWeight(),
            )
        }
        Clock(data, digits = held(18.sp, s), period = held(8.sp, s))
        Countdown(data, size = held((9.5f).sp, s), short = true)
    }
}

/** Wide row layout: lockup and countdown, then the "next" label (replaced by a
 *  thin spacer at large font scales), the next prayer name beside the clock,
 *  and the progress block. */
@Composable
private fun WideRowLayout(data: WidgetPrayerData) {
    // Unlike the held layouts, this one uses fixed sp sizes for the label, name and clock, so
    // these grow with the system scale; only the countdown goes through secondary.
    val s = fontScale()
    val large = s >= LARGE_FONT_SCALE
    Column(
        GlanceModifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics { contentDescription = nextDescription(data) },
    ) {
        // Row 1 — identity + countdown
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Lockup(heightDp = 15)
            Spacer(GlanceModifier.width(8.dp))
            Box(GlanceModifier.defaultWeight(), contentAlignment = Alignment.CenterEnd) {
                Countdown(data, size = secondary(10.sp, s), short = true, alignEnd = true)
            }
        }
        // At large scales the "next" label is swapped for a 1dp spacer to save vertical room.
        if (!large) text(nextLabel(data.language, compact = true), 9.sp, LabelLavender, bold = true)
        else Spacer(GlanceModifier.height(1.dp))
        // Row 2 — next prayer name and the digital clock on one line.
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            text(
                prayerName(data.nextPrayer, data.language), 18.sp, PaleLavender, bold = true,
                modifier = GlanceModifier.defaultWeight().padding(bottom = 2.dp),
            )
            Clock(data, digits = 26.sp, period = 11.sp)
        }
        ProgressBlock(data, top = 3)
    }
}

@Composable
internal fun CompactRowLayout(data: WidgetPrayerData) {
    // The name and countdown shrink through secondary at large scales, while the clock keeps fixed
    // 20sp and 9sp sizes.
    val scale = fontScale()
    Column(
        modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)
            .semantics { contentDescription = nextDescription(data) },
    ) {
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Lockup(heightDp = 13)
            Spacer(GlanceModifier.width(6.dp))
            text(
                value = prayerName(data.nextPrayer, data.language), size = secondary(13.sp, scale),
                color = PaleLavender, bold = true, align = TextAlign.End, modifier = GlanceModifier.defaultWeight(),
            )
        }
        Clock(data = data, digits = 20.sp, period = 9.sp)
        Countdown(data = data, size = secondary(10.sp, scale), short = true)
    }
}

@Composable
internal fun CompactLayout(data: WidgetPrayerData) {
    // At large scales the padding drops from 10 to 8dp and NextStack hides its label.
    val big = fontScale() >= LARGE_FONT_SCALE
    Column(
        modifier = GlanceModifier.fillMaxSize().padding(if (big) 8.dp else 10.dp),
    ) {
        Lockup(heightDp = 13)
        // Equal weighted spacers above and below centre the next-prayer stack in the space under
        // the lockup.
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
    // Large scales reduce the vertical padding and the header gap and hide the split's label.
    val big = fontScale() >= LARGE_FONT_SCALE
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
    // At large scales both paddings shrink and the stack drops its label; the header never shows
    // the Hijri date here.
    val big = fontScale() >= LARGE_FONT_SCALE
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
    // big is decided once here and passed to MediumSplitContent together with the raw scale, which
    // that function needs for secondary.
    val big = scale >= LARGE_FONT_SCALE
    Column(
        modifier = GlanceModifier.fillMaxWidth().padding(
            horizontal = if (big) 12.dp else 16.dp, vertical = if (big) 10.dp else 12.dp,
        ),
    ) {
        MediumSplitContent(data = data, big = big, scale = scale)
    }
}

/** Column content of the medium split layout: header, next-prayer split, progress and the following line. */
@Composable
private fun ColumnScope.MediumSplitContent(data: WidgetPrayerData, big: Boolean, scale: Float) {
    // The Hijri line is only shown at normal scales, trading it for vertical room when text is
    // large.
    Header(data, logoDp = 18, designDateSize = 11.sp, showHijri = !big)
    Spacer(GlanceModifier.height(6.dp))
    NextSplit(data, label = 10.sp, name = 20.sp, digits = 30.sp, period = 12.sp,
        countdown = 11.sp, showLabel = !big)
    ProgressBlock(data, top = 6)
    Spacer(GlanceModifier.height(5.dp))
    // The following-prayer line is drawn after the progress block and is omitted when the data
    // lacks a following prayer.
    Following(data, secondary(11.sp, scale))
}

@Composable
internal fun TallNarrowLayout(data: WidgetPrayerData) {
    // Tall narrow layout: lockup, a vertically centred next-prayer stack, and a digits-only
    // timetable list at the bottom.
    val scale = fontScale()
    val big = scale >= LARGE_FONT_SCALE
    Column(modifier = GlanceModifier.fillMaxSize().padding(if (big) 10.dp else 14.dp)) {
        Lockup(heightDp = 16)
        // The two weighted spacers split the free height, centring the stack between the lockup
        // and the list.
        Spacer(GlanceModifier.defaultWeight())
        NextStack(data, label = 9.sp, name = 15.sp, digits = 22.sp, period = 10.sp,
            countdown = 10.sp, compactLabel = true, shortCountdown = true, showLabel = !big)
        ProgressBlock(data, top = 7)
        Spacer(GlanceModifier.defaultWeight())
        // Large scales shrink the row padding from 4 to 2dp so that the name and digits fit the
        // narrow width.
        TimetableList(data, secondary(10.sp, scale), rowHeight = 17, digitsOnly = true,
            rowPadding = if (big) 2 else 4)
    }
}

/** Tall layout: header, centred next-prayer stack with progress, prayer list anchored to the bottom. */
@Composable
internal fun TallLayout(data: WidgetPrayerData) {
    // At large scales the padding shrinks and the stack label is hidden; the list keeps 16dp rows
    // with full clock strings.
    val scale = fontScale()
    val big = scale >= LARGE_FONT_SCALE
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
    // The header always shows the Hijri date here, and the split keeps its label at every scale
    // because showLabel is left at its default.
    val scale = fontScale()
    val big = scale >= LARGE_FONT_SCALE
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
        // The strip's name and time sizes go through secondary independently, so both shrink at
        // large scales.
        TimetableStrip(data, secondary(10.sp, scale), secondary(13.sp, scale))
    }
}

/** Large layout, list variant — next-prayer split with the full prayer timetable as rows at the bottom. */
@Composable
internal fun LargeListLayout(data: WidgetPrayerData) {
    // Fonts for the name, clock and period step down by about 2sp at large scales, and the split
    // label is hidden.
    val scale = fontScale()
    val big = scale >= LARGE_FONT_SCALE
    Column(modifier = GlanceModifier.fillMaxSize().padding(horizontal = if (big) 12.dp else 16.dp,
        vertical = 16.dp)) {
        Header(data, logoDp = 24, designDateSize = 12.sp, showHijri = true)
        Spacer(GlanceModifier.defaultWeight())
        NextSplit(data, label = 10.sp, name = if (big) 22.sp else 24.sp, digits = if (big) 32.sp else 34.sp,
            period = if (big) 13.sp else 14.sp, countdown = 12.sp, showLabel = !big)
        ProgressBlock(data, top = 10)
        Spacer(GlanceModifier.height(7.dp))
        Following(data, secondary(12.sp, scale))
        Spacer(GlanceModifier.defaultWeight())
        // Labelled timetable block
        Column(modifier = GlanceModifier.fillMaxWidth()) {
            // The timetable heading and the rows use secondary sizes, so they shrink together at
            // large scales.
            text(data.language.copy("WAKTU SOLAT", "PRAYER TIMES"), secondary(10.sp, scale),
                LabelLavender, true)
            Spacer(GlanceModifier.height(3.dp))
            TimetableList(data, secondary(12.sp, scale), rowHeight = 20)
        }
    }
}

/**
 * Shown when content is Unavailable. Its branches depend on the responsive size: heights of 110dp
 * and up get a stacked layout, and shorter sizes get a single row.
 */
@Composable
internal fun RefreshPrompt(language: UiLanguage) {
    val size = LocalSize.current
    // Example: at 110×110 the stacked branch is used, while at 240×88 the row branch is used.
    if (size.height >= 110.dp) {
        // Taller widgets: lockup stacked above a centred prompt.
        Column(
            modifier = GlanceModifier.fillMaxSize().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // In the stacked branch the 12sp prompt is not held, so it grows with the font scale;
            // up to three lines keep it readable.
            Lockup(heightDp = 20)
            Spacer(GlanceModifier.height(10.dp))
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
            // Widths of 170dp and up get the 13dp lockup and 10.5sp text; 110dp tiles get 11dp and
            // 9.5sp. Only 240dp widths use the longer wording, so 170×64 shows the short prompt at
            // 10.5sp.
            Lockup(heightDp = if (size.width >= 170.dp) 13 else 11)
            Spacer(GlanceModifier.width(8.dp))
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
