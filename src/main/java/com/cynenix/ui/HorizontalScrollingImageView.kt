/*
 * A custom View that tiles one bitmap resource across its width and scrolls it sideways, one step
 * per frame. The constructor reads the XML attributes and decodes the bitmap, shrinking it if it
 * is taller than viewHeight, and onMeasure then uses the scaled bitmap's height. Each draw call
 * wraps offset into one bitmap width and tiles copies until the clip bounds are covered. While the
 * view is started and speed is nonzero, draw lowers offset and posts the next frame, so start and
 * stop control the animation loop.
 */
package com.cynenix.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class HorizontalScrollingImageView : View {
    private var offset: Float = 0f
    private var viewHeight: Float = 0f

    private var bitmapId: Int = 0
    private var bitmap: Bitmap? = null
    private var maxBitmapHeight: Float = 0f
    private var isStarted: Boolean = false
    private val clipViewBounds = Rect()
    /**
     * Only the absolute value sets the step per frame, and the sign only sets direction in
     * getBitmapLeft. Setting speed while started posts a frame so the change shows at once.
     */
    var speed: Float = 0f
        set(value) {
            field = value
            if (isStarted) {
                postInvalidateOnAnimation()
            }
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.HorizontalScrollingImageView, 0, 0)

        val initialState: Int

        try {
            // The view stays stopped unless the attribute asks for the started state, and start is
            // only called after the attributes are recycled.
            initialState = styledAttributes.getInt(R.styleable.HorizontalScrollingImageView_initialState, HORIZONTAL_SCROLLING_IMAGE_STATE_STOPPED)
            speed = styledAttributes.getDimension(R.styleable.HorizontalScrollingImageView_speed, 0f)
            viewHeight = styledAttributes.getDimension(R.styleable.HorizontalScrollingImageView_viewHeight, 0f)
            bitmapId = styledAttributes.getResourceId(R.styleable.HorizontalScrollingImageView_src, 0)

            // This must run after viewHeight and bitmapId are read, because scaling depends on
            // both.
            loadBitmap()
        } finally {
            styledAttributes.recycle()
        }

        if (initialState == HORIZONTAL_SCROLLING_IMAGE_STATE_STARTED) {
            start()
        }
    }

    private fun loadBitmap() {
        // Scale the bitmap once here, so the measured height follows the scaled bitmap.
        maxBitmapHeight = viewHeight
        bitmap = properlyScaledBitmap(maxBitmapHeight)
        // If decoding fails, this stays 0 and the view measures to zero height.
        maxBitmapHeight = (bitmap?.height ?: 0).toFloat()
    }

    /**
     * this resizes the image to be within maxHeight.
     */
    private fun properlyScaledBitmap(maxHeight: Float): Bitmap? {
        var bitmap = BitmapFactory.decodeResource(context.resources, bitmapId) ?: return null
        val originalBitmapWidth = bitmap.width
        val originalBitmapHeight = bitmap.height

        // don't scale images if they are already smaller than the max height, or if no max height is set
        if (maxHeight > 0 && originalBitmapHeight > maxHeight) {
            // For example, a 600×400 bitmap with a maximum height of 200 gives a scale of 0.5 and
            // becomes 300×200.
            val scale = maxHeight / originalBitmapHeight.toDouble()
            bitmap = Bitmap.createScaledBitmap(bitmap, (originalBitmapWidth * scale).toInt(), maxHeight.toInt(), true)
        }
        return bitmap
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is ignored, so the view is always as tall as the scaled bitmap.
        setMeasuredDimension(width, maxBitmapHeight.toInt())
    }

    override fun draw(canvas: Canvas) {
        if (!isInEditMode) {
            super.draw(canvas)
            bitmap ?: return

            canvas.getClipBounds(clipViewBounds)

            bitmap?.let {
                val layerWidth = it.width.toFloat()
                // Offset only decreases, so x falls in (-layerWidth, 0]. For example, with width
                // 100 and offset -130, x is -30 and tiles are drawn at -30, 70, 170 and so on.
                var x = offset % layerWidth
                offset = x

                while (x < clipViewBounds.width()) {
                    canvas.drawBitmap(it, getBitmapLeft(layerWidth, x), BITMAP_TOP, null)
                    x += layerWidth
                }
            }
        }

        if (isStarted && speed != 0f) {
            offset -= Math.abs(speed)
            postInvalidateOnAnimation()
        }
    }

    private fun getBitmapLeft(layerWidth: Float, left: Float): Float {
        if (speed < 0) {
            // This mirrors tiles from the right edge. For example, with a clip width of 300, a
            // tile width of 100 and x = -30, the tile is drawn at 230.
            return clipViewBounds.width() - layerWidth - left
        }
        return left
    }

    fun start() {
        if (!isStarted) {
            isStarted = true
            postInvalidateOnAnimation()
        }
    }

    fun stop() {
        if (isStarted) {
            isStarted = false
            // One plain redraw is enough, because draw posts no further frames once isStarted is
            // false.
            invalidate()
        }
    }

    companion object {

        private const val HORIZONTAL_SCROLLING_IMAGE_STATE_STARTED = 0
        private const val HORIZONTAL_SCROLLING_IMAGE_STATE_STOPPED = 1

        private val BITMAP_TOP = 0f
    }

}
