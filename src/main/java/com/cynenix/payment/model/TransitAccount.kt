package com.cynenix.payment.model

enum class StatusCode { ACTIVE, INACTIVE }

/**
 * A rider's stored-value transit account; the balance is in cents.
 */
class TransitAccount(
    val id: String,
    val nickname: String?,
    val status: StatusCode,
    val cardNumber: String?,
    val balance: Int,
    val autoLoadEnabled: Boolean
)

/**
 * The agency's stored-value rules: below minimumBalance (cents) a rider is prompted to add value.
 */
class StoredValueConfig(val minimumBalance: Int)
