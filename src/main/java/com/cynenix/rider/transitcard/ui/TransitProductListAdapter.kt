/*
 * Lists renewable tickets with an auto-renew switch on each row, from a map handed over whole to
 * setActiveAutoRenewProfiles. The products and their flags are kept as two lists paired by index.
 * Rows are built in code and all rebound on every change. Their click listeners read both lists at
 * the position the row was bound to.
 */
package com.cynenix.rider.transitcard.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.cynenix.configuration.model.Colors
import com.cynenix.phrase.PhraseManager
import com.cynenix.rider.R
import com.cynenix.ticketing.menu.DisplayItemModule
import com.cynenix.ticketing.model.TicketDataModel

/**
 * The renewable products, one ticket each, with an auto-renew switch. A switch tap hands on its
 * position and whether auto-renew was on; a row tap hands on the ticket.
 */
class TransitProductListAdapter(
    private val colors: Colors,
    private val phraseManager: PhraseManager,
    private val displayItemModule: DisplayItemModule,
    private val onAutoRenewClicked: (Int, Boolean) -> Unit,
    private val onTicketClicked: (TicketDataModel) -> Unit
) : RecyclerView.Adapter<TransitProductListAdapter.ViewHolder>() {

    var products: List<TicketDataModel> = emptyList()
        private set
    /**
     * Index i holds the auto-renew flag of products[i].
     */
    private var autoRenewEnabled: List<Boolean> = emptyList()

    class ViewHolder(val row: LinearLayout, val name: TextView, val autoRenew: SwitchCompat) : RecyclerView.ViewHolder(row)

    fun setActiveAutoRenewProfiles(profiles: Map<TicketDataModel, Boolean>) {
        // Both lists come from the same map, so their orders line up and no product appears twice.
        products = profiles.keys.toList()
        autoRenewEnabled = profiles.values.toList()
        // Redraws the whole list; there is no item diffing.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val name = TextView(parent.context)
        val autoRenew = SwitchCompat(parent.context).apply {
            text = phraseManager.get(R.string.ra_auto_renew)
            thumbTintList = ColorStateList.valueOf(Color.parseColor(colors.primary))
        }
        val row = LinearLayout(parent.context).apply {
            // Width 0 with weight 1 lets the name take whatever space the switch leaves.
            addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(autoRenew)
        }
        return ViewHolder(row, name, autoRenew)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = displayItemModule.displayName(products[position])
        holder.autoRenew.isChecked = autoRenewEnabled[position]
        holder.autoRenew.setOnClickListener {
            // Undoes the toggle the tap just made, so the switch keeps showing the stored flag
            // until the list is set again. The callback gets the flag as it was before the tap,
            // for example true when the rider taps to turn auto-renew off.
            holder.autoRenew.isChecked = autoRenewEnabled[position]
            onAutoRenewClicked(position, autoRenewEnabled[position])
        }
        holder.row.setOnClickListener { onTicketClicked(products[position]) }
    }

    override fun getItemCount() = products.size
}
