package com.cynenix.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import com.cynenix.ui.util.ConversionUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * This class provides a way to set an image to marquee across the View at a specified speed.
 */
class MarqueeImageView : View {

    /**
     *  This is the image to continuously scroll.
     */
    private var imageToMarquee: Bitmap? = null

    //Subscription driving the animation ticks
    var disposable: Disposable? = null
    /**
     * Only its alpha is set, from a resource in the constructor.
     */
    var myPaint: Paint = Paint()

    //Interval in milliseconds between two animation steps
    var animationSpeed: Long = 50L

    /**
     * Width of the image plus the padding between repeating images
     */
    var imagePlusPaddingWidth: Float = 0.0f

    //One sp converted to pixels; the amount the offset moves per animation step
    var onePixel: Int = 0

    //This is the offset from the left side of the view that the bitmaps are drawn from.
    var offset: Int = 0

    @JvmOverloads
    @Suppress("MagicNumber")
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        // Retrieve any values from XML.
        if (attrs != null) {
            val styledAttributes = context.theme.obtainStyledAttributes(
                    attrs,
                    R.styleable.MarqueeImageView,
                    0, 0)

            try {
                // Read as the tick interval in milliseconds, with 50 as the default.
                animationSpeed = styledAttributes.getInt(R.styleable.MarqueeImageView_animationSpeed, 50).toLong()
            } catch (e: Throwable) {
                Timber.tag("REPORT_TAG").e(e, "Failed reading attrs for MarqueeImageView")
            } finally {
                styledAttributes.recycle()
            }
        }

        myPaint.setAlpha(resources.getInteger(R.integer.active_ticket_chevron_alpha))

        val imageToMarquee = BitmapFactory.decodeResource(context.resources, R.drawable.chevron_active_ticket)
        setImageMarquee(imageToMarquee)

        // Each tick moves the offset by this many pixels, so the scroll distance follows the
        // user's font scale.
        this.onePixel = ConversionUtils.convertSpToPixels(1.0f, context)
    }

    @Suppress("MagicNumber")
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // When system animations are off, no ticker runs and the chevrons stay still at the
        // current offset.
        if (areSystemAnimationsEnabled()) {
            // Avoids a second subscription if the view is attached again while the previous one is
            // still alive.
            if (this.disposable == null || this.disposable!!.isDisposed) {
                // Ticks come on the io scheduler but are observed on the main thread, because
                // offset and invalidate are used by draw on the UI thread.
                this.disposable = Observable.interval(animationSpeed, TimeUnit.MILLISECONDS, Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({

                            //Change the bitmap offset
                            this.updateAllImages(onePixel)
                            //Refresh the image
                            invalidate()

                        }, { error ->
                            Timber.tag("REPORT_TAG").e(error)
                        })
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        if (this.disposable != null && !disposable!!.isDisposed) {
            this.disposable!!.dispose()
        }

        // Cleared so the next attach always starts a fresh interval.
        disposable = null
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // vertical position of the images
        val imageTop = resources.getDimensionPixelSize(R.dimen.active_ticket_animation_chevron_vertical_offset)

        // image width + padding width
        val imagePaddingWidth = ConversionUtils.convertSpToPixels(24.0f, this.context)
        // 24sp of padding plus the image width gives the repeat spacing; it is 0 until the first
        // draw.
        imagePlusPaddingWidth = imagePaddingWidth + (this.imageToMarquee?.width?.toFloat()
                ?: 0.0f)

        val windowWidth = this.width

        // the loop below draws one extra image to cover overflow when the marquee moves
        val numberOfImagesToDraw = Math.ceil((windowWidth / imagePlusPaddingWidth).toDouble()).toInt()

        imageToMarquee?.let {
            // start one image width off the left of the view
            var drawPointAsFloatThatStartsFarLeftOfView = -it.width.toFloat()
            for (index in 0..numberOfImagesToDraw) {
                canvas.drawBitmap(it, drawPointAsFloatThatStartsFarLeftOfView + this.offset.toFloat(), imageTop.toFloat(), myPaint)
                drawPointAsFloatThatStartsFarLeftOfView += imagePlusPaddingWidth
            }
        }
    }

    /**
     * This updates the offset of all the images by offsetModifyAmount, wrapping back to 0.
     */
    private fun updateAllImages(offsetModifyAmount: Int) {
        // Resetting after one full spacing makes the pattern repeat seamlessly; e.g. spacing 120
        // and offset 119 plus 1 returns to 0. Before the first draw the spacing is 0, so the
        // offset stays 0.
        if (this.offset + offsetModifyAmount >= this.imagePlusPaddingWidth) {
            this.offset = 0
        } else {
            this.offset += offsetModifyAmount
        }
    }

    private fun setImageMarquee(imageBitmap: Bitmap) {
        imageToMarquee = imageBitmap
    }

    /**
     * Returns false when the animator duration scale or the transition animation scale
     * is set to 0 in the system settings.
     */
    private fun areSystemAnimationsEnabled(): Boolean {
        // The 1.0f default is used when the setting is absent, so missing values count as
        // animations enabled.
        val scale = Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1.0f)
        val transitionScale = Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.TRANSITION_ANIMATION_SCALE,
                1.0f)
        return scale != 0.0f && transitionScale != 0.0f
    }
}
