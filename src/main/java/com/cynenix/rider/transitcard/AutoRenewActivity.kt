/*
 * Takes a product id and name from the intent made by buildIntent and shows one button. The button
 * turns auto-renew on for that product through TransitCardRepository; a failure shows a toast and
 * keeps the screen open.
 */
package com.cynenix.rider.transitcard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cynenix.rider.R
import com.cynenix.rider.finishAfter
import com.cynenix.rider.showActions
import com.cynenix.ticketing.model.TicketDataModel
import com.cynenix.transitcard.repository.TransitCardRepository
import dagger.android.support.DaggerAppCompatActivity
import javax.inject.Inject

/** Sets up auto-renew for the ticket's product; finishes with RESULT_OK once it is on. */
class AutoRenewActivity : DaggerAppCompatActivity() {

    @Inject
    lateinit var transitCardRepository: TransitCardRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A ticket with no product puts a null id into the intent, so the activity finishes at
        // once.
        val productId = intent.getStringExtra(EXTRA_PRODUCT_ID) ?: return finish()
        // A missing product name is passed to the format string as null.
        showActions(mapOf(getString(R.string.ra_set_up_auto_renew, intent.getStringExtra(EXTRA_PRODUCT_NAME)) to {
            finishAfter(transitCardRepository.setAutoRenew(productId, true))
        }))
    }

    companion object {
        const val EXTRA_PRODUCT_ID = "productId"
        private const val EXTRA_PRODUCT_NAME = "productName"

        fun buildIntent(context: Context?, ticket: TicketDataModel) = Intent(context, AutoRenewActivity::class.java)
            .putExtra(EXTRA_PRODUCT_ID, ticket.product?.id).putExtra(EXTRA_PRODUCT_NAME, ticket.product?.name)
    }
}
