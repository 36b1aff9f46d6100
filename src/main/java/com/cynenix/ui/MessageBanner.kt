package com.cynenix.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A banner for a short message; it fades in when shown and a tap hides it. */
class MessageBanner(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    init {
        setOnClickListener { visibility = GONE }
    }

    fun setTextColor(color: String) = setTextColor(Color.parseColor(color))

    fun animateIn() {
        alpha = 0f
        visibility = VISIBLE
        animate().alpha(1f).start()
    }
}
