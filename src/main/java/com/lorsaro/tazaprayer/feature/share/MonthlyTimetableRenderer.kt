/*
 * Draws a month of prayer times onto an Android Canvas and packages the result as a bitmap or a
 * one-page PDF. Both outputs go through draw, which paints the background, then the header, then a
 * table whose top depends on the header height, then the footer. The layout is computed once on a
 * fixed-size canvas. The PDF path scales that same drawing down instead of laying it out again.
 * The public headerBottom and tableTop functions repeat the header measurement so callers can know
 * where the table will start.
 */
package com.lorsaro.tazaprayer.feature.share

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout.Alignment
import android.text.StaticLayout
import android.text.TextPaint
import com.lorsaro.tazaprayer.core.model.TimeMarker
import kotlin.math.min

/**
 * Monthly timetable renderer shared by the share image and the PDF export.
 * All coordinates are on a 1440×1920 canvas; rows share the table height and
 * the typography shrinks to fit.
 */
object MonthlyTimetableRenderer {

    /**
     * Measured header positions: the wrapped location text and the title and range baselines below
     * it. The bottom value decides how far down the table begins.
     */
    class HeaderLayout(
        val location: StaticLayout,
        val titleBaseline: Float,
        val rangeBaseline: Float,
        val bottom: Float,
    )

    const val WIDTH = 1440
    const val HEIGHT = 1920
    /**
     * Page size in PDF points. The 1440×1920 drawing is scaled to fit this page.
     */
    const val PDF_WIDTH = 595
    const val PDF_HEIGHT = 842

    private const val LEFT = 72f
    private const val RIGHT = 1368f
    private const val HEADER_ROW = 60f
    /**
     * The table stops here so the footer text, which starts at y 1798, has its own space.
     */
    private const val TABLE_BOTTOM = 1746f
    /**
     * The table never starts higher than this, even when the header is short.
     */
    private const val MIN_TABLE_TOP = 292f
    /**
     * Width reserved for the date column. The rest of the table width is split evenly among the
     * time columns.
     */
    private const val DATE_COLUMN = 372f
    private const val PDF_MARGIN = 24f

    private class Palette(
        val background: Int,
        val headerInk: Int,
        val headerSub: Int,
        val tableFill: Int,
        val tableBorder: Int,
        val columnFill: Int,
        val columnInk: Int,
        val rowAlt: Int,
        val rowInk: Int,
        val dateInk: Int,
        val separator: Int,
        val footerInk: Int,
        val wordmark: Int,
    )

    private val share = Palette(
        background = 0xFF111A32.toInt(),
        headerInk = 0xFFF4F3F8.toInt(),
        headerSub = 0xFFA99EFF.toInt(),
        tableFill = 0xFF1C2745.toInt(),
        tableBorder = 0x73A99EFF,
        columnFill = 0xFFA99EFF.toInt(),
        columnInk = 0xFF111A32.toInt(),
        rowAlt = 0x12F4F3F8,
        rowInk = 0xFFF4F3F8.toInt(),
        dateInk = 0xFFEAE7F7.toInt(),
        separator = 0x28EAE7F7,
        footerInk = 0xD7EAE7F7.toInt(),
        wordmark = 0xFFF4F3F8.toInt(),
    )

    /**
     * The print palette keeps the share palette's headerInk and wordmark because, in print mode,
     * drawHeader paints its own filled band behind the header text.
     */
    private val print = Palette(
        background = 0xFFFFFFFF.toInt(),
        headerInk = 0xFFF4F3F8.toInt(),
        headerSub = 0xFFEAE7F7.toInt(),
        tableFill = 0xFFFFFFFF.toInt(),
        tableBorder = 0x5A111A32,
        columnFill = 0xFFEAE7F7.toInt(),
        columnInk = 0xFF111A32.toInt(),
        rowAlt = 0xFFF6F5FA.toInt(),
        rowInk = 0xFF111A32.toInt(),
        dateInk = 0xFF111A32.toInt(),
        separator = 0x2D111A32,
        footerInk = 0xDC111A32.toInt(),
        wordmark = 0xFFF4F3F8.toInt(),
    )

    /**
     * The bitmap holds 1440 × 1920 × 4 bytes, about 11 MB, and is owned by the caller.
     */
    fun renderImage(model: MonthlyTimetableModel, logo: Bitmap?): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap), model, logo, printTheme = false)
        return bitmap
    }

    /**
     * The returned document is still open. The caller has to write it out and close it.
     */
    fun renderPdf(model: MonthlyTimetableModel, logo: Bitmap?): PdfDocument {
        val document = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(PDF_WIDTH, PDF_HEIGHT, 1).create()
        val page = document.startPage(pageInfo)
        val canvas = page.canvas
        canvas.drawColor(0xFFFFFFFF.toInt())
        // Fit the intact layout inside the page margins, centred, without reflowing.
        val scale = min((PDF_WIDTH - 2 * PDF_MARGIN) / WIDTH, (PDF_HEIGHT - 2 * PDF_MARGIN) / HEIGHT)
        // Restoring the canvas afterwards keeps the translate and scale from affecting anything
        // drawn on the page later.
        canvas.save()
        // Worked example: the scale is min(547/1440, 794/1920) ≈ 0.380, so width is the limit. The
        // drawing then sits 24pt from each side and about 56pt from the top and bottom.
        canvas.translate((PDF_WIDTH - WIDTH * scale) / 2f, (PDF_HEIGHT - HEIGHT * scale) / 2f)
        canvas.scale(scale, scale)
        draw(canvas, model, logo, printTheme = true)
        canvas.restore()
        document.finishPage(page)
        return document
    }

    fun draw(canvas: Canvas, model: MonthlyTimetableModel, logo: Bitmap?, printTheme: Boolean) {
        val p = if (printTheme) print else share
        canvas.drawColor(p.background)
        // In print mode the pattern is drawn only inside the header band, by drawHeader.
        if (!printTheme) drawGeometry(canvas)

        val headerLayout = headerLayout(model, p)
        drawHeader(canvas, model, headerLayout, p, printTheme)
        // The 18px gap matches tableTop(). If headerTop or this gap changes, update both places.
        val tableTop = maxOf(MIN_TABLE_TOP, headerLayout.bottom + 18f)
        drawTable(canvas, model, p, tableTop)
        drawFooter(canvas, model, logo, p)
    }

    /**
     * Only text size and typeface affect the measured height, not colour. That is why headerBottom
     * can use the default palette and still get the same positions as draw. Example: a location
     * layout 150px tall gives a title baseline of 260, a range baseline of 298, a bottom of 314,
     * and a table top of 332.
     */
    private fun headerLayout(model: MonthlyTimetableModel, p: Palette = share): HeaderLayout {
        val location = fitted(model.location, 820, 46f, 30f, Typeface.create("sans-serif", Typeface.BOLD), p.headerInk, Alignment.ALIGN_OPPOSITE)
        val titleBaseline = HEADER_ROW + location.height + 50f
        val rangeBaseline = titleBaseline + 38f
        return HeaderLayout(location, titleBaseline, rangeBaseline, rangeBaseline + 16f)
    }

    fun headerBottom(model: MonthlyTimetableModel): Float = headerLayout(model).bottom

    fun tableTop(model: MonthlyTimetableModel): Float = maxOf(MIN_TABLE_TOP, headerBottom(model) + 18f)

    private fun drawHeader(canvas: Canvas, model: MonthlyTimetableModel, h: HeaderLayout, p: Palette, printTheme: Boolean) {
        if (printTheme) {
            // The band is at least 262px tall and grows when a two-line location pushes the header
            // bottom further down.
            val header = RectF(LEFT - 24f, 32f, RIGHT + 24f, maxOf(262f, h.bottom))
            canvas.drawRoundRect(header, 28f, 28f, fill(0xFF111A32.toInt()))
            drawGeometry(canvas, clip = header)
        }
        TazaBrandCanvas.drawOfficialBrand(canvas, RectF(LEFT, 54f, LEFT + 372f, 207f), p.wordmark)

        canvas.save()
        // The location box is 820px wide and ends at RIGHT. Because its alignment is
        // ALIGN_OPPOSITE, the text lines up with the right-aligned title below.
        canvas.translate(RIGHT - 820f, HEADER_ROW)
        h.location.draw(canvas)
        canvas.restore()
        text(canvas, model.title, RIGHT, h.titleBaseline, 44f, p.headerInk, Typeface.create("sans-serif-medium", Typeface.NORMAL), Paint.Align.RIGHT)
        text(canvas, model.gregorianRange, RIGHT, h.rangeBaseline, 30f, p.headerSub, Typeface.create("sans-serif", Typeface.NORMAL), Paint.Align.RIGHT)
    }

    private fun drawTable(canvas: Canvas, model: MonthlyTimetableModel, p: Palette, tableTop: Float) {
        val table = RectF(LEFT - 24f, tableTop, RIGHT + 24f, TABLE_BOTTOM)
        canvas.drawRoundRect(table, 26f, 26f, fill(p.tableFill))
        // The header band takes HEADER_ROW + 8 and 8px are left below the last row. Example: with
        // the table top at 292 and 30 rows, each row is (1454 − 76) / 30 ≈ 45.9px.
        val rowHeight = (table.height() - HEADER_ROW - 16f) / model.rows.size
        val timeWidth = (RIGHT - LEFT - DATE_COLUMN) / TimeMarker.entries.size

        val headerRect = RectF(table.left, table.top, table.right, table.top + HEADER_ROW + 8f)
        canvas.drawRoundRect(headerRect, 26f, 26f, fill(p.columnFill))
        // Square off the bottom corners of the header band.
        canvas.drawRect(RectF(headerRect.left, headerRect.top + HEADER_ROW / 2f, headerRect.right, headerRect.bottom), fill(p.columnFill))
        val labelBaseline = table.top + (HEADER_ROW + 8f) / 2f + 11f
        val labelTypeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        // The first label heads the date column. Each remaining label is centred over a time
        // column in the order of TimeMarker.entries, so the labels must follow that order.
        text(canvas, model.columns[0], LEFT + 6f, labelBaseline, 28f, p.columnInk, labelTypeface, Paint.Align.LEFT)
        model.columns.drop(1).forEachIndexed { index, label ->
            text(canvas, label, LEFT + DATE_COLUMN + (index + .5f) * timeWidth, labelBaseline, 28f, p.columnInk, labelTypeface, Paint.Align.CENTER)
        }

        // Row text is 62% of the row height, kept between 24 and 32. A 45.9px row gives about
        // 28.5.
        val rowTextSize = (rowHeight * .62f).coerceIn(24f, 32f)
        val boldTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL)
        model.rows.forEachIndexed { index, row ->
            val top = table.top + HEADER_ROW + 8f + index * rowHeight
            if (index % 2 == 1) {
                canvas.drawRect(RectF(table.left, top, table.right, top + rowHeight), fill(p.rowAlt))
            }
            // Shifting the baseline down by about a third of the text size roughly centres the
            // glyphs vertically in the row.
            val baseline = top + rowHeight / 2f + rowTextSize * .36f
            // Only the date label shrinks, down to 22, to fit within the date column less a 14px
            // margin. Time values keep the row size.
            text(canvas, row.dateLabel, LEFT + 6f, baseline, fitSize(row.dateLabel, boldTypeface, rowTextSize, 22f, DATE_COLUMN - 14f), p.dateInk, boldTypeface, Paint.Align.LEFT)
            TimeMarker.entries.forEachIndexed { markerIndex, _ ->
                text(canvas, row.times[TimeMarker.entries[markerIndex]] ?: "—", LEFT + DATE_COLUMN + (markerIndex + .5f) * timeWidth, baseline, rowTextSize, p.rowInk, regularTypeface, Paint.Align.CENTER)
            }
            // Separators go between rows only, so none is drawn under the last row.
            if (index < model.rows.lastIndex) {
                canvas.drawLine(table.left + 18f, top + rowHeight, table.right - 18f, top + rowHeight, stroke(p.separator, 2f))
            }
        }
        // The border is stroked last so it sits on top of the header band and the row fills.
        canvas.drawRoundRect(table, 26f, 26f, stroke(p.tableBorder, 2f))
    }

    private fun drawFooter(canvas: Canvas, model: MonthlyTimetableModel, logo: Bitmap?, p: Palette) {
        val lines = buildList {
            if (model.sourceLabel.isNotBlank()) add(model.sourceLabel)
            add(model.disclaimer)
            add("TAZA Prayer · TAZA Innovative Tech")
        }
        // The first footer baseline. Each further line moves down 38px, and each layout is shifted
        // so its bottom lands 6px below the baseline.
        var y = 1798f
        val regular = Typeface.create("sans-serif", Typeface.NORMAL)
        lines.forEach { line ->
            val layout = fitted(line, 930, 26f, 20f, regular, p.footerInk, Alignment.ALIGN_NORMAL, maxLines = 1)
            canvas.save()
            canvas.translate(LEFT, y - layout.height + 6f)
            layout.draw(canvas)
            canvas.restore()
            y += 38f
        }
        val logoHeight = 96f
        // The logo box is 326.4 × 96 and aligned to the right edge, level with the footer text.
        val logoWidth = logoHeight * 3.4f
        TazaBrandCanvas.drawInnovativeTechLogo(canvas, logo, RectF(RIGHT - logoWidth, 1804f, RIGHT, 1804f + logoHeight))
    }

    private fun drawGeometry(canvas: Canvas, clip: RectF? = null) {
        canvas.save()
        clip?.let { canvas.clipRect(it) }
        val paint = stroke(0x18A99EFF, 2f)
        val side = 108f
        // The grid starts and ends beyond the canvas edges so the diamonds also fill the borders.
        // The optional clip limits them to a given rectangle, and restore removes that clip.
        for (x in -180..1620 step 180) {
            for (y in -90..2010 step 180) {
                val path = Path().apply {
                    moveTo(x.toFloat(), y + side / 2f)
                    lineTo(x + side / 2f, y.toFloat())
                    lineTo(x + side, y + side / 2f)
                    lineTo(x + side / 2f, y + side)
                    close()
                }
                canvas.drawPath(path, paint)
            }
        }
        canvas.restore()
    }

    /**
     * The text size goes down 2px at a time until the text fits in maxLines lines or reaches
     * minSize. For example, 46 to 30 builds at most nine layouts.
     */
    internal fun fitted(
        text: String,
        width: Int,
        startSize: Float,
        minSize: Float,
        typeface: Typeface,
        color: Int,
        alignment: Alignment,
        maxLines: Int = 2,
    ): StaticLayout {
        var size = startSize
        while (true) {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; textSize = size; this.typeface = typeface }
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
                .setAlignment(alignment).setIncludePad(false).setLineSpacing(0f, 1.08f).build()
            // Reaching the minimum size ends the loop even when there are still too many lines, so
            // the loop always stops.
            if (layout.lineCount <= maxLines || size <= minSize) return layout
            size -= 2f
        }
    }

    /**
     * The size goes down 1px at a time until the measured width fits. If startSize is already at
     * or below minSize, minSize is returned without measuring.
     */
    internal fun fitSize(value: String, typeface: Typeface, startSize: Float, minSize: Float, maxWidth: Float): Float {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.typeface = typeface }
        var size = startSize
        while (size > minSize) {
            paint.textSize = size
            if (paint.measureText(value) <= maxWidth) return size
            size -= 1f
        }
        return minSize
    }

    private fun text(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int,
        typeface: Typeface,
        align: Paint.Align,
    ) {
        // A new Paint is made for each call, so no paint settings carry over from one call to the
        // next.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; textSize = size; this.typeface = typeface; textAlign = align }
        canvas.drawText(value, x, y, paint)
    }

    private fun fill(color: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }
    private fun stroke(color: Int, width: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.STROKE; strokeWidth = width }
}
