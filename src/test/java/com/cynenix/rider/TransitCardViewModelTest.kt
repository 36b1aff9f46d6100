/*
 * Checks TransitCardViewModel against an AgencyServer whose data every test changes directly,
 * after signing in as "rider" before the repositories are built. The tests cover three things:
 * which purchase prompt shows at a balance boundary, when the ticket list gains a launch-all
 * entry, and what an offline fetch leaves behind. JUnit makes a new instance for each test, so
 * each test reads the data file again and gets its own server.
 */
package com.cynenix.rider

import agency.AgencyServer
import agency.PaymentService
import agency.SignInService
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cynenix.NetworkStatusProvider
import com.cynenix.payment.repository.PaymentRepository
import com.cynenix.phrase.PhraseManager
import com.cynenix.rider.tickethub.model.LaunchAllTicketsListItem
import com.cynenix.rider.transitcard.fragment.TransitCardViewModel
import com.cynenix.rider.transitcard.ui.PromptState
import com.cynenix.transitcard.repository.TransitCardRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model's rules, through the repositories and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TransitCardViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<RiderApplication>()
    private val server = AgencyServer()
    private val viewModel = SignInService(server).let {
        it.signIn("rider", "transit")
        val transitCards = TransitCardRepository(server, it, NetworkStatusProvider(context))
        TransitCardViewModel(transitCards, PaymentRepository(server, PaymentService()), PhraseManager(context))
    }

    /**
     * Polls until loading ends. The sleep gives background work time to run, and idling the paused
     * main looper delivers the results it posted. If isLoading is false or null at the first
     * check, the loop returns at once.
     */
    private fun fetch() {
        viewModel.fetchTransitCardsIfUserIsLoggedIn()
        while (viewModel.isLoading().value == true) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun promptAsksForValueOnlyBelowTheAgencyMinimum() {
        // 249 and 250 sit on either side of the threshold. One below it expects ADD_VALUE, and the
        // value itself expects BUY_TICKET.
        server.account("A1").put("balance", 249)
        fetch()
        assertEquals(PromptState.ADD_VALUE, viewModel.promptState.value)
        server.account("A1").put("balance", 250)
        fetch()
        assertEquals(PromptState.BUY_TICKET, viewModel.promptState.value)
    }

    @Test
    fun hubOffersLaunchingAllOnlyWithSeveralActiveTickets() {
        fetch()
        assertFalse(viewModel.transitCardTickets.value!!.any { it is LaunchAllTicketsListItem })
        // activateTicket throws unless T2 is STORED. The count of two then relies on one ticket
        // already being active before this call.
        server.activateTicket("A1", "T2")
        fetch()
        assertEquals(2, viewModel.transitCardTickets.value!!.filterIsInstance<LaunchAllTicketsListItem>().single().ticketsToLaunch.size)
    }

    @Test
    fun offlineFetchFailsWithMessageAndStopsLoading() {
        // A null active network makes the device look offline. The fetch must then set the message
        // and leave no account.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        fetch()
        assertEquals("No connection", viewModel.errorMessage.value)
        assertEquals(null, viewModel.transitAccount.value)
    }
}
