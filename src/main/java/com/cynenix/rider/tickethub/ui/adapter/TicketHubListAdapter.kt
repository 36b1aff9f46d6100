/*
 * Shows each ticket hub item as one padded TextView, whose text, typeface, colour and alpha are
 * set per item type on bind. The owner replaces items with setItems and passes the style, font
 * provider, listeners and connection state through setters. Only setItems redraws the list, so the
 * other setters take effect on the next bind.
 */
package com.cynenix.rider.tickethub.ui.adapter

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cynenix.configuration.model.Style
import com.cynenix.rider.R
import com.cynenix.rider.tickethub.model.LaunchAllTicketsListItem
import com.cynenix.rider.tickethub.model.NoTicketsListDataItem
import com.cynenix.rider.tickethub.model.PurchaseHistoryDateHeaderListDataItem
import com.cynenix.rider.tickethub.model.RetrieveTicketsListDataItem
import com.cynenix.rider.tickethub.model.TicketHubListDataItem
import com.cynenix.rider.tickethub.model.TicketStackHeaderListDataItem
import com.cynenix.rider.tickethub.model.TicketStackStates
import com.cynenix.rider.tickethub.model.TransitCardTicketListDataItem
import com.cynenix.ticketing.model.TicketDataModel
import com.cynenix.ui.font.FontProvider

/**
 * The ticket hub: a row per item. A tap on a row of unavailable tickets hands its ticket to the
 * transit-ticket listener, any other tap the item to the interaction listener. With offline mode on
 * and no connection, the rows that need one are greyed.
 */
class TicketHubListAdapter(
    items: List<TicketHubListDataItem>,
    private val noTicketsText: String?,
    private var isConnected: Boolean,
    private val isOfflineModeEnabled: Boolean
) : RecyclerView.Adapter<TicketHubListAdapter.ViewHolder>() {

    interface TicketHubInteractionListener {
        fun onTicketHubItemSelected(item: TicketHubListDataItem)
    }

    interface TransitTicketListener {
        fun onTransitTicketSelected(ticket: TicketDataModel)
    }

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    var items: List<TicketHubListDataItem> = items
        private set
    /**
     * Stays black until applyStyle gets a style; it is used only for rows of active tickets.
     */
    private var primaryColor = Color.BLACK
    private var fontProvider: FontProvider? = null
    private var interactionListener: TicketHubInteractionListener? = null
    private var transitTicketListener: TransitTicketListener? = null

    fun setItems(items: List<TicketHubListDataItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * A null style keeps the current colour; rows already bound are not recoloured.
     */
    fun applyStyle(style: Style?) {
        style?.let { primaryColor = Color.parseColor(it.colors.primary) }
    }

    fun setFontProvider(fontProvider: FontProvider?) {
        this.fontProvider = fontProvider
    }

    fun setTicketHubItemClickListener(listener: TicketHubInteractionListener) {
        interactionListener = listener
    }

    fun setTransitTicketListener(listener: TransitTicketListener) {
        transitTicketListener = listener
    }

    /**
     * Does not notify the adapter, so rows already bound keep their alpha until they are bound
     * again.
     */
    fun setConnected(connected: Boolean) {
        isConnected = connected
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(TextView(parent.context).apply { setPadding(32, 24, 32, 24) })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val context = holder.text.context
        // Header rows use the glyph typeface when a font provider is set; every other row resets
        // to the default, since a recycled view keeps its last typeface.
        holder.text.typeface = if (item is TicketStackHeaderListDataItem) fontProvider?.glyphTypeface else null
        // A stack of ACTIVE tickets gets primaryColor; a stored stack or a header gets black.
        holder.text.setTextColor(if (item is TransitCardTicketListDataItem && item.ticketState == TicketStackStates.ACTIVE) primaryColor else Color.BLACK)
        // Only the retrieve row fades, to 0.4, and only when offline mode is on and isConnected is
        // false; it still takes taps.
        holder.text.alpha = if (item is RetrieveTicketsListDataItem && isOfflineModeEnabled && !isConnected) 0.4f else 1f
        // A ticket stack shows its first ticket's product name and the stack size, for example ×3
        // for three tickets. The retrieve row formats its count into the string resource, and
        // items of an unlisted type show their toString.
        holder.text.text = when (item) {
            is TicketStackHeaderListDataItem -> item.title
            is TransitCardTicketListDataItem -> "${item.tickets.first().product?.name} ×${item.tickets.size}"
            is RetrieveTicketsListDataItem -> context.getString(R.string.ra_tickethub_retrieve_tickets, item.count)
            is LaunchAllTicketsListItem -> context.getString(R.string.ra_tickethub_launch_all)
            is NoTicketsListDataItem -> noTicketsText ?: context.getString(R.string.ra_tickethub_no_tickets)
            is PurchaseHistoryDateHeaderListDataItem -> item.date
            else -> item.toString()
        }
        // The listeners are read when the row is tapped, not when it is bound, so listeners set
        // later still get taps; with none set, a tap does nothing.
        holder.text.setOnClickListener {
            // Unavailable stacks pass on only their first ticket, not the whole stack.
            if (item is TransitCardTicketListDataItem && item.ticketState == TicketStackStates.UNAVAILABLE) {
                transitTicketListener?.onTransitTicketSelected(item.tickets.first())
            } else {
                interactionListener?.onTicketHubItemSelected(item)
            }
        }
    }

    override fun getItemCount() = items.size
}
