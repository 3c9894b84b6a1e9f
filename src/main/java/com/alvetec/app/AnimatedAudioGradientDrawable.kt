/*
 * A Drawable that fills a rounded rectangle with a horizontal linear gradient and slides that
 * gradient sideways in an endless loop. onBoundsChange rebuilds the path and shader for the new
 * size. A ValueAnimator moves offsetFraction from 0 to 1, and each tick re-translates the shader's
 * local matrix and invalidates the drawable. Callers must call start and stop themselves, because
 * the animator is not tied to visibility.
 */
package com.alvetec.app

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

/**
 * colors needs exactly three entries to match the three stops in createShader, since
 * LinearGradient throws when the color and position arrays differ in length. cornerRadii needs the
 * 8 values that Path.addRoundRect expects.
 */
class AnimatedAudioGradientDrawable(
    private val colors: IntArray,
    private val cornerRadii: FloatArray,
    private val animationDurationMs: Long = 1800L
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val rectF = RectF()
    private val path = Path()
    private val shaderMatrix = Matrix()

    private var shader: LinearGradient? = null
    /**
     * Animation progress in the range 0 to 1, written by the animator and reset by stop.
     */
    private var offsetFraction = 0f

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = animationDurationMs
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { anim ->
            offsetFraction = anim.animatedValue as Float
            updateShaderMatrix()
            invalidateSelf()
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        rectF.set(bounds)

        path.reset()
        path.addRoundRect(rectF, cornerRadii, Path.Direction.CW)

        shader = createShader(bounds)
        updateShaderMatrix()
    }

    private fun createShader(bounds: Rect): LinearGradient? {
        if (bounds.width() <= 0 || bounds.height() <= 0) return null

        val width = bounds.width().toFloat()

        // The gradient spans from -width to +width, so stop 0.8 falls at 0.6·width. Untranslated,
        // the first two colors blend across -width..0.6·width and the last two across the final
        // 0.4·width.
        return LinearGradient(
            -width,
            0f,
            width,
            0f,
            colors,
            floatArrayOf(0f, 0.80f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    private fun updateShaderMatrix() {
        val localShader = shader ?: return
        val width = bounds.width().toFloat()
        if (width <= 0f) return

        shaderMatrix.reset()

        // Slide the gradient across three widths over one animation cycle
        val travel = (width * 3f) * offsetFraction
        // For example, at width 200 and fraction 0.5 the shift is 300, so the gradient starts at
        // 100. At fraction 1 it has moved 600, fully past the right edge, and CLAMP fills the view
        // with the first color.
        shaderMatrix.setTranslate(travel, 0f)
        localShader.setLocalMatrix(shaderMatrix)

        // The shader is assigned here, so the paint gets it on the first non-empty bounds change.
        paint.shader = localShader
    }

    fun start() {
        // The guard makes repeated start calls harmless instead of restarting the loop from 0.
        if (!animator.isStarted && !animator.isRunning) {
            animator.start()
        }
    }

    fun stop() {
        if (animator.isStarted || animator.isRunning) {
            animator.cancel()
        }
        // Resetting the fraction redraws the gradient at its untranslated position, so a stopped
        // drawable always looks the same.
        offsetFraction = 0f
        updateShaderMatrix()
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        // The path stays empty until onBoundsChange has run, so nothing is drawn before the
        // drawable is sized.
        if (path.isEmpty) return
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getOutline(outline: Outline) {
        if (!bounds.isEmpty) {
            // The outline uses a fixed 20 px radius regardless of cornerRadii, so shadows or
            // clipping derived from it can differ from the drawn shape.
            outline.setRoundRect(bounds, 20f)
        }
    }
}
