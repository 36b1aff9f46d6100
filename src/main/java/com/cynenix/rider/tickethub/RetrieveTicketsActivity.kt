/*
 * Gets its repository through its Dagger activity base and shows one button. Tapping it runs the
 * repository's ticket retrieval; on success the result intent goes back to the caller, and on
 * failure a toast appears and the screen stays open.
 */
package com.cynenix.rider.tickethub

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cynenix.rider.R
import com.cynenix.rider.finishAfter
import com.cynenix.rider.showActions
import com.cynenix.transitcard.repository.TransitCardRepository
import dagger.android.support.DaggerAppCompatActivity
import javax.inject.Inject

/** Retrieves the account's tickets; finishes with RESULT_OK and ".RETRIEVE_TICKETS_RESULT" = 1. */
class RetrieveTicketsActivity : DaggerAppCompatActivity() {

    @Inject
    lateinit var transitCardRepository: TransitCardRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showActions(mapOf(getString(R.string.ra_retrieve_tickets) to {
            finishAfter(transitCardRepository.retrieveTickets(), Intent().putExtra(".RETRIEVE_TICKETS_RESULT", 1))
        }))
    }

    companion object {
        /**
         * The intent carries no extras; the caller reads the outcome from the result intent.
         */
        fun buildIntent(context: Context?) = Intent(context, RetrieveTicketsActivity::class.java)
    }
}
