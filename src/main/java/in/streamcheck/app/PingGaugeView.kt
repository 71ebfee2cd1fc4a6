package `in`.streamcheck.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * Arc gauge of the last ping: a grey track arc and a cyan arc filled to [progress] (0..1, where a
 * lower ping gives a fuller arc).
 */
class PingGaugeView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var progress = 0f
        private set

    private var animator: ValueAnimator? = null
    private val bounds = RectF()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 14 * resources.displayMetrics.density
        color = 0xFF1F2740.toInt()
    }
    private val fillPaint = Paint(trackPaint).apply { color = context.getColor(R.color.sc_cyan) }

    /** Empties the arc at once. */
    fun reset() {
        animator?.cancel()
        progress = 0f
        invalidate()
    }

    /** Animates the arc from its current fill to [target]. */
    fun animateTo(target: Float) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(progress, target).apply {
            duration = 700
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val inset = trackPaint.strokeWidth / 2
        bounds.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(bounds, 135f, 270f, false, trackPaint)
        if (progress > 0f) canvas.drawArc(bounds, 135f, 270f * progress, false, fillPaint)
    }
}
