package com.cynenix.payment.repository

import agency.AgencyServer
import agency.PaymentService
import com.cynenix.payment.model.TransitAccount
import com.cynenix.transitcard.repository.toTransitAccount
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Adds stored value to transit accounts through the payment service, and sets their auto-load.
 */
@Singleton
class PaymentRepository @Inject constructor(private val server: AgencyServer, private val payment: PaymentService) {

    /** Charges amount cents and adds them to the account; with autoLoad the account then loads by itself. */
    fun addValue(accountId: String, amount: Int, autoLoad: Boolean): Single<TransitAccount> = Single.fromCallable {
        check(payment.charge(amount)) { "Payment declined" }
        server.addValue(accountId, amount)
        if (autoLoad) server.setAutoLoad(accountId, true)
        server.account(accountId).toTransitAccount()
    }

    fun disableAutoLoad(accountId: String): Single<TransitAccount> =
        Single.fromCallable { server.setAutoLoad(accountId, false).toTransitAccount() }
}
