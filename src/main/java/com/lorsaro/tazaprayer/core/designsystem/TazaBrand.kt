/*
 * Draws the animated brand lockup, a ribbon mark with three stars plus the wordmark, on a Compose
 * Canvas, either as a static-sized header or as a full-screen timed intro. The public composables
 * read motion and visibility from brandMotionState, get a time value from brandClock or from the
 * intro's own elapsed counter, and hand it to drawBrand. drawBrand maps that time through a fixed
 * intro timeline into ribbon, star and text progress, then delegates strokes to ribbon and glyphs
 * to star. When no intro time is given, every stage is complete and only the star twinkle follows
 * the clock.
 */
package com.lorsaro.tazaprayer.core.designsystem

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.min

/** Lets callers switch brand animation off; the system animator scale and the lifecycle also gate it. */
public val LocalBrandMotionEnabled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }
/**
 * Lets callers mark the brand as off-screen; it is combined with the lifecycle's RESUMED check, so
 * either one can stop the clock.
 */
public val LocalBrandVisible: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * Returns (motion, visible): motion needs a positive animator scale and LocalBrandMotionEnabled,
 * visible needs RESUMED and LocalBrandVisible; e.g. a scale of 0 forces motion false whatever the
 * local says.
 */
@Composable
private fun brandMotionState(): Pair<Boolean, Boolean> {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // A missing setting reads as 1, so motion defaults to on; only a scale of exactly 0 turns it
    // off.
    fun allowed(): Boolean = Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) > 0f

    // Read once on first composition; later changes arrive through the observers registered below.
    val motionEnabled = remember { mutableStateOf(allowed()) }
    // Keyed on the owner so a new owner re-reads its current state instead of keeping the old
    // one's.
    val visible = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true)
    }

    // Re-registers when owner or context change, and onDispose removes both observers so none
    // outlives the composable.
    DisposableEffect(lifecycleOwner, context) {
        // Any lifecycle event recomputes visibility and re-reads the scale, catching a setting
        // changed while the screen was paused.
        val lifecycleObserver = LifecycleEventObserver { _, _ ->
            visible.value = lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
            motionEnabled.value = allowed()
        }
        // A main-looper handler makes onChange run on the main thread, where the state writes are
        // made.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                motionEnabled.value = allowed()
            }
        }
        lifecycleOwner?.lifecycle?.addObserver(lifecycleObserver)
        // With notifyForDescendants false only this exact setting URI triggers onChange.
        context.contentResolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer)
        onDispose {
            lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
            context.contentResolver.unregisterContentObserver(observer)
        }
    }

    return (if (motionEnabled.value) LocalBrandMotionEnabled.current else false) to
        (if (visible.value) LocalBrandVisible.current else false)
}

/**
 * Yields milliseconds wrapped to 0..2800, the twinkle cycle length; e.g. 2790 plus a 16 ms frame
 * gives 6. When running turns false the effect ends and the remembered value stays frozen.
 */
@Composable
private fun brandClock(running: Boolean): Float {
    val cycleTime = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(running) {
        if (!running) return@LaunchedEffect
        // The first frame only sets the baseline, so the first delta measures a real frame gap
        // rather than time since boot.
        var previous = withFrameNanos { it }
        while (true) {
            withFrameNanos { current ->
                cycleTime.floatValue = (cycleTime.floatValue + (current - previous) / 1_000_000f) % 2800f
                previous = current
            }
        }
    }
    return cycleTime.floatValue
}

/**
 * Sizes itself by the source proportions, 432x178 horizontal or 270x356 vertical, and passes no
 * intro time, so drawBrand shows the finished lockup and only the stars animate.
 */
@Composable
fun TazaBrand(
    modifier: Modifier = Modifier,
    arrangement: BrandArrangement = BrandArrangement.Horizontal,
    dark: Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f,
) {
    // When not visible the clock stops but motion stays 1, so the twinkle holds its last value
    // instead of resetting.
    val (motionEnabled, visible) = brandMotionState()
    val time = brandClock(motionEnabled && visible)
    Canvas(
        modifier = modifier
            .aspectRatio(if (arrangement == BrandArrangement.Horizontal) 432f / 178f else 270f / 356f)
            .testTag(if (arrangement == BrandArrangement.Horizontal) "brand_horizontal" else "brand_vertical")
            .clearAndSetSemantics { contentDescription = "TAZA Prayer" },
    ) { drawBrand(arrangement, dark, time, if (motionEnabled) 1f else 0f) }
}

@Composable
fun TazaBrandHeader(compact: Boolean = false) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Only the height is fixed; the width follows from the horizontal aspect ratio.
        TazaBrand(modifier = Modifier.height(if (compact) 56.dp else 64.dp))
    }
}

/**
 * Runs the intro timeline from 0 to 3800 ms and calls onFinished once; onStarted may fire again
 * each time the screen resumes.
 */
@Composable
fun TazaBrandIntro(start: Boolean, dark: Boolean, onFinished: () -> Unit, modifier: Modifier = Modifier, onStarted: (() -> Unit)? = null) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val (motionEnabled, visible) = brandMotionState()
    // Saveable so progress and completion survive recreation; once completion is pending the
    // effect never replays the intro.
    val elapsedMilliseconds = rememberSaveable { mutableFloatStateOf(0f) }
    val completionPending = rememberSaveable { mutableStateOf(false) }
    // Updated-state holders let the running effect call the newest callbacks without being
    // restarted by them.
    val onFinishedState = rememberUpdatedState(onFinished)
    val onStartedState = rememberUpdatedState(onStarted)

    // Restarts whenever start, motion or visibility change; cancelling a running loop still
    // reaches the finally block.
    LaunchedEffect(start, motionEnabled, visible) {
        if (!start || !visible || completionPending.value) return@LaunchedEffect
        // Without motion the frame jumps to 3500, the fully drawn state, holds 650 ms, then
        // finishes; the fade never runs since it needs motion.
        if (!motionEnabled) {
            elapsedMilliseconds.floatValue = 3500f
            delay(650)
            completionPending.value = true
            onFinishedState.value.invoke()
            return@LaunchedEffect
        }
        // The block reruns on every entry to RESUMED and is cancelled on pause, which is why the
        // finally below resets partial progress.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            onStartedState.value?.invoke()
            // Waits one frame so the 0 ms frame is drawn before counting starts.
            withFrameNanos {}
            try {
                // Each frame adds a fixed 1000/60 ms, so pace follows frame count: 3800 ms takes
                // 228 frames, about 1.9 s on a 120 Hz display.
                while (elapsedMilliseconds.floatValue < 3800f) {
                    withFrameNanos {
                        elapsedMilliseconds.floatValue = (elapsedMilliseconds.floatValue + 1_000f / 60f)
                            .coerceAtMost(3800f)
                    }
                }
                // Set before the callback so the finally keeps the finished value and later reruns
                // return early.
                completionPending.value = true
                onFinishedState.value.invoke()
            } finally {
                // A lifecycle restart must not flash stale or replacement intro state.
                if (!completionPending.value) elapsedMilliseconds.floatValue = 0f
            }
        }
    }

    TazaBrandIntroFrame(elapsedMs = elapsedMilliseconds.floatValue, dark = dark, motion = motionEnabled, modifier = modifier)
}

/**
 * Stateless frame for a given elapsed time; the whole surface fades out between 3500 and 3800 ms
 * and swallows taps while shown.
 */
@Composable
fun TazaBrandIntroFrame(elapsedMs: Float, dark: Boolean, motion: Boolean = true, modifier: Modifier = Modifier) {
    // Without motion the fade stays 0, so the frame remains fully opaque at any time.
    val fadeProgress = if (motion) smoothProgress(elapsedMs, 3500f, 3800f) else 0f
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .graphicsLayer { alpha = 1f - fadeProgress }
            .background(if (dark) TazaTokens.Navy else TazaTokens.Pearl)
            .pointerInput(Unit) { } // block intro taps
            .testTag("brand_intro")
            .clearAndSetSemantics { contentDescription = "TAZA Prayer" },
        contentAlignment = Alignment.Center,
    ) {
        // Vertical lockup: 270/356 bounds, kept inside the available space.
        val requested = (maxWidth * 0.52f).coerceIn(168.dp, 280.dp)
        // Takes the smallest of the preferred width and the side and height limits, height
        // converted via 270/356; e.g. 400x500 dp gives min(208, 352, about 330.6) = 208 dp.
        val width = minOf(requested, maxWidth - 48.dp, (maxHeight - 64.dp) * 270f / 356f)
        Canvas(
            Modifier
                .width(width.coerceAtLeast(1.dp))
                .aspectRatio(270f / 356f),
        ) {
            // Without motion intro is null, so drawBrand draws every stage complete and its
            // twinkle is multiplied by 0.
            drawBrand(BrandArrangement.Vertical, dark, elapsedMs, if (motion) 1f else 0f, intro = if (motion) elapsedMs else null)
        }
    }
}

// Smoothstep of time between from and to, clamped to 0..1.
fun smoothProgress(time: Float, from: Float, to: Float): Float {
    // E.g. time 3575 from 3500 to 3800 gives t 0.25, eased to 0.15625; the midpoint 3650 eases to
    // exactly 0.5.
    val t = ((time - from) / (to - from)).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}

// One cosine pulse during the first 1200ms of every 2800ms cycle.
fun brandTwinkle(time: Float, delay: Float): Float {
    // The double modulo keeps negative inputs in range; time -100 with delay 0 maps to 2700,
    // outside the pulse, so 0. At local 600 the pulse peaks at 1.
    val local = ((time - delay) % 2800f + 2800f) % 2800f
    return if (local < 1200f) {
        ((1f - cos((local / 1200f) * 2f * Math.PI)) / 2f).toFloat()
    } else 0f
}

/**
 * Timeline in ms: ribbons 450 to 1350, TAZA and Z 1350 to 1750, PRAYER wipe 1500 to 2050, stars
 * lit from 2050 staggered by 0, 250 and 500, sweep 2875 to 3375, then twinkle.
 */
private fun DrawScope.drawBrand(
    layout: BrandArrangement,
    dark: Boolean,
    time: Float,
    motionEnabled: Float,
    intro: Float? = null,
) {
    val horizontal = layout == BrandArrangement.Horizontal
    val sourceWidth = if (horizontal) 432f else 270f
    val sourceHeight = if (horizontal) 178f else 356f
    // Uniform fit, centred on the leftover axis; e.g. 864x400 horizontal gives factor min(2,
    // 2.247) = 2, dx 0, dy 22.
    val factor = min(size.width / sourceWidth, size.height / sourceHeight)
    val dx = (size.width - sourceWidth * factor) / 2f
    val dy = (size.height - sourceHeight * factor) / 2f
    val onColor = if (dark) TazaTokens.Pearl else TazaTokens.Navy
    val prayerColor = if (dark) TazaTokens.Lavender else Color(0xFF675096)
    val starColor = Color(if (dark) 0xFFE5BC59 else 0xFF997018)

    // Outside an intro every stage is 1, so all parts draw complete.
    fun stage(a: Float, b: Float) = intro?.let { smoothProgress(it, a, b) } ?: 1f
    fun illuminated(delay: Float) = if (intro == null) 1f else smoothProgress(intro, 2050f + delay, 2300f + delay)
    // Before 2850 the star rises over 200 ms then settles to 0.62 by 350 ms later; e.g. delay 0 at
    // 2600 gives 1 times 0.62. From 2850 the twinkle runs on time shifted so its cycle starts
    // there.
    fun pulse(delay: Float): Float = if (intro != null && intro < 2850f) {
        stage(2050f + delay, 2250f + delay) * (1f - stage(2250f + delay, 2600f + delay) * 0.38f)
    } else brandTwinkle(if (intro != null) time - 2850f else time, delay) * motionEnabled

    // A light sweep across the given path once the intro has settled.
    fun holdSweep(path: Path) {
        if (intro == null) return
        // The band's centre moves from -70 to 470 source units; progress 0.5 puts it at 200.
        val progress = stage(2875f, 3375f)
        if (progress <= 0f || progress >= 1f) return
        val x = -70f + 540f * progress
        withTransform({ clipPath(path) }) {
            drawRect(
                brush = Brush.linearGradient(
                    listOf(Color.Transparent, Color.White.copy(alpha = 0.16f), Color.Transparent),
                    start = Offset(x - 42f, 0f),
                    end = Offset(x + 42f, 150f),
                ),
                topLeft = Offset(x - 80f, 0f),
                size = Size(160f, 170f),
            )
        }
    }

    // The centre star fades in early during the intro and grows to full size once illuminated.
    val starBoost = if (intro == null) 1f else illuminated(0f) * 0.86f + 0.14f
    // During the intro the centre star shows at up to 0.22 between 0 and 450 ms before
    // illumination takes over through maxOf.
    val firstStarEnergy = if (intro != null) maxOf(0.22f * stage(0f, 450f), illuminated(0f)) else 1f

    // Order matters: centre offset, then fit scale, so every later translate is in source units.
    translate(dx, dy) {
        withTransform({ scale(scaleX = factor, scaleY = factor, pivot = Offset.Zero) }) {
            // The vertical lockup shifts the mark 60 units to the right.
            translate(if (horizontal) 0f else 60f, 0f) {
                val markScale = if (horizontal) 2.64f else 2.68f
                withTransform({ scale(scaleX = markScale, scaleY = markScale, pivot = Offset.Zero) }) {
                    translate(-26f, -22f) {
                        val ribbonStage = stage(450f, 1350f)
                        val ribbonBrush = Brush.linearGradient(
                            listOf(onColor, onColor, if (dark) Color(0xFFFFF9EE) else onColor),
                            start = Offset(30f, 24f), end = Offset(78f, 89f),
                        )
                        // Each fold shares its outer ribbon's guide and progress, so both layers
                        // are revealed together.
                        ribbon(BrandArtwork.left, BrandArtwork.leftGuide, ribbonBrush, ribbonStage)
                        ribbon(BrandArtwork.right, BrandArtwork.rightGuide, ribbonBrush, ribbonStage)
                        ribbon(BrandArtwork.foldLeft, BrandArtwork.leftGuide, Brush.horizontalGradient(listOf(TazaTokens.Lavender, TazaTokens.PaleLavender), startX = 28f, endX = 80f), ribbonStage)
                        ribbon(BrandArtwork.foldRight, BrandArtwork.rightGuide, Brush.horizontalGradient(listOf(TazaTokens.PaleLavender, TazaTokens.Lavender), startX = 28f, endX = 80f), ribbonStage)
                        star(BrandArtwork.centre, Offset(54f, 58f), 10f, starColor, pulse(0f), firstStarEnergy, starBoost)
                        holdSweep(BrandArtwork.foldLeft)
                        holdSweep(BrandArtwork.foldRight)
                    }
                }
            }

            // The wordmark sits right of the mark when horizontal and below it when vertical.
            translate(if (horizontal) 182f else 0f, if (horizontal) 16.7f else 197f) {
                val textScale = if (horizontal) 0.607f else 0.655f
                withTransform({ scale(scaleX = textScale, scaleY = textScale, pivot = Offset.Zero) }) {
                    val tazaStage = stage(1350f, 1750f)
                    drawPath(BrandArtwork.taza, onColor, alpha = tazaStage)
                    drawPath(BrandArtwork.z, Brush.linearGradient(listOf(onColor, TazaTokens.Lavender, onColor), start = Offset(224f, 20f), end = Offset(270f, 126f)), alpha = tazaStage)
                    val prayerStage = stage(1500f, 2050f)
                    withTransform({
                        // The clip widens left to right across 412 units as the PRAYER stage
                        // advances.
                        clipRect(0f, 0f, prayerStage * 412f, 242f)
                    }) { drawPath(BrandArtwork.prayer, prayerColor, alpha = prayerStage) }
                    // Multiplied by the TAZA stage so these stars never appear before the text.
                    star(BrandArtwork.first, Offset(142f, 72f), 20f, starColor, pulse(250f), tazaStage * illuminated(250f), 1f)
                    star(BrandArtwork.second, Offset(354f, 72f), 20f, starColor, pulse(500f), tazaStage * illuminated(500f), 1f)
                    holdSweep(BrandArtwork.z)
                }
            }
        }
    }
}

// Reveals the ribbon along its guide path, with a lavender highlight at the leading edge.
private fun DrawScope.ribbon(path: Path, guide: Path, brush: Brush, progress: Float) {
    // Full and empty progress skip path measuring; only partial progress builds segments.
    if (progress >= 1f) { drawPath(path, brush = brush, alpha = 1f); return }
    if (progress <= 0f) return
    val measure = PathMeasure()
    measure.setPath(guide, forceClosed = false)
    val partial = Path()
    // The stroked part of the guide is clipped to the ribbon shape, so it reveals the fill; e.g.
    // guide length 100 at 0.5 strokes 0 to 50 and highlights 38 to 50.
    measure.getSegment(0f, measure.length * progress, partial, startWithMoveTo = true)
    val ribbonWidth = 28f
    withTransform({ clipPath(path) }) {
        drawPath(
            partial,
            brush = brush,
            alpha = 1f,
            style = Stroke(width = ribbonWidth, cap = StrokeCap.Round),
        )
        val travel = Path()
        measure.getSegment(
            startDistance = measure.length * (progress - 0.12f).coerceAtLeast(0f),
            stopDistance = measure.length * progress,
            destination = travel,
            startWithMoveTo = true,
        )
        drawPath(
            travel,
            color = TazaTokens.Lavender.copy(alpha = 0.20f),
            style = Stroke(width = ribbonWidth, cap = StrokeCap.Round),
        )
    }
}

// Star glyph with a radial halo, scaled around its anchor.
private fun DrawScope.star(
    path: Path,
    center: Offset,
    radius: Float,
    color: Color,
    energy: Float,
    opacity: Float,
    boost: Float,
) {
    // Nothing is drawn at zero opacity, halo included.
    if (opacity <= 0f) return
    // A dark gold means a light theme; halo and highlight are then kept weaker.
    val lightForeground = color.luminance() < 0.3f
    // Scaling about the star's centre makes boost shrink or grow it in place.
    withTransform({ scale(boost, boost, center) }) {
        val haloReadability = if (lightForeground) 0.1f else 0.22f
        val highlight = if (lightForeground) 0.04f else 0.28f
        // At full energy and opacity the halo alpha is 0.22 for the bright gold, 0.1 for the dark
        // one.
        val haloAlpha = haloReadability * energy * opacity
        if (energy > 0f) {
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(color.copy(alpha = haloAlpha), Color.Transparent),
                    center = center,
                    radius = radius * 1.6f,
                ),
                radius = radius * 1.6f,
                center = center,
            )
        }
        // Opacity runs from 0.84 of its value at rest to full at energy 1, while the colour moves
        // toward a paler gold by energy times highlight.
        drawPath(path, color = lerp(color, Color(0xFFFFDF87), energy * highlight), alpha = opacity * (0.84f + 0.16f * energy))
    }
}
