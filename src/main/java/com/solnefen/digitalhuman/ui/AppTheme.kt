/*
 * Builds the app's look in code, without XML layouts. resolve reads the system night-mode bit and
 * returns one of two fixed AppPalette color sets, and the factory methods turn a palette's colors
 * into styled Android views. Sizes are given in dp and converted to pixels by dp. Every shaped
 * background comes from pillBg, so corner radii and stroke widths scale with screen density. The
 * views come back detached for the caller to add to a layout, and toggleInlinePanel animates any
 * view open or shut by driving its layout height and alpha together.
 */
package com.solnefen.digitalhuman.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

object AppTheme {

    /**
     * Masks uiMode down to the night bits so the other flags packed into uiMode can't affect the
     * test. Any value other than UI_MODE_NIGHT_YES, including undefined, gets the light set. Both
     * branches pass their colors to AppPalette by position, in the same order, so a new color must
     * be added at the same place in both lists.
     */
    fun resolve(context: Context): AppPalette {
        val isDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        return if (isDark) {
            AppPalette(
                true,
                Color.parseColor("#15171C"),
                Color.parseColor("#13151A"),
                Color.parseColor("#21242C"),
                Color.parseColor("#1B1E25"),
                Color.parseColor("#2D313B"),
                Color.parseColor("#F3F4F6"),
                Color.parseColor("#9CA3AF"),
                Color.parseColor("#F3F4F6"),
                Color.parseColor("#14161B"),
                Color.parseColor("#4D6BFE"),
                Color.parseColor("#1E222B"),
                Color.parseColor("#2E3442"),
                Color.parseColor("#1E3458"),
                Color.parseColor("#2C4C80"),
                Color.parseColor("#EFF6FF"),
                Color.parseColor("#1D2236"),
                Color.parseColor("#6366F1"),
                Color.parseColor("#C7D2FE"),
                Color.parseColor("#0D9488"),
                Color.parseColor("#112927"),
                Color.parseColor("#1B4D48"),
                Color.parseColor("#5EEAD4"),
                Color.parseColor("#EF4444"),
                Color.parseColor("#252832"),
                Color.parseColor("#8E95A2"),
            )
        } else {
            AppPalette(
                false,
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#F7F8FA"),
                Color.parseColor("#F2F4F7"),
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#E4E7EC"),
                Color.parseColor("#111827"),
                Color.parseColor("#667085"),
                Color.parseColor("#111827"),
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#4D6BFE"),
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#E5E8EF"),
                Color.parseColor("#DCE8FF"),
                Color.parseColor("#C4D7FE"),
                Color.parseColor("#0F172A"),
                Color.parseColor("#EEF2FF"),
                Color.parseColor("#818CF8"),
                Color.parseColor("#312E81"),
                Color.parseColor("#0F766E"),
                Color.parseColor("#F0FDFA"),
                Color.parseColor("#CCFBF1"),
                Color.parseColor("#0F766E"),
                Color.parseColor("#DC2626"),
                Color.parseColor("#EEF1F6"),
                Color.parseColor("#7A828F"),
            )
        }
    }

    /**
     * Truncates rather than rounds: 3 dp at density 2.625 is 7.875, which becomes 7 px.
     */
    fun dp(ctx: Context, v: Int): Int =
        (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * The radius is in dp, and a radius of at least half the view's shorter side gives fully
     * rounded ends. A stroke is drawn only when a color is passed. Its width is density times
     * strokeWidthDp, truncated but held to at least 1 px, so at density 1 the default 0.9 becomes
     * 1 px instead of 0.
     */
    fun pillBg(
        ctx: Context,
        fillColor: Int,
        radiusDp: Int = 20,
        strokeColor: Int? = null,
        strokeWidthDp: Float = 0.9f,
    ): GradientDrawable = GradientDrawable().apply {
        setColor(fillColor)
        cornerRadius = dp(ctx, radiusDp).toFloat()
        if (strokeColor != null) {
            setStroke(max(1, (ctx.resources.displayMetrics.density * strokeWidthDp).toInt()), strokeColor)
        }
    }

    /**
     * Sets no layout params, so the parent's defaults apply, and the padding sets the tap area
     * around the text.
     */
    fun makePillButton(
        ctx: Context,
        text: String,
        bgColor: Int,
        textColor: Int,
        strokeColor: Int? = null,
        radiusDp: Int = 20,
        onClick: () -> Unit,
    ): TextView = TextView(ctx).apply {
        this.text = text
        setTextColor(textColor)
        textSize = 13.5f
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        background = pillBg(ctx, bgColor, radiusDp, strokeColor)
        setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
        setOnClickListener { onClick() }
    }

    /**
     * The corner radius is half the size, which turns the square view into a circle: 36 dp gives
     * radius 18. Odd sizes truncate, so 35 gives 17. The fixed width and height are LinearLayout
     * params, which match a LinearLayout parent.
     */
    fun makeCircleIcon(
        ctx: Context,
        label: String,
        bgColor: Int,
        textColor: Int,
        sizeDp: Int = 36,
        strokeColor: Int? = null,
        onClick: () -> Unit,
    ): TextView = TextView(ctx).apply {
        text = label
        setTextColor(textColor)
        textSize = 14.5f
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        background = pillBg(ctx, bgColor, sizeDp / 2, strokeColor)
        layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
        setOnClickListener { onClick() }
    }

    /**
     * Uses the same surface, border and padding scheme as the pills, with a tighter 14 dp radius,
     * and takes its text colors from the palette.
     */
    fun makeRoundedInput(
        ctx: Context,
        ui: AppPalette,
        hint: String,
        initial: String = "",
    ): EditText = EditText(ctx).apply {
        setHint(hint)
        setText(initial)
        setTextColor(ui.textPrimary)
        setHintTextColor(ui.textSecondary)
        textSize = 14f
        background = pillBg(ctx, ui.surface, 14, ui.border)
        setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
    }

    /**
     * The 12 dp bottom margin spaces cards apart when they are stacked in a vertical LinearLayout.
     */
    fun makeCard(
        ctx: Context,
        ui: AppPalette,
    ): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = pillBg(ctx, ui.surfaceCard, 20, ui.border)
        setPadding(dp(ctx, 16), dp(ctx, 15), dp(ctx, 16), dp(ctx, 15))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(ctx, 12) }
    }

    /**
     * The height is 0.7 dp truncated with a 1 px floor, so density 3 gives 2.1, which becomes 2
     * px.
     */
    fun makeDivider(
        ctx: Context,
        ui: AppPalette,
    ): View = View(ctx).apply {
        setBackgroundColor(ui.border)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            max(1, (ctx.resources.displayMetrics.density * 0.7f).toInt()),
        )
    }

    /**
     * A null forceOpen flips the panel based on its current visibility, while true or false forces
     * that state. A call that asks for the state the panel is already in returns at once, so
     * repeated forced calls start no animation. A panel whose collapse is still running counts as
     * closed, and opening it cancels the collapse.
     */
    fun toggleInlinePanel(panel: View, forceOpen: Boolean? = null) {
        val collapse = (panel.tag as? Animator)?.takeIf { it.isRunning }
        val targetOpen = forceOpen ?: (panel.visibility != View.VISIBLE || collapse != null)
        if ((targetOpen && panel.visibility == View.VISIBLE && collapse == null) ||
            (!targetOpen && (panel.visibility == View.GONE || collapse != null))
        ) { return }
        collapse?.apply { removeAllListeners(); cancel() }

        // Bounds the measuring width. It falls back to the screen width only when the parent is
        // not a View.
        val parentWidth = (panel.parent as? View)?.width ?: panel.resources.displayMetrics.widthPixels

        if (targetOpen) {
            panel.visibility = View.VISIBLE
            panel.alpha = 0f
            // Measures with an unspecified height to get the panel's natural height before its
            // layout height is pinned to 0.
            panel.measure(
                View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            )
            // The floor of 1 keeps the alpha division below from dividing by zero.
            val targetHeight = max(panel.measuredHeight, 1)
            // Height 0 and alpha 0 keep the now-visible panel from flashing at full size before
            // the first animation frame.
            panel.layoutParams.height = 0
            panel.requestLayout()

            ValueAnimator.ofInt(0, targetHeight).apply {
                duration = 210
                interpolator = DecelerateInterpolator()
                // Height and alpha move together on each frame: with a target of 200 and h at 50,
                // alpha is 0.25.
                addUpdateListener { anim ->
                    val h = anim.animatedValue as Int
                    panel.layoutParams.height = h
                    panel.alpha = (h.toFloat() / targetHeight).coerceIn(0f, 1f)
                    panel.requestLayout()
                }
                addListener(object : AnimatorListenerAdapter() {
                    // Restores WRAP_CONTENT so the open panel can still resize when its content
                    // changes later.
                    override fun onAnimationEnd(animation: Animator) {
                        panel.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        panel.alpha = 1f
                        panel.requestLayout()
                    }
                })
                start()
            }
        } else {
            // Collapse starts from the current laid-out height, floored at 1 for the same division
            // reason as opening.
            val startHeight = max(panel.height, 1)
            ValueAnimator.ofInt(startHeight, 0).apply {
                panel.tag = this
                duration = 180
                interpolator = DecelerateInterpolator()
                addUpdateListener { anim ->
                    val h = anim.animatedValue as Int
                    panel.layoutParams.height = h
                    panel.alpha = (h.toFloat() / startHeight).coerceIn(0f, 1f)
                    panel.requestLayout()
                }
                addListener(object : AnimatorListenerAdapter() {
                    // Hides the panel only once its height reaches 0. It then resets height and
                    // alpha so the next open measures from a normal state.
                    override fun onAnimationEnd(animation: Animator) {
                        panel.visibility = View.GONE
                        panel.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        panel.alpha = 1f
                    }
                })
                start()
            }
        }
    }
}
