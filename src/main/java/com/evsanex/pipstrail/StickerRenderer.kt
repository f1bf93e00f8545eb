package com.evsanex.pipstrail

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Renders the trail sticker (1080×1350, portrait) with android.graphics.
 * Every readable string comes from [Labels] (supplied by the caller).
 */
object StickerRenderer {

    const val WIDTH = 1080
    const val HEIGHT = 1350

    /** All user-facing text baked into the sticker image (localized by the caller). */
    data class Labels(
        /** Stats header labels. */
        val screen: String,
        val productive: String,
        val pickups: String,
        /** Legend names for the remaining categories. */
        val neutral: String,
        val distracting: String,
        /** Placeholder shown over an empty trail. */
        val noData: String,
        /** Shape hints shown below the legend. */
        val keyStraight: String,
        val keyKinks: String,
        /** Hint shown only when the trail has distracted stretches. */
        val keyLoops: String,
        /** Template with "{app}" placeholder for the top app. */
        val top: String,
        /** Brand wordmark near the bottom of the card. */
        val brand: String
    )

    private val regular = Typeface.create("sans-serif", Typeface.NORMAL)
    private val medium = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val bold = Typeface.create("sans-serif", Typeface.BOLD)
    private val black = Typeface.create("sans-serif-black", Typeface.NORMAL)

    /** Mix a channel toward white, so neutral reads as a lighter tint of the chosen accent. */
    private fun tint(c: Int): Int = (c + (255 - c) * 0.55).roundToInt()

    /**
     * Trail line colors derived from [accent]. Same family as the legend swatches:
     * productive = solid accent, neutral = soft tinted accent, distracting = grey.
     */
    fun colors(accent: Int): Map<Category, Int> {
        /**
         * Each channel moves 55% of the way to 255, so 0 becomes 140 and 200 becomes 230.
         */
        val neutral = Color.argb(235, tint(Color.red(accent)), tint(Color.green(accent)), tint(Color.blue(accent)))
        return mapOf(
            Category.PRODUCTIVE to (0xFF000000.toInt() or accent), // the user's accent, fully opaque
            Category.NEUTRAL to neutral,
            Category.DISTRACTING to Color.argb(225, 150, 150, 160)
        )
    }

    /** Share of the base stroke width per category; distracting strokes are thinnest. */
    private fun widthShare(c: Category) = when (c) {
        Category.PRODUCTIVE -> 1f
        Category.NEUTRAL -> 0.80f
        Category.DISTRACTING -> 0.55f
    }

    /** Draw [text] with its visual middle at [y]; Canvas.drawText otherwise aligns the baseline. */
    private fun textMid(canvas: Canvas, text: String, x: Float, y: Float, paint: Paint) {
        val fm = paint.fontMetrics
        // Ascent is negative and descent positive, so this shifts the baseline down by half the
        // glyph height. For example, ascent -30 and descent 8 give y + 11.
        canvas.drawText(text, x, y - (fm.ascent + fm.descent) / 2f, paint)
    }

    private fun textPaint(
        size: Float,
        face: Typeface,
        color: Int = Color.WHITE,
        align: Paint.Align = Paint.Align.CENTER
    ) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        typeface = face
        this.color = color
        textAlign = align
        // subtle shadow so text reads on any background
        setShadowLayer(size * 0.25f, 0f, size * 0.06f, Color.argb(190, 0, 0, 0))
    }

    // ---------- Bitmap entry point ----------

    fun render(
        hours: List<HourBlock>,
        startHour: Int,
        endHour: Int,
        pickups: Int,
        accent: Int,
        darkBackground: Boolean,
        title: String,
        labels: Labels
    ): Bitmap {
        // ARGB_8888 keeps an alpha channel, so the background stays transparent when
        // darkBackground is false.
        val bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // --- background ---
        if (darkBackground) {
            val bg = Paint().apply {
                shader = LinearGradient(
                    0f, 0f, 0f, HEIGHT.toFloat(),
                    Color.rgb(29, 31, 38), Color.rgb(13, 14, 18), Shader.TileMode.CLAMP
                )
            }
            canvas.drawRect(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat(), bg)
        } // else left transparent

        val trail = Trail.build(hours, Trail.STEP_DAY, startHour, endHour)
        val summary = Trail.summarize(hours)

        // Three columns of 360 px each, so the stat centres are at 180, 540 and 900.
        val colW = WIDTH / 3
        val stats = listOf(
            labels.screen to Trail.fmtDuration(summary.screen),
            labels.productive to Trail.fmtDuration(summary.productive),
            labels.pickups to if (pickups > 0) pickups.toString() else "-"
        )
        stats.forEachIndexed { i, (label, value) ->
            textMid(canvas, label, colW / 2f + colW * i, 95f, textPaint(34f, regular, Color.argb(240, 255, 255, 255)))
            textMid(canvas, value, colW / 2f + colW * i, 168f, textPaint(74f, black))
        }

        drawTrail(canvas, trail, floatArrayOf(130f, 280f, (WIDTH - 130).toFloat(), 1040f), accent, width = 16f, labels = labels)
        drawLegend(canvas, WIDTH / 2f, 1105f, accent, trail.tags, labels)

        val keyBits = mutableListOf(labels.keyStraight, labels.keyKinks)
        // The loops hint is shown only when at least one step is distracting.
        if (Category.DISTRACTING in trail.tags) keyBits += labels.keyLoops
        val keyText = keyBits.joinToString("  ·  ")
        textMid(canvas, keyText, WIDTH / 2f, 1150f, textPaint(26f, medium, Color.argb(205, 255, 255, 255)))

        // brand + caption
        textMid(canvas, labels.brand, WIDTH / 2f, 1218f, textPaint(44f, black, 0xFF000000.toInt() or accent))
        val caption = mutableListOf(title)
        val top = summary.topApps.firstOrNull()
        // Every "{app}" in the template is replaced. Without a top app, the caption is just the
        // title.
        if (top != null) caption += labels.top.replace("{app}", top.first)

        textMid(canvas, caption.joinToString("  ·  "), WIDTH / 2f, 1274f, textPaint(32f, medium))
        return bmp
    }

    // ---------- Trail panel ----------

    private fun mx(scale: Double, ox: Double, v: Double) = (ox + scale * v).toFloat()
    private fun my(scale: Double, oy: Double, v: Double) = (oy + scale * v).toFloat()

    private fun drawTrail(
        canvas: Canvas,
        trail: TrailResult,
        box: FloatArray,
        accent: Int,
        width: Float,
        labels: Labels
    ) {
        // The box holds left, top, right and bottom in that order. Here that is 130, 280, 950 and
        // 1040.
        val (lx, ty, rx, by) = box
        // Fewer than two points cannot form a line. An empty list would also make min() and max()
        // below throw.
        if (trail.size < 2) {
            textMid(
                canvas,
                labels.noData,
                (lx + rx) / 2, (ty + by) / 2,
                textPaint(44f, medium, Color.argb(210, 255, 255, 255))
            )
            return
        }
        val minX = trail.xs.min(); val maxX = trail.xs.max()
        val minY = trail.ys.min(); val maxY = trail.ys.max()
        // Fit the whole trail inside the box without distortion by taking the smaller of the two
        // axis scales. The 1e-6 floor keeps a flat axis, such as all xs equal, from dividing by
        // zero; the other axis then sets the scale.
        val scale = min((rx - lx) / max(maxX - minX, 1e-6), (by - ty) / max(maxY - minY, 1e-6))
        // Centre the trail's bounding box in the box, so the midpoint of minX and maxX lands at
        // (lx + rx) / 2, which is 540 for the default box.
        val ox = (lx + rx) / 2 - scale * (minX + maxX) / 2
        val oy = (ty + by) / 2 - scale * (minY + maxY) / 2

        val lineColors = colors(accent)

        // one continuous trail line that changes color in segments
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        // dark underlay, slightly wider than the colored line drawn on top
        val trailPath = Path().apply {
            moveTo(mx(scale, ox, trail.xs[0]), my(scale, oy, trail.ys[0]))
            for (i in 1 until trail.size) lineTo(mx(scale, ox, trail.xs[i]), my(scale, oy, trail.ys[i]))
        }
        // The underlay is drawn as one path before the colored runs, so its joins stay continuous
        // where the colors change.
        stroke.color = Color.argb(150, 0, 0, 0)
        stroke.strokeWidth = width * 1.5f
        canvas.drawPath(trailPath, stroke)
        var i = 1
        // The tag at index i colors the step from point i-1 to i. Each pass gathers one run of
        // equal tags, and the inner loop always advances i at least once, so the outer loop ends.
        while (i < trail.size) {
            val tag = trail.tags[i]
            val seg = Path().apply {
                // Each run starts at the previous run's last point, so neighbouring colors meet
                // without a gap.
                moveTo(mx(scale, ox, trail.xs[i - 1]), my(scale, oy, trail.ys[i - 1]))
                while (i < trail.size && trail.tags[i] == tag) {
                    lineTo(mx(scale, ox, trail.xs[i]), my(scale, oy, trail.ys[i]))
                    i++
                }
            }
            stroke.color = lineColors.getValue(tag)
            // With width 16 the strokes are 16, 12.8 and 8.8 px. The floor of 1 px only matters
            // for very small widths.
            stroke.strokeWidth = max(1f, width * widthShare(tag))
            canvas.drawPath(seg, stroke)
        }

        val cpx = mx(scale, ox, trail.xs.average())
        val cpy = my(scale, oy, trail.ys.average())
        // marker labels scale with the drawn line width
        val labelPx = max(18f, width * 1.5f)
        val labelFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        val labelOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.rgb(20, 20, 26)
            strokeWidth = max(1f, width * 0.19f)
        }
        val labelFont = textPaint(labelPx, bold, Color.argb(235, 255, 255, 255))
        for (m in trail.markers) {
            val mxp = mx(scale, ox, m.x)
            val myp = my(scale, oy, m.y)
            // push the label outward, away from the trail's centroid
            val dx = mxp - cpx; val dy = myp - cpy
            // If a marker sits exactly on the centroid, dx and dy are 0, so the divisor of 1
            // leaves the label on the marker instead of producing NaN.
            val d = hypot(dx, dy).takeIf { it > 0f } ?: 1f
            // The horizontal push is larger than the vertical one. With width 16 and labelPx 24,
            // that is 48.8 px sideways against 41.6 px up or down.
            val tx = dx / d * (labelPx * 1.1f + width * 1.4f) + mxp
            val ty = dy / d * (width * 1.4f + labelPx * 0.8f) + myp
            val dot = width * 0.42f
            canvas.drawCircle(mxp, myp, max(2f, dot), labelFill)
            // The outline is drawn after the fill at the same radius, so the ring sits on top of
            // the white dot.
            canvas.drawCircle(mxp, myp, max(2f, dot), labelOutline)
            textMid(canvas, m.label, tx, ty, labelFont)
        }

        // endpoints: white starting dot, accent-filled ending dot with a white ring
        val sx = mx(scale, ox, trail.xs[0])
        val sy = my(scale, oy, trail.ys[0])
        val endFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawCircle(sx, sy, width * 0.95f, endFill)
        // thin dark outline around the starting dot
        val startOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.rgb(25, 25, 30)
            strokeWidth = width * 0.25f
        }
        canvas.drawCircle(sx, sy, width * 0.95f, startOutline)
        val ex = mx(scale, ox, trail.xs.last())
        val ey = my(scale, oy, trail.ys.last())
        // The end dot uses the fully opaque accent, whatever alpha the accent had.
        val endPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = lineColors.getValue(Category.PRODUCTIVE) }
        canvas.drawCircle(ex, ey, width * 1.25f, endPaint)
        val endRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = width * 0.35f
        }
        canvas.drawCircle(ex, ey, width * 1.25f, endRing)
    }

    // ---------- Legend ----------

    private fun legendName(labels: Labels, tag: Category) = when (tag) {
        Category.PRODUCTIVE -> labels.productive
        Category.NEUTRAL -> labels.neutral
        Category.DISTRACTING -> labels.distracting
    }

    private fun drawLegend(canvas: Canvas, cx: Float, y: Float, accent: Int, tags: List<Category>, labels: Labels, font: Float = 28f) {
        // Order follows Category.entries, not the order in tags, and repeated tags count once.
        val present = Category.entries.filter { it in tags }
        // With zero or one category present, no legend is drawn.
        if (present.size < 2) return
        val lineColors = colors(accent)
        val paint = textPaint(font, medium, Color.argb(220, 255, 255, 255), Paint.Align.LEFT)
        val sw = font * 1.4f
        val gap = font * 0.5f
        val space = font * 1.3f
        val widths = present.map { paint.measureText(legendName(labels, it)) }
        // Each entry is a swatch, a gap and its text, with a space only between entries. At font
        // 28 that is 39.2 + 14 per entry plus 36.4 between entries.
        val total = widths.sum() + present.size * (sw + gap) + (present.size - 1) * space
        var x = cx - total / 2
        val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = font * 0.32f
            strokeCap = Paint.Cap.ROUND
        }
        present.forEachIndexed { i, tag ->
            pen.color = lineColors.getValue(tag)
            canvas.drawLine(x, y, x + sw, y, pen)
            textMid(canvas, legendName(labels, tag), x + sw + gap, y, paint)
            x += sw + gap + widths[i] + space
        }
    }
}
