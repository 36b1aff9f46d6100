package com.cynenix.ticketing.model

class Product(val id: String, val name: String, val price: Int, val autoRenew: Boolean, val properties: Map<String, String>?)

/**
 * A rider's ticket; status is one of "ACTIVE", "STORED", "UNAVAILABLE", "RETRIEVABLE", "EXPIRED".
 */
class TicketDataModel(
    val id: String,
    val status: String,
    val product: Product?,
    val unavailableMessage: String?,
    val purchasedAt: Long,
    val expiresAt: Long?
)
