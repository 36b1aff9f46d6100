package com.cynenix.rider.tickethub

import com.cynenix.ticketing.model.TicketDataModel

/** Implemented by the host of the ticket hub, which shows tickets as a flash pass. */
interface TicketHubFragmentCallback {
    fun navigateToFlashPass(tickets: List<TicketDataModel>, displayAsMultiRider: Boolean)
}
