/*
 * Lays out the app's label as a title that fills the row, with a single action button after it,
 * and lets the screen set the button's look and click handler. The enabled and disabled colours
 * are only stored by their setters. They are applied when setActionButtonEnabled runs.
 */
package com.cynenix.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton

/** A toolbar with the screen's title and one action button at its end. */
class ActionToolbar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val actionButton = AppCompatButton(context)
    /**
     * Both colours stay 0, a fully transparent tint, until their setters run.
     */
    private var enabledColor = 0
    private var disabledColor = 0

    init {
        gravity = Gravity.CENTER_VERTICAL
        // Width 0 with weight 1 pushes the button to the end of the row.
        addView(TextView(context).apply { text = context.applicationInfo.loadLabel(context.packageManager) }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(actionButton.apply { setTextColor(Color.WHITE) })
    }

    fun setShowActionButton(show: Boolean) {
        actionButton.visibility = if (show) VISIBLE else GONE
    }

    fun setActionButtonEnabled(enabled: Boolean) {
        actionButton.isEnabled = enabled
        // Reads the stored colours at call time, so set them before calling this; a later colour
        // change shows only after the next call.
        actionButton.backgroundTintList = ColorStateList.valueOf(if (enabled) enabledColor else disabledColor)
    }

    fun setActionButtonEnabledColor(color: Int) {
        enabledColor = color
    }

    fun setActionButtonDisabledColor(color: Int) {
        disabledColor = color
    }

    fun setActionButtonTypeface(typeface: Typeface?) {
        actionButton.typeface = typeface
    }

    fun setActionButtonText(text: String) {
        actionButton.text = text
    }

    /**
     * The size is in raw pixels, not sp.
     */
    fun setActionButtonTextSize(size: Float) = actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)

    fun setActionButtonContentDescription(description: String) {
        actionButton.contentDescription = description
    }

    /**
     * Replaces any earlier listener.
     */
    fun setOnActionSelectedListener(listener: () -> Unit) = actionButton.setOnClickListener { listener() }
}
