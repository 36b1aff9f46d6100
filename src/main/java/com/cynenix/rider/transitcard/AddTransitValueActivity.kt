/*
 * Reads the account id, nickname and auto-load mode from the intent made by buildIntent, and shows
 * a button for each fixed amount. A tap charges that amount through PaymentRepository off the main
 * thread and closes the screen on success. A declined payment or a server error shows a toast and
 * keeps the screen open.
 */
package com.cynenix.rider.transitcard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cynenix.payment.repository.PaymentRepository
import com.cynenix.rider.finishAfter
import com.cynenix.rider.formatCents
import com.cynenix.rider.showActions
import dagger.android.support.DaggerAppCompatActivity
import javax.inject.Inject

/**
 * Adds value to the transit account through the payment service; in auto-load mode it also turns
 * auto-load on. Finishes with RESULT_OK once paid.
 */
class AddTransitValueActivity : DaggerAppCompatActivity() {

    @Inject
    lateinit var paymentRepository: PaymentRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an account id the activity finishes at once and shows nothing.
        val accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID) ?: return finish()
        val autoLoad = intent.getBooleanExtra(EXTRA_AUTO_LOAD, false)
        title = intent.getStringExtra(EXTRA_NICKNAME)
        showActions(AMOUNTS.associate { amount ->
            "${if (autoLoad) "Auto-load" else "Add"} ${formatCents(amount)}" to { finishAfter(paymentRepository.addValue(accountId, amount, autoLoad)) }
        })
    }

    companion object {
        const val EXTRA_ACCOUNT_ID = "accountId"
        const val EXTRA_NICKNAME = "nickname"
        const val EXTRA_AUTO_LOAD = "autoLoad"
        /**
         * Amounts are in cents: formatCents shows 1000 as $10.00 and 5000 as $50.00.
         */
        private val AMOUNTS = listOf(1000, 2000, 5000)

        fun buildIntent(context: Context?, accountId: String, nickname: String, isAutoLoading: Boolean) =
            Intent(context, AddTransitValueActivity::class.java).putExtra(EXTRA_ACCOUNT_ID, accountId)
                .putExtra(EXTRA_NICKNAME, nickname).putExtra(EXTRA_AUTO_LOAD, isAutoLoading)
    }
}
