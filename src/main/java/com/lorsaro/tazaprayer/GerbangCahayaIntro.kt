/*
 * Plays a two-second intro for the app and then calls a completion callback. A frame loop in
 * LaunchedEffect turns frame timestamps into elapsed milliseconds, held in one float state. The
 * composable reads that state, so it redraws on every frame. A local smoothstep helper turns
 * elapsed time into eased phases that drive the glow, logo, title, light sweep and final fade.
 * When decorative animations are disabled or reduced, the intro finishes at once.
 */
package com.lorsaro.tazaprayer

import android.animation.ValueAnimator
import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI

@Composable
fun GerbangCahayaIntro(start: Boolean, onFinished: () -> Unit) {
    val elapsed = remember { mutableFloatStateOf(0f) }
    val context = LocalContext.current
    // Wrapped so the running effect calls the newest callback without restarting when the caller
    // passes a new lambda.
    val finish by rememberUpdatedState(onFinished)

    LaunchedEffect(start) {
        // While start is false, elapsed stays at 0, so the opaque background and the logo at its
        // initial scale remain on screen.
        if (!start) return@LaunchedEffect
        if (!decorativeAnimationsAllowed(context)) {
            finish()
            return@LaunchedEffect
        }
        // The first frame's timestamp is the baseline, so elapsed begins at 0 whatever the origin
        // of the frame clock.
        val clock = withFrameNanos { it }
        while (elapsed.floatValue < 2_000f) {
            // Nanoseconds are divided by 1,000,000 to give milliseconds, matching the timeline
            // constants used below.
            withFrameNanos { now -> elapsed.floatValue = (now - clock) / 1_000_000f }
            // If animations are switched off while the intro is playing, the loop stops and the
            // intro finishes right away.
            if (!decorativeAnimationsAllowed(context)) break
        }
        finish()
    }

    // Smoothstep of the elapsed time between two points of the timeline.
    fun progress(from: Float, to: Float): Float {
        // For elapsed 675 on the 500 to 1200 range, t is 0.25 and the result is 0.25 squared times
        // 2.5, or 0.15625. Times outside the range clamp to 0 or 1.
        val t = ((elapsed.floatValue - from) / (to - from)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    val brand = progress(500f, 1_200f)
    val doors = progress(1_700f, 2_000f)
    // This is a half sine wave that peaks at 1 when elapsed is 1550.
    val breathing = if (elapsed.floatValue in 1_400f..1_700f) {
        kotlin.math.sin((elapsed.floatValue - 1_400f) / 300f * PI).toFloat()
    } else 0f

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = 1f - doors }
            .background(Color(0xFF111A32))
            // Swallow every touch while the intro is showing.
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            }
            .clearAndSetSemantics { contentDescription = "TAZA Prayer" },
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The glow centre rises by up to 28dp as the brand phase completes, following the
            // logo's 32dp lift.
            val center = Offset(size.width / 2f, size.height / 2f - 28.dp.toPx() * brand)
            // At its peak the glow alpha is (0.12 + 0.055) × 1, or 0.175. It fades in over the
            // first 500ms.
            val radius = minOf(size.width, size.height) * 0.48f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFFA99EFF).copy(alpha = (0.12f + 0.055f * breathing) * progress(0f, 500f)),
                        Color.Transparent
                    ),
                    center = center,
                    radius = radius
                ),
                radius = radius,
                center = center
            )
        }

        // The logo size is capped at 288dp and also by the box's constraints, so it fits on small
        // screens.
        val logoSize = minOf(288.dp, maxWidth, maxHeight)
        Image(
            painter = painterResource(R.drawable.taza_prayer_foreground),
            contentDescription = null,
            modifier = Modifier
                .size(logoSize)
                .graphicsLayer {
                    val mark = progress(0f, 500f)
                    translationY = -32.dp.toPx() * brand
                    scaleX = 1f + 0.025f * mark
                    scaleY = 1f + 0.025f * mark
                }
        )

        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append("TAZA") }
                withStyle(SpanStyle(fontWeight = FontWeight.Light)) { append(" Prayer") }
            },
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .offset(y = (logoSize.value * 0.29f).dp)
                .graphicsLayer {
                    alpha = brand
                    translationY = 8.dp.toPx() * (1f - brand)
                },
            color = Color(0xFFF4F3F8),
            fontSize = 28.sp,
            fontFamily = FontFamily.SansSerif
        )

        // The sweep is composed only inside its 400ms window.
        if (elapsed.floatValue in 1_200f..1_600f) {
            Canvas(
                Modifier
                    .widthIn(max = 320.dp)
                    .fillMaxWidth()
                    .height(240.dp)
            ) {
                val sweep = progress(1_200f, 1_600f)
                // Over the window, x moves from -0.30 to 1.30 of the width, so the band enters and
                // leaves fully off canvas. At mid-sweep x is 0.5 of the width.
                val x = size.width * (-0.30f + sweep * 1.60f)
                val band = size.width * 0.20f
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(Color.Transparent, Color(0xFFA99EFF).copy(alpha = 0.07f), Color.Transparent),
                        start = Offset(x - band, 0f),
                        end = Offset(x + band, size.height)
                    )
                )
            }
        }
    }
}

/**
 * Returns true only when animators are enabled and the duration scale is at least 1. It defaults
 * to 1 if unset, so a scale of 0.5 skips the intro.
 */
fun decorativeAnimationsAllowed(context: Context): Boolean =
    ValueAnimator.areAnimatorsEnabled() &&
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) >= 1f
