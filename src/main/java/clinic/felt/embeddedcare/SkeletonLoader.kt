/*
 * A placeholder view that fills a gray outline, chosen by size, with one Paint. From construction
 * onward it pulses its opacity between 0.5 and 1.0 over 600 ms, reversing forever.
 */
package clinic.felt.embeddedcare

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

internal class SkeletonLoader(context: Context) : View(context) {
    private val paint = Paint()
    /**
     * Reads and writes the paint color directly.
     */
    var fillColor: Int
        get() = paint.color
        set(value) { paint.color = value }

    var size: ComponentSize = ComponentSize.Medium

    init {
        paint.style = Paint.Style.FILL
        paint.color = Color.GRAY

        val animation = AlphaAnimation(0.5f, 1.0f)
        animation.duration = 600
        animation.repeatMode = Animation.REVERSE
        animation.repeatCount = Animation.INFINITE

        startAnimation(animation)
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The path is rebuilt on every draw from the current width and height, so the shapes
        // follow the view's size.
        val path = Path()
        val width = width.toFloat()
        val height = height.toFloat()

        // Medium draws a 60-pixel top bar, a 30-pixel-radius circle centered at (30, 125) and a
        // block from x = 70 ending 50 pixels above the bottom.
        when (size) {
            ComponentSize.Medium -> {
                path.addRoundRect(0f, 0f, width, 60f, 30f, 30f, Path.Direction.CW)
                path.addCircle(30f, 125f, 30f, Path.Direction.CW)
                // With a height of 200, this block spans y from 80 to 150.
                path.addRoundRect(70f, 80f, width, height - 50f, 20f, 20f, Path.Direction.CW)
            }

            ComponentSize.Large -> {
                // Large draws a 40-pixel top bar, a middle block from y = 60 to 140 pixels above
                // the bottom, and an 80-pixel bottom bar. With a height of 400, the middle block
                // spans 60 to 260 and the bottom bar 320 to 400.
                path.addRoundRect(0f, 0f, width, 40f, 15f, 15f, Path.Direction.CW)
                path.addRoundRect(0f, 60f, width, height - 60f - 80f, 20f, 20f, Path.Direction.CW)
                path.addRoundRect(0f, height - 80f, width, height, 40f, 40f, Path.Direction.CW)
            }
        }

        canvas.drawPath(path, paint)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }
}
