package com.cynenix.rider.tickethub.model

import com.cynenix.ticketing.model.TicketDataModel

enum class TicketStackStates { ACTIVE, STORED, UNAVAILABLE, EXPIRED }

/** A row of the ticket hub list. */
interface TicketHubListDataItem

/** The tickets of one product in one state. */
class TransitCardTicketListDataItem(val tickets: List<TicketDataModel>, val ticketState: TicketStackStates) : TicketHubListDataItem

class TicketStackHeaderListDataItem(val title: String) : TicketHubListDataItem

class RetrieveTicketsListDataItem(val count: Int) : TicketHubListDataItem

class LaunchAllTicketsListItem(val ticketsToLaunch: List<TicketDataModel>) : TicketHubListDataItem

object NoTicketsListDataItem : TicketHubListDataItem

class PurchaseHistoryDateHeaderListDataItem(val date: String) : TicketHubListDataItem
