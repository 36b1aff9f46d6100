/*
 * Builds the card face as a vertical stack of views created in code. setTransitCard fills it from
 * a TransitAccount and the agency's StoredValueConfig. Flips of the auto-load switch go to one
 * listener, which can be replaced. The two symbols start hidden, and each show method toggles its
 * own symbol on its own.
 */
package com.cynenix.rider.transitcard.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.cynenix.payment.model.StoredValueConfig
import com.cynenix.payment.model.TransitAccount
import com.cynenix.rider.R
import com.cynenix.rider.formatCents
import com.cynenix.ui.font.FontProvider

/**
 * The rider's transit card: nickname, balance (red below the agency's minimum), auto-load switch,
 * and the offline and inactive symbols.
 */
class TransitCardView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val nickname = TextView(context)
    private val balance = TextView(context)
    private val autoLoad = SwitchCompat(context).apply {
        setText(R.string.ra_auto_load)
        setTextColor(Color.WHITE)
    }
    private val offlineSymbol = symbol(R.string.ra_card_offline)
    private val inactiveSymbol = symbol(R.string.ra_card_inactive)
    /**
     * Starts as a no-op, so switch taps made before a listener is set are dropped.
     */
    private var onAutoLoadClicked: (Boolean) -> Unit = {}

    init {
        orientation = VERTICAL
        setPadding(32, 32, 32, 32)
        // The order of this list is the top-to-bottom order on screen.
        listOf(nickname, balance, autoLoad, offlineSymbol, inactiveSymbol).forEach { addView(it) }
        nickname.setTextColor(Color.WHITE)
        balance.textSize = 28f
        // A SwitchCompat flips its checked state before its click listener runs, so the listener
        // reads the new state.
        autoLoad.setOnClickListener { onAutoLoadClicked(autoLoad.isChecked) }
    }

    private fun symbol(text: Int) = TextView(context).apply {
        setText(text)
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.DKGRAY)
        visibility = GONE
    }

    /**
     * A null account blanks the nickname and balance and unchecks the switch.
     */
    fun setTransitCard(account: TransitAccount?, config: StoredValueConfig) {
        nickname.text = account?.nickname
        balance.text = account?.let { formatCents(it.balance) }
        // A null account counts as zero, so it shows red whenever the minimum is above zero. With
        // a minimum of 500, a balance of 1250 is white and 499 is red.
        balance.setTextColor(if ((account?.balance ?: 0) < config.minimumBalance) Color.RED else Color.WHITE)
        autoLoad.isChecked = account?.autoLoadEnabled == true
    }

    /** Called with the switch's new state when the rider flips it. */
    fun setOnAutoLoadClickedListener(listener: (Boolean) -> Unit) {
        onAutoLoadClicked = listener
    }

    fun showOfflineCardSymbol(show: Boolean) {
        offlineSymbol.visibility = if (show) VISIBLE else GONE
    }

    fun showInactiveCardSymbol(show: Boolean) {
        inactiveSymbol.visibility = if (show) VISIBLE else GONE
    }

    fun setFontProvider(fontProvider: FontProvider?) {
        // A null provider leaves the current typeface in place.
        fontProvider?.let { balance.typeface = it.glyphTypeface }
    }
}
