package com.cynenix.ui.font

import android.graphics.Typeface
import javax.inject.Inject
import javax.inject.Singleton

/** The typefaces of the app's controls; glyphs are drawn in glyphTypeface. */
@Singleton
class FontProvider @Inject constructor() {
    val glyphTypeface: Typeface = Typeface.DEFAULT_BOLD
}

/** The app's glyphs; defaultValue is the text that stands for each. */
enum class IconType(val defaultValue: String) {
    BADGE_CARDADD_LG("+ Card")
}
