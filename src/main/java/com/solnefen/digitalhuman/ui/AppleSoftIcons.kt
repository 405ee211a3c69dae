/*
 * Builds thin rounded line icons as code-drawn drawables, each picked by Kind, and can attach one
 * to the start side of a TextView. drawable() turns dp size and stroke into pixels and wraps them
 * in a SoftVectorDrawable; bindStart() calls drawable(), gives it bounds and installs it with a
 * gap. At draw time the icon shapes are laid out as fractions of an inner box taken from the
 * drawable's bounds, so the same shapes scale to any size while the stroke width stays fixed in
 * pixels. There is no shared state: every drawable keeps its own paints.
 */
package com.solnefen.digitalhuman.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.widget.TextView
import kotlin.math.min

/**
 * 细线、柔和的线稿图标（仿 Apple SF Symbols 风格），直接用 Canvas 绘制。
 *
 * 绘制原则：
 * - 线宽按 dp 固定，不随控件变大而变粗
 * - 整体风格统一（粗细一致、端点圆润）
 */
object AppleSoftIcons {

    /**
     * Each value picks one branch of SoftVectorDrawable.draw; the when there is exhaustive, so a
     * new value needs its own drawing branch.
     */
    enum class Kind {
        MIC,
        WAVEFORM,
        CAMERA,
        FILE_PLUS,
        SPEAKER,
        ARROW_UP,
        CHEVRON_UP,
        CHEVRON_DOWN,
        AGENT_LOOP,
        BRAND_MARK,
        NOTICE_STAR,
        CHECK_CIRCLE,
        CLOSE,
        GLOBE,
    }

    /**
     * Returns a fresh drawable on every call, so callers can tint or size each one on its own;
     * softCircleBgColor, when set, adds a filled circle behind the icon and shrinks the glyph to
     * fit inside it.
     */
    fun drawable(
        ctx: Context,
        kind: Kind,
        tintColor: Int,
        sizeDp: Int = 16,
        strokeDp: Float = 1.75f,
        softCircleBgColor: Int? = null,
    ): Drawable {
        // The AppTheme.dp result is raised to at least 12 px, and this becomes both intrinsic
        // width and height, so the icon is always square at its natural size.
        val sizePx = AppTheme.dp(ctx, sizeDp).coerceAtLeast(12)
        // The stroke is scaled by screen density, not by icon size, and never drops below 1.5 px:
        // 1.75 dp at density 2.0 gives 3.5 px, while at density 0.75 it would be 1.31 px and is
        // raised to 1.5.
        val strokePx = (strokeDp * ctx.resources.displayMetrics.density).coerceAtLeast(1.5f)
        return SoftVectorDrawable(
            kind = kind,
            color = tintColor,
            sizePx = sizePx,
            strokePx = strokePx,
            bgCircleColor = softCircleBgColor,
        )
    }

    /**
     * Uses drawable's default stroke width; only size, tint, gap and the optional circle can be
     * changed here.
     */
    fun bindStart(
        tv: TextView,
        ctx: Context,
        kind: Kind,
        tintColor: Int,
        sizeDp: Int = 15,
        gapDp: Int = 5,
        softCircleBgColor: Int? = null,
    ) {
        val d = drawable(
            ctx = ctx,
            kind = kind,
            tintColor = tintColor,
            sizeDp = sizeDp,
            softCircleBgColor = softCircleBgColor,
        )
        // setCompoundDrawablesRelative uses whatever bounds the drawable already has, so without
        // this line the icon would keep empty bounds and draw would return at once.
        d.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
        // Only the start slot is set; passing null for the others clears any top, end or bottom
        // drawable the TextView had before.
        tv.setCompoundDrawablesRelative(d, null, null, null)
        tv.compoundDrawablePadding = AppTheme.dp(ctx, gapDp)
    }

    /**
     * Holds no path objects between frames; every draw rebuilds the shapes from the current
     * bounds.
     */
    private class SoftVectorDrawable(
        private val kind: Kind,
        private val color: Int,
        private val sizePx: Int,
        private val strokePx: Float,
        private val bgCircleColor: Int?,
    ) : Drawable() {
        /**
         * Round caps and joins keep line ends and corners soft; the width is the fixed pixel value
         * from drawable().
         */
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokePx
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = this@SoftVectorDrawable.color
        }
        /**
         * Used only for solid shapes: the star kinds and the centre dot of AGENT_LOOP.
         */
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = this@SoftVectorDrawable.color
        }

        override fun getIntrinsicWidth(): Int = sizePx
        override fun getIntrinsicHeight(): Int = sizePx

        /**
         * All coordinates are worked out from the bounds' width and height, so a non-square bound
         * stretches most shapes, while CLOSE, CHECK_CIRCLE and the star kinds size themselves from
         * the width alone.
         */
        override fun draw(canvas: Canvas) {
            val r = bounds
            val w = r.width().toFloat()
            val h = r.height().toFloat()
            // Empty or inverted bounds draw nothing, which also keeps the size fractions below
            // from going negative.
            if (w <= 0f || h <= 0f) return

            // Moving the origin to the bounds' corner lets every shape use coordinates from 0; the
            // matching restore at the end keeps the caller's canvas state.
            canvas.save()
            canvas.translate(r.left.toFloat(), r.top.toFloat())

            // 可选底色圆
            if (bgCircleColor != null) {
                // Built fresh on each draw, so setAlpha and setColorFilter, which change only the
                // two stored paints, do not reach the background circle.
                val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.FILL
                    color = bgCircleColor
                }
                val r2 = min(w, h) * 0.5f
                canvas.drawCircle(w * 0.5f, h * 0.5f, r2, bg)
            }

            // 绘制区域：给线条留安全边距，避免描边被裁
            val pad = if (bgCircleColor != null) w * 0.24f else w * 0.1f
            // Padding is relative to width: for a 48 px icon it is 4.8 px without the circle
            // (inner box 38.4 px) and 11.52 px with it (inner box 24.96 px), so the glyph sits
            // inside the circle.
            val left = pad
            val top = pad
            val right = w - pad
            val bottom = h - pad
            val cx = (left + right) * 0.5f
            val cy = (top + bottom) * 0.5f
            val iw = right - left
            val ih = bottom - top

            when (kind) {
                Kind.MIC -> {
                    // 麦克风外轮廓 + 支架
                    val capW = iw * 0.36f
                    val capL = cx - capW * 0.5f
                    val capT = top + ih * 0.04f
                    val capR = cx + capW * 0.5f
                    val capB = top + ih * 0.56f
                    canvas.drawRoundRect(RectF(capL, capT, capR, capB), capW * 0.5f, capW * 0.5f, strokePaint)

                    val yokeW = iw * 0.34f
                    val yokeY = top + ih * 0.76f
                    val arcRect = RectF(cx - yokeW, top + ih * 0.20f, cx + yokeW, yokeY)
                    // Android angles run clockwise from the 3 o'clock position because y grows
                    // downward, so 12° to 168° passes through 90°, the bottom, giving a U-shaped
                    // holder under the capsule.
                    canvas.drawArc(arcRect, 12f, 156f, false, strokePaint)
                    canvas.drawLine(cx, yokeY, cx, bottom - ih * 0.04f, strokePaint)
                    canvas.drawLine(cx - iw * 0.18f, bottom - ih * 0.04f, cx + iw * 0.18f, bottom - ih * 0.04f, strokePaint)
                }

                Kind.WAVEFORM -> {
                    val bars = 5
                    // Dividing by 5.2 spaces the bars so the outer ones stay inside the box: with
                    // iw 52, gap is 10 and the bars stand at cx−20, cx−10, cx, cx+10 and cx+20.
                    val gap = iw / (bars + 0.2f)
                    val start = cx - gap * (bars - 1) * 0.5f
                    // 不同高度的“声纹”
                    val hs = floatArrayOf(0.30f, 0.68f, 0.96f, 0.62f, 0.34f)
                    for (i in 0 until bars) {
                        val x = start + i * gap
                        // Each bar is centred on cy; the middle bar reaches 0.46 × 0.96 ≈ 44% of
                        // ih above and below, so it stays inside the inner box.
                        val half = ih * 0.46f * hs[i]
                        canvas.drawLine(x, cy - half, x, cy + half, strokePaint)
                    }
                }

                Kind.CAMERA -> {
                    // 机身 + 镜头
                    val inset = iw * 0.04f
                    val body = RectF(left + inset, top + ih * 0.24f, right - inset, bottom - ih * 0.10f)
                    canvas.drawRoundRect(body, iw * 0.18f, iw * 0.18f, strokePaint)
                    // An open path, not closed, so only the three sides of the top bump are
                    // stroked and its base merges with the body's top edge.
                    val hump = Path()
                    hump.moveTo(cx - iw * 0.22f, top + ih * 0.24f)
                    hump.lineTo(cx - iw * 0.13f, top + ih * 0.11f)
                    hump.lineTo(cx + iw * 0.13f, top + ih * 0.11f)
                    hump.lineTo(cx + iw * 0.22f, top + ih * 0.24f)
                    canvas.drawPath(hump, strokePaint)
                    canvas.drawCircle(cx, top + ih * 0.57f, iw * 0.18f, strokePaint)
                }

                Kind.FILE_PLUS -> {
                    // 文件页（右上角折角） + 中央 +
                    val page = Path()
                    val x0 = left + iw * 0.14f
                    val y0 = top + ih * 0.06f
                    val x1 = right - iw * 0.14f
                    val y1 = bottom - ih * 0.06f
                    val fold = iw * 0.22f
                    page.moveTo(x0, y0)
                    // Cutting the right top corner by fold both across and down gives a 45°
                    // diagonal for the folded corner.
                    page.lineTo(x1 - fold, y0)
                    page.lineTo(x1, y0 + fold)
                    page.lineTo(x1, y1)
                    page.lineTo(x0, y1)
                    page.close()
                    canvas.drawPath(page, strokePaint)

                    // +
                    val plusY = cy + ih * 0.08f
                    val plusLen = iw * 0.15f
                    canvas.drawLine(cx - plusLen, plusY, cx + plusLen, plusY, strokePaint)
                    canvas.drawLine(cx, plusY - plusLen, cx, plusY + plusLen, strokePaint)
                }

                Kind.SPEAKER -> {
                    // 喇叭
                    val spk = Path()
                    val baseX = left + iw * 0.08f
                    spk.moveTo(baseX, cy - ih * 0.15f)
                    spk.lineTo(left + iw * 0.26f, cy - ih * 0.15f)
                    spk.lineTo(left + iw * 0.50f, cy - ih * 0.36f)
                    spk.lineTo(left + iw * 0.50f, cy + ih * 0.36f)
                    spk.lineTo(left + iw * 0.26f, cy + ih * 0.15f)
                    spk.lineTo(baseX, cy + ih * 0.15f)
                    spk.close()
                    canvas.drawPath(spk, strokePaint)

                    // 声波（两段）
                    val w1 = RectF(left + iw * 0.42f, cy - ih * 0.24f, left + iw * 0.76f, cy + ih * 0.24f)
                    // Both arcs span −45° to 45°, the right-hand side of their ovals; the second
                    // oval is larger, so the two arcs nest as sound waves beside the cone.
                    canvas.drawArc(w1, -45f, 90f, false, strokePaint)
                    val w2 = RectF(left + iw * 0.34f, cy - ih * 0.42f, left + iw * 0.94f, cy + ih * 0.42f)
                    canvas.drawArc(w2, -45f, 90f, false, strokePaint)
                }

                Kind.ARROW_UP -> {
                    val top2 = top + ih * 0.14f
                    val bot = bottom - ih * 0.14f
                    canvas.drawLine(cx, bot, cx, top2, strokePaint)
                    val head = iw * 0.26f
                    val p = Path()
                    // Both head strokes are offset by the same head length across and down, so
                    // they meet the shaft tip at 45°.
                    p.moveTo(cx - head, top2 + head)
                    p.lineTo(cx, top2)
                    p.lineTo(cx + head, top2 + head)
                    canvas.drawPath(p, strokePaint)
                }

                Kind.CHEVRON_UP -> {
                    val p = Path()
                    val wx = iw * 0.28f
                    val hy = ih * 0.15f
                    val y = cy + ih * 0.13f
                    p.moveTo(cx - wx, y)
                    p.lineTo(cx, cy - hy)
                    p.lineTo(cx + wx, y)
                    canvas.drawPath(p, strokePaint)
                }

                Kind.CHEVRON_DOWN -> {
                    val p = Path()
                    val wx = iw * 0.28f
                    val hy = ih * 0.15f
                    val y = cy - ih * 0.13f
                    p.moveTo(cx - wx, y)
                    p.lineTo(cx, cy + hy)
                    p.lineTo(cx + wx, y)
                    canvas.drawPath(p, strokePaint)
                }

                Kind.AGENT_LOOP -> {
                    // “loop”+核心：薄弧线 + 中心圆点
                    val insetX = iw * 0.10f
                    val insetY = ih * 0.10f
                    val rr = RectF(left + insetX, top + insetY, right - insetX, bottom - insetY)
                    // The arcs cover −155° to −30° and 25° to 150°, leaving 55° gaps at the right
                    // and left so the ring reads as two open halves.
                    canvas.drawArc(rr, -155f, 125f, false, strokePaint)
                    canvas.drawArc(rr, 25f, 125f, false, strokePaint)
                    // core dot
                    canvas.drawCircle(cx, cy, strokePx * 0.9f, fillPaint)
                }

                // Each quadTo control point sits only 18% of s from the centre, which pulls the
                // sides inward into a concave four-point star.
                Kind.BRAND_MARK -> {
                    // 四角星
                    val s = iw * 0.40f
                    val p = Path()
                    p.moveTo(cx, cy - s)
                    p.quadTo(cx + s * 0.18f, cy - s * 0.18f, cx + s, cy)
                    p.quadTo(cx + s * 0.18f, cy + s * 0.18f, cx, cy + s)
                    p.quadTo(cx - s * 0.18f, cy + s * 0.18f, cx - s, cy)
                    p.quadTo(cx - s * 0.18f, cy - s * 0.18f, cx, cy - s)
                    p.close()
                    canvas.drawPath(p, fillPaint)
                }

                // Draws the same filled four-point star as BRAND_MARK.
                Kind.NOTICE_STAR -> {
                    val s = iw * 0.40f
                    val p = Path()
                    p.moveTo(cx, cy - s)
                    p.quadTo(cx + s * 0.18f, cy - s * 0.18f, cx + s, cy)
                    p.quadTo(cx + s * 0.18f, cy + s * 0.18f, cx, cy + s)
                    p.quadTo(cx - s * 0.18f, cy + s * 0.18f, cx - s, cy)
                    p.quadTo(cx - s * 0.18f, cy - s * 0.18f, cx, cy - s)
                    p.close()
                    canvas.drawPath(p, fillPaint)
                }

                Kind.CHECK_CIRCLE -> {
                    val rr = iw * 0.42f
                    canvas.drawCircle(cx, cy, rr, strokePaint)
                    val p = Path()
                    p.moveTo(cx - iw * 0.18f, cy + ih * 0.02f)
                    p.lineTo(cx - iw * 0.04f, cy + ih * 0.16f)
                    // The check runs from left of centre down to its lowest point, then climbs
                    // further to the upper right, so its right stroke is longer than its left.
                    p.lineTo(cx + iw * 0.21f, cy - ih * 0.13f)
                    canvas.drawPath(p, strokePaint)
                }

                Kind.CLOSE -> {
                    val k = iw * 0.24f
                    canvas.drawLine(cx - k, cy - k, cx + k, cy + k, strokePaint)
                    canvas.drawLine(cx + k, cy - k, cx - k, cy + k, strokePaint)
                }

                Kind.GLOBE -> {
                    // Taking the smaller of iw and ih keeps the circle inside the box even when
                    // the bounds are not square.
                    val rr = min(iw, ih) * 0.44f
                    canvas.drawCircle(cx, cy, rr, strokePaint)
                    // 经纬线
                    canvas.drawLine(cx - rr, cy, cx + rr, cy, strokePaint)
                    // A narrow oval, 0.48 of the radius wide but the full globe height, stands for
                    // the meridians.
                    val oval = RectF(cx - rr * 0.48f, cy - rr, cx + rr * 0.48f, cy + rr)
                    canvas.drawOval(oval, strokePaint)
                }
            }

            canvas.restore()
        }

        override fun setAlpha(alpha: Int) {
            strokePaint.alpha = alpha
            fillPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            strokePaint.colorFilter = colorFilter
            fillPaint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
    }
}
