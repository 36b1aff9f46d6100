package com.cynenix.ticketing.menu

import com.cynenix.ticketing.model.TicketDataModel
import javax.inject.Inject

/** How tickets are named in lists. */
class DisplayItemModule @Inject constructor() {
    fun displayName(ticket: TicketDataModel): String = ticket.product?.name ?: ticket.id
}
