package com.lorsaro.tazaprayer.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.lorsaro.tazaprayer.feature.share.TazaBrandCanvas
import kotlin.math.roundToInt

/**
 * The widget's Taza brand lockup, rendered once per pixel height to a cached
 * [Bitmap] so it can be embedded as a Glance image.
 */
internal object WidgetBrand {
    private val cache = HashMap<Int, Bitmap>()

    // Logical lockup aspect (width / height).
    const val ASPECT = 2.4269662f

    /**
     * Locked because widget calls may overlap and HashMap is not thread-safe. Entries are never
     * evicted.
     */
    fun lockup(context: Context, heightDp: Int): Bitmap = synchronized(cache) {
        val density = context.resources.displayMetrics.density.coerceIn(1f, 4f)
        // Density is clamped to 1–4 and height to at least 16px. For example, 24dp at density
        // 2.625 gives 63px, and the width is round(63 × 2.4269662) = 153px.
        val px = (heightDp * density).roundToInt().coerceAtLeast(16)
        cache.getOrPut(px) {
            val width = (px * ASPECT).roundToInt()
            Bitmap.createBitmap(width, px, Bitmap.Config.ARGB_8888).also { bitmap ->
                TazaBrandCanvas.drawOfficialBrand(
                    Canvas(bitmap),
                    RectF(0f, 0f, width.toFloat(), px.toFloat()),
                )
            }
        }
    }
}
