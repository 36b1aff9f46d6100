/*
 * Shows one line of guidance picked by PromptState, by changing the text of the single TextView
 * that is added when the container is built.
 */
package com.cynenix.rider.transitcard.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.cynenix.rider.R

/** Tells the rider what to do next for the prompt state. */
class PromptContainer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val prompt = TextView(context).also { addView(it) }

    /**
     * The when is exhaustive over the three states, so a new PromptState value will not compile
     * until it gets a string here.
     */
    fun updatePromptState(state: PromptState) = prompt.setText(
        when (state) {
            PromptState.OFFLINE -> R.string.ra_prompt_offline
            PromptState.ADD_VALUE -> R.string.ra_prompt_add_value
            PromptState.BUY_TICKET -> R.string.ra_prompt_buy_ticket
        }
    )
}
