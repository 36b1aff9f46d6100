package com.cynenix.rider.ticketing.model

import com.cynenix.ui.font.FontProvider
import javax.inject.Inject

/** What the ticket lists look tickets up with. */
class TicketDataLookup @Inject constructor(val fontProvider: FontProvider)
