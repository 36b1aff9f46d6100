/*
 * Builds one button per product from the repository's product list, labelled with its name and
 * formatted price. Tapping a button starts the purchase off the main thread, and the screen closes
 * with RESULT_OK once it succeeds.
 */
package com.cynenix.rider.ticketing.selection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cynenix.rider.finishAfter
import com.cynenix.rider.formatCents
import com.cynenix.rider.showActions
import com.cynenix.transitcard.repository.TransitCardRepository
import dagger.android.support.DaggerAppCompatActivity
import javax.inject.Inject

/** Lists the agency's products; one tapped is bought with stored value and the screen finishes. */
class TicketSelectionActivity : DaggerAppCompatActivity() {

    @Inject
    lateinit var transitCardRepository: TransitCardRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Labels are map keys, so products sharing a name and price collapse into one button,
        // which buys the last of them.
        showActions(transitCardRepository.products().associate {
            "${it.name} ${formatCents(it.price)}" to { finishAfter(transitCardRepository.purchase(it.id)) }
        })
    }

    companion object {
        fun buildIntent(context: Context?) = Intent(context, TicketSelectionActivity::class.java)
    }
}
