package com.cynenix.rider.transitcard.fragment

import com.cynenix.rider.tickethub.model.TransitCardTicketListDataItem

/** Active stacks: the one that expires first comes first. */
class ActiveTicketComparator : Comparator<TransitCardTicketListDataItem> by compareBy({ it.tickets.first().expiresAt })

/** Stored stacks: the one bought first comes first. */
class StoredTicketComparator : Comparator<TransitCardTicketListDataItem> by compareBy({ it.tickets.first().purchasedAt })

/** Expired stacks: the one that expired last comes first. */
class ExpiredTicketComparator : Comparator<TransitCardTicketListDataItem> by compareByDescending({ it.tickets.first().expiresAt })
