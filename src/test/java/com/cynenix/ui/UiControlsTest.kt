/*
 * Runs the shared UI controls inside a resumed AppCompatActivity under Robolectric, where the main
 * looper is paused and only idle() runs what is queued on it. One test shows and hides the loading
 * dialog, tracking the fragment manager and the static LoadingDialogFragment.isShown flag. The
 * others inflate the flash pass layout to drive both moving views: MarqueeImageView's public
 * offset is measured over real sleeps, and HorizontalScrollingImageView's private offset is read
 * by reflection between draws.
 */
package com.cynenix.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.cynenix.rider.R
import com.cynenix.ui.dialog.LoadingDialogFragment
import com.cynenix.ui.dialog.displayLoadingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiControlsTest {

    /**
     * setup() takes the activity through create, start and resume, so fragment commits and content
     * views can attach.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The flash pass layout, which holds both moving views, as the activity's content. */
    private fun <T : android.view.View> flashPassView(id: Int): T {
        activity.setContentView(R.layout.dialog_flash_pass)
        return activity.findViewById(id)
    }

    /**
     * Returns how far offset moved across 300 ms of sleep and one looper drain. A positive result
     * means it moved; zero means it stayed still.
     */
    private fun ticks(marquee: MarqueeImageView): Int {
        val start = marquee.offset
        Thread.sleep(300)
        idle()
        return marquee.offset - start
    }

    @Test
    fun displayLoadingViewShowsAndDismissesTheDialog() {
        activity.displayLoadingView(true)
        idle()
        // A second show must not add a fragment, so single() below would fail on a duplicate.
        activity.displayLoadingView(true)
        idle()
        val dialog = activity.supportFragmentManager.fragments.single() as LoadingDialogFragment
        assertTrue(dialog.dialog!!.isShowing && LoadingDialogFragment.isShown)
        // The flag cleared elsewhere, then a show right after a dismiss: one dialog still shows.
        LoadingDialogFragment.isShown = false
        activity.displayLoadingView(true)
        activity.displayLoadingView(false)
        activity.displayLoadingView(true)
        idle()
        assertTrue((activity.supportFragmentManager.fragments.single() as LoadingDialogFragment).dialog!!.isShowing)
        activity.displayLoadingView(false)
        idle()
        // Once the dismiss is committed, no fragment remains and the flag is false.
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
        assertFalse(LoadingDialogFragment.isShown)
    }

    @Test
    fun horizontalScrollingImageBuildsWithoutSourceOrViewHeight() {
        // Both must construct without throwing: one with no source, and one with a source but no
        // height yet, since nothing has been laid out.
        HorizontalScrollingImageView(activity, Robolectric.buildAttributeSet().build())
        HorizontalScrollingImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.src, "@drawable/chevron_active_ticket").build())
    }

    @Test
    fun marqueeMovesWhileAttachedAndWrapsAfterOneSpacing() {
        val marquee = flashPassView<MarqueeImageView>(R.id.mivFlashPass)
        // Draws once on an offscreen bitmap before any offset is measured.
        marquee.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
        assertTrue(ticks(marquee) > 0)
        // Starting one short of the wrap width, 200 ms more motion must send offset back under
        // half the width. With a width of 100, for example, it starts at 99 and must end below 50.
        marquee.offset = marquee.imagePlusPaddingWidth.toInt() - 1
        Thread.sleep(200)
        idle()
        assertTrue(marquee.offset < marquee.imagePlusPaddingWidth / 2)
        (marquee.parent as android.view.ViewGroup).removeView(marquee)
    }

    @Test
    fun marqueeStaysStillWithAnimationsOff() {
        // A duration scale of 0 means animations are off. It is set before the layout is inflated.
        Settings.Global.putFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val marquee = flashPassView<MarqueeImageView>(R.id.mivFlashPass)
        marquee.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
        assertEquals(0, ticks(marquee))
    }

    @Test
    fun horizontalScrollingImageScrollsOnlyWhileStarted() {
        val scrolling = flashPassView<HorizontalScrollingImageView>(R.id.hsivFlashPass)
        idle()
        // The canvas below is made 16 tall to match this laid-out height.
        assertEquals(16, scrolling.height)
        val offset = HorizontalScrollingImageView::class.java.getDeclaredField("offset").apply { isAccessible = true }
        val canvas = Canvas(Bitmap.createBitmap(100, 16, Bitmap.Config.ARGB_8888))
        scrolling.draw(canvas)
        val first = offset.getFloat(scrolling)
        // While started, each draw must move the offset.
        scrolling.draw(canvas)
        assertNotEquals(first, offset.getFloat(scrolling))
        scrolling.stop()
        scrolling.draw(canvas)
        // The baseline is taken after the first draw that follows stop, so a last step in that
        // draw does not fail the check.
        val stopped = offset.getFloat(scrolling)
        scrolling.draw(canvas)
        assertEquals(stopped, offset.getFloat(scrolling))
    }
}
