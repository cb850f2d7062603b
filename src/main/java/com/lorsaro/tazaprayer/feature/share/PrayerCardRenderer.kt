/*
 * Draws a fixed-size share card onto a new bitmap. render paints in layers: first the diamond
 * lattice and wash, then the brand, the location sized by locationLayout, the dates, and a rounded
 * panel with one row per marker, and finally a bottom logo. Vertical positions chain from the
 * location's measured height, so each later element depends on earlier measurements. All text goes
 * through drawBaseline, which places text by its baseline and alignment.
 */
package com.lorsaro.tazaprayer.feature.share

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.lorsaro.tazaprayer.core.model.TimeMarker

object PrayerCardRenderer {
    const val WIDTH = 1080
    const val HEIGHT = 1350

    private const val NAVY = 0xFF111A32.toInt()
    private const val NIGHT = 0xFF1C2745.toInt()
    private const val LAVENDER = 0xFFA99EFF.toInt()
    private const val PALE_LAVENDER = 0xFFEAE7F7.toInt()
    private const val PEARL = 0xFFF4F3F8.toInt()

    fun render(model: PrayerShareModel, logo: Bitmap? = null): Bitmap {
        // prayerShareModel builds one line per TimeMarker, so its output passes this check. Any
        // other count throws before drawing starts.
        require(model.prayers.size == TimeMarker.entries.size) { "Daily share must list every timetable marker including Sunrise" }
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(NAVY)
        drawGeometry(canvas)

        TazaBrandCanvas.drawOfficialBrand(canvas, RectF(190f, 54f, 890f, 342f))
        val locationLayout = locationLayout(model.location)
        canvas.save()
        // The layout's width is its 900 px wrap width, so this offset is (1080 - 900) / 2 = 90 px.
        canvas.translate((WIDTH - locationLayout.width) / 2f, 354f)
        locationLayout.draw(canvas)
        canvas.restore()

        // The dates follow the location's real height, so a two-line location pushes them down.
        val dateY = 354f + locationLayout.height
        drawCentered(canvas, model.gregorianDate, dateY + 58f, 42f, PEARL, Typeface.create("sans-serif-medium", Typeface.NORMAL))
        if (model.hijriDate.isNotBlank()) {
            drawCentered(canvas, model.hijriDate, dateY + 112f, 36f, LAVENDER, Typeface.create("sans-serif", Typeface.NORMAL))
        }

        // The panel starts 158 px below dateY but never above 590. For example, a 60 px location
        // gives a dateY of 414, and 414 + 158 = 572 is raised to 590.
        val panelTop = (dateY + 158f).coerceAtLeast(590f)
        val panel = RectF(76f, panelTop, WIDTH - 76f, HEIGHT - 182f)
        val panelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = NIGHT
            style = Paint.Style.FILL
        }
        canvas.drawRoundRect(panel, 36f, 36f, panelPaint)
        // The same paint is reused for the outline, so the outline is drawn only after the fill.
        panelPaint.apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            color = Color.argb(115, 169, 158, 255)
        }
        canvas.drawRoundRect(panel, 36f, 36f, panelPaint)

        // This leaves a 20 px inset at the top and bottom. For example, a 578 px panel split into
        // 6 rows gives about 90 px each.
        val rowHeight = (panel.height() - 40f) / model.prayers.size
        model.prayers.forEachIndexed { index, line ->
            val centerY = panel.top + 20f + (index + 0.5f) * rowHeight
            // Sunrise gets smaller, non-bold text with a LAVENDER name, which sets it apart from
            // the other rows.
            val isSunrise = line.marker == TimeMarker.SUNRISE
            drawBaseline(
                canvas,
                line.name,
                118f + 4f,
                centerY + 15f,
                if (isSunrise) 38f else 42f,
                if (isSunrise) LAVENDER else PALE_LAVENDER,
                Typeface.create("sans-serif-medium", Typeface.NORMAL),
                Paint.Align.LEFT,
            )
            // Times are right-aligned at x 958, which is 46 px inside the panel's right edge at
            // 1004. Names start at x 122.
            drawBaseline(
                canvas,
                line.time,
                958f,
                centerY + 17f,
                if (isSunrise) 42f else 48f,
                PEARL,
                Typeface.create("sans-serif", if (isSunrise) Typeface.NORMAL else Typeface.BOLD),
                Paint.Align.RIGHT,
            )
            // Dividers sit on the boundaries between rows, so no divider follows the last row.
            if (index < model.prayers.lastIndex) {
                val y = panel.top + 20f + (index + 1) * rowHeight
                val divider = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.argb(45, 234, 231, 247)
                    strokeWidth = 2f
                }
                canvas.drawLine(panel.left + 42f, y, panel.right - 42f, y, divider)
            }
        }
        TazaBrandCanvas.drawInnovativeTechLogo(canvas, logo, RectF(390f, 1204f, 690f, 1292f), 12f)
        return bitmap
    }

    /**
     * Tries text sizes 50, 48, and so on down to 30, stopping once the text wraps into at most two
     * lines. At size 30 it returns whatever it has, so a long location can still take three or
     * more lines.
     */
    internal fun locationLayout(text: String): StaticLayout {
        var size = 50f
        while (true) {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = PEARL
                textSize = size
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
            }
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, 900)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .setLineSpacing(0f, 1.08f)
                .build()
            if (layout.lineCount <= 2 || size <= 30f) return layout
            size -= 2f
        }
    }

    private fun drawCentered(canvas: Canvas, text: String, baseline: Float, size: Float, color: Int, typeface: Typeface) {
        drawBaseline(canvas, text, WIDTH / 2f, baseline, size, color, typeface, Paint.Align.CENTER)
    }

    /**
     * Builds a new Paint for each call. x is the anchor for the chosen alignment, and baseline is
     * the text baseline, not the top of the text.
     */
    private fun drawBaseline(
        canvas: Canvas,
        text: String,
        x: Float,
        baseline: Float,
        size: Float,
        color: Int,
        typeface: Typeface,
        align: Paint.Align,
    ) {
        canvas.drawText(text, x, baseline, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            this.typeface = typeface
            textAlign = align
        })
    }

    /**
     * Draws a lattice of diamond outlines and then a vertical gradient wash over the whole canvas.
     */
    private fun drawGeometry(canvas: Canvas) {
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            color = Color.argb(26, 169, 158, 255)
        }
        val tile = 180f
        // Starting before the edges lets partial diamonds reach both sides: x runs from -180 to
        // 1260 and y from -90 to 1350, nine values each.
        var x = -tile
        while (x <= WIDTH + tile) {
            var y = -tile / 2f
            while (y <= HEIGHT + tile / 2f) {
                // Diamond outline inside each grid cell
                val path = Path().apply {
                    // Each diamond is 108 px across, which leaves a 72 px gap to the next cell.
                    moveTo(x, y + 54f)
                    lineTo(x + 54f, y)
                    lineTo(x + 108f, y + 54f)
                    lineTo(x + 54f, y + 108f)
                    close()
                }
                canvas.drawPath(path, stroke)
                y += tile
            }
            x += tile
        }
        val wash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Alpha rises from 0 at the top to 22 at the bottom, so the tint deepens downward.
            shader = LinearGradient(0f, 0f, 0f, HEIGHT.toFloat(), Color.argb(0, 169, 158, 255), Color.argb(22, 169, 158, 255), Shader.TileMode.CLAMP)
        }
        canvas.drawRect(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat(), wash)
    }
}
