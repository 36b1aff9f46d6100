package com.cynenix.ui.util

import android.content.Context
import android.util.TypedValue

object ConversionUtils {

    /**
     * Converts a size in sp to whole pixels, following the user's font scale.
     */
    fun convertSpToPixels(sp: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics).toInt()
}
