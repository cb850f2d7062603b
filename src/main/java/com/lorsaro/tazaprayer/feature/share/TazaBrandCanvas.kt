/*
 * Draws the brand lockup and a logo bitmap onto an android.graphics Canvas. drawOfficialBrand fits
 * the 432x178 lockup into the bounds, keeps its aspect ratio and centres it, then paints the mark
 * and the wordmark in their own nested transforms. Every save is matched by a restore, so the
 * caller's canvas matrix comes back unchanged. Each fill allocates its own Paint.
 */
package com.lorsaro.tazaprayer.feature.share

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.ui.graphics.asAndroidPath
import com.lorsaro.tazaprayer.core.designsystem.BrandArtwork
import kotlin.math.min

/**
 * The brand lockup and the company logo on an android.graphics Canvas, for the share images and the
 * widget. The lockup is laid out as TazaBrand's horizontal arrangement (432x178 source units).
 */
object TazaBrandCanvas {
    /**
     * ARGB colors; the hex literals are Long in Kotlin, so toInt keeps their 32 bits as Android
     * color ints.
     */
    private const val PEARL = 0xFFF4F3F8.toInt()
    private const val LAVENDER = 0xFFA99EFF.toInt()
    private const val GOLD = 0xFFE5BC59.toInt()

    fun drawOfficialBrand(canvas: Canvas, bounds: RectF, color: Int = PEARL) {
        // Taking the smaller ratio keeps the lockup whole: bounds of 864x178 give min(2, 1) = 1,
        // and the translate below centres it by (864 - 432) / 2 = 216 on x.
        val factor = min(bounds.width() / 432f, bounds.height() / 178f)
        canvas.save()
        canvas.translate(bounds.left + (bounds.width() - 432f * factor) / 2f, bounds.top + (bounds.height() - 178f * factor) / 2f)
        canvas.scale(factor, factor)
        canvas.save()
        // Scales before translating, so the shift is in mark units: the emblem's corner (28, 22)
        // lands at (2 x 2.64, 0) = (5.28, 0), and its 67-unit height becomes about 176.9 of the
        // 178.
        canvas.scale(2.64f, 2.64f)
        canvas.translate(-26f, -22f)
        // Later fills paint over earlier ones, so the folds cover the sides and the centre light
        // sits on top; only the sides and TAZA take the color argument.
        fill(canvas, BrandArtwork.left.asAndroidPath(), color)
        fill(canvas, BrandArtwork.right.asAndroidPath(), color)
        fill(canvas, BrandArtwork.foldLeft.asAndroidPath(), LAVENDER)
        fill(canvas, BrandArtwork.foldRight.asAndroidPath(), LAVENDER)
        fill(canvas, BrandArtwork.centre.asAndroidPath(), GOLD)
        canvas.restore()
        // Back in lockup units, the 412-wide wordmark box at 0.607 spans about 250 units, from 182
        // to about 432, and its 242 height runs from 16.7 to about 163.6.
        canvas.translate(182f, 16.7f)
        canvas.scale(0.607f, 0.607f)
        fill(canvas, BrandArtwork.taza.asAndroidPath(), color)
        fill(canvas, BrandArtwork.z.asAndroidPath(), LAVENDER)
        fill(canvas, BrandArtwork.prayer.asAndroidPath(), LAVENDER)
        fill(canvas, BrandArtwork.first.asAndroidPath(), GOLD)
        fill(canvas, BrandArtwork.second.asAndroidPath(), GOLD)
        canvas.restore()
    }

    fun drawInnovativeTechLogo(canvas: Canvas, logo: Bitmap?, bounds: RectF, cornerRadius: Float = 0f) {
        if (logo == null) return
        // Fits the whole bitmap: a 200x100 logo in 100x100 bounds gets a scale of 0.5 and is drawn
        // 100x50, centred.
        val scale = min(bounds.width() / logo.width, bounds.height() / logo.height)
        val halfWidth = logo.width * scale / 2f
        val halfHeight = logo.height * scale / 2f
        val target = RectF(bounds.centerX() - halfWidth, bounds.centerY() - halfHeight, bounds.centerX() + halfWidth, bounds.centerY() + halfHeight)
        canvas.save()
        // Clips to the fitted rectangle with rounded corners, and a radius of 0 gives a plain
        // rectangle; the surrounding save and restore remove the clip afterwards.
        canvas.clipPath(Path().apply { addRoundRect(target, cornerRadius, cornerRadius, Path.Direction.CW) })
        canvas.drawBitmap(logo, null, target, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        canvas.restore()
    }

    private fun fill(canvas: Canvas, path: Path, color: Int) {
        canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL })
    }
}
