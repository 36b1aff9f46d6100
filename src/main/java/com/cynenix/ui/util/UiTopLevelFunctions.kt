package com.cynenix.ui.util

import android.graphics.Color
import android.view.View
import com.cynenix.configuration.model.Colors
import com.cynenix.configuration.model.Style

/** The agency's colours as colour ints. */
class UiColors(val primaryColor: Int, val midGrayColor: Int)

object UiTopLevelFunctions {

    fun uiColors(colors: Colors) = UiColors(Color.parseColor(colors.primary), Color.parseColor(colors.midGray))

    /** Greys the button out in the style's mid grey; it stays clickable. */
    fun disableButtonByDesaturation(button: View, style: Style?) = disableViewByDesaturation(button, style)

    fun disableViewByDesaturation(view: View, style: Style?) {
        style?.let { view.setBackgroundColor(uiColors(it.colors).midGrayColor) }
    }
}
