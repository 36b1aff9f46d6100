/*
 * Holds the views of the transit card layout, looked up once when the binding is built, plus a
 * style variable. setVariable stores the style and marks it pending, and executePendingBindings
 * applies it only while it is still pending. Callers must make both calls, in that order, for the
 * colours to change.
 */
package com.cynenix.rider.databinding

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.cynenix.configuration.model.Style
import com.cynenix.rider.R
import com.cynenix.rider.transitcard.ui.PromptContainer
import com.cynenix.rider.transitcard.ui.TransitCardView
import com.cynenix.ui.ActionToolbar
import com.cynenix.ui.MessageBanner

/**
 * Binding of fragment_transit_cards, written by hand as no data-binding compiler runs here. Its one
 * variable, style (id 4), colours the card and its buttons when the bindings are executed.
 */
class FragmentTransitCardsBinding private constructor(private val rootView: FrameLayout) : ViewBinding {

    val mtToolbar: ActionToolbar = rootView.findViewById(R.id.mtToolbar)
    val flPromptContainer: PromptContainer = rootView.findViewById(R.id.flPromptContainer)
    val tcvTransitCard: TransitCardView = rootView.findViewById(R.id.tcvTransitCard)
    val bMessageBanner: MessageBanner = rootView.findViewById(R.id.bMessageBanner)
    val rvPasses: RecyclerView = rootView.findViewById(R.id.rvPasses)
    val btnAddValue: Button = rootView.findViewById(R.id.btnAddValue)
    val btnBuyTicket: Button = rootView.findViewById(R.id.btnBuyTicket)
    val vgTransitCards: LinearLayout = rootView.findViewById(R.id.vgTransitCards)
    val vgTransitCardDetail: FrameLayout = rootView.findViewById(R.id.vgTransitCardDetail)
    val vgAddValue: LinearLayout = rootView.findViewById(R.id.vgAddValue)
    val llShowQrCode: LinearLayout = rootView.findViewById(R.id.llShowQrCode)
    val ivShowQrCode: ImageView = rootView.findViewById(R.id.ivShowQrCode)

    var style: Style? = null
    private var pendingStyle = false

    override fun getRoot(): View = rootView

    /**
     * Any id other than STYLE returns false and leaves the state unchanged; a value that is
     * neither a Style nor null throws ClassCastException.
     */
    fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != STYLE) return false
        style = value as Style?
        pendingStyle = true
        return true
    }

    fun executePendingBindings() {
        if (!pendingStyle) return
        // The flag is cleared before the colours are applied, so a second call with no new
        // setVariable does nothing.
        pendingStyle = false
        // A null style changes nothing; a colour string that Color.parseColor can't read throws
        // IllegalArgumentException.
        style?.let { Color.parseColor(it.colors.primary) }?.let { primary ->
            listOf(tcvTransitCard, btnAddValue, btnBuyTicket).forEach { it.setBackgroundColor(primary) }
        }
    }

    companion object {
        const val STYLE = 4

        /**
         * Inflates with no parent, so the root's layout params are only applied once it is added
         * to a container; the layout's root must be a FrameLayout or the cast fails.
         */
        fun inflate(inflater: LayoutInflater) =
            FragmentTransitCardsBinding(inflater.inflate(R.layout.fragment_transit_cards, null, false) as FrameLayout)
    }
}
