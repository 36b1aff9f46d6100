/*
 * Every action goes through call, which runs a repository Single on the io scheduler, counts
 * running calls for isLoading and delivers results on the main thread. A successful fetch feeds
 * showTransitCard, which fills the screen's LiveData from one TransitCard: the account and prompt,
 * tickets by status, the hub list, auto-renew profiles and both QR bitmaps. Activating, disabling
 * auto-renew and registering a card all end by fetching again, so the screen redraws from fresh
 * data.
 */
package com.cynenix.rider.transitcard.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cynenix.configuration.model.Style
import com.cynenix.payment.model.StoredValueConfig
import com.cynenix.payment.model.TransitAccount
import com.cynenix.payment.repository.PaymentRepository
import com.cynenix.phrase.PhraseManager
import com.cynenix.rider.R
import com.cynenix.rider.tickethub.model.LaunchAllTicketsListItem
import com.cynenix.rider.tickethub.model.NoTicketsListDataItem
import com.cynenix.rider.tickethub.model.RetrieveTicketsListDataItem
import com.cynenix.rider.tickethub.model.TicketHubListDataItem
import com.cynenix.rider.tickethub.model.TicketStackHeaderListDataItem
import com.cynenix.rider.tickethub.model.TicketStackStates
import com.cynenix.rider.tickethub.model.TransitCardTicketListDataItem
import com.cynenix.rider.transitcard.ui.PromptState
import com.cynenix.ticketing.model.TicketDataModel
import com.cynenix.transitcard.repository.TransitCard
import com.cynenix.transitcard.repository.TransitCardRepository
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * State of the transit card screen for the signed-in rider: the account, its tickets as a ticket
 * hub list, the prompt and QR codes, and the actions taken on them.
 */
class TransitCardViewModel @Inject constructor(
    private val transitCardRepository: TransitCardRepository,
    private val paymentRepository: PaymentRepository,
    val phraseManager: PhraseManager
) : ViewModel() {

    /**
     * Read once, at construction; the getters below read from this same object.
     */
    private val settings = transitCardRepository.agencySettings
    private val disposables = CompositeDisposable()
    private val loading = MutableLiveData(false)
    /**
     * Counts calls that have started and not yet finished; doFinally decrements it on the main
     * thread.
     */
    private var runningCalls = 0

    val style = MutableLiveData<Style>(settings.style)
    val popLandingFragment = MutableLiveData<Unit>()
    val navigateToLoggedOutView = MutableLiveData<Unit>()
    /** Stored tickets to activate, counted by product id. */
    val ticketItemsToActivate = MutableLiveData<Map<String, Int>>()
    val transitAccount = MutableLiveData<TransitAccount?>()
    /** The tickets by status: "ACTIVE", "STORED", "UNAVAILABLE", "RETRIEVABLE", "EXPIRED". */
    val ticketMap = MutableLiveData<Map<String, List<TicketDataModel>>>()
    val qrCodeThumbnail = MutableLiveData<Bitmap?>()
    val qrCodeFullScreen = MutableLiveData<Bitmap?>()
    val transitCardTickets = MutableLiveData<List<TicketHubListDataItem>>()
    val errorMessage = MutableLiveData<String?>()
    val promptState = MutableLiveData<PromptState>()
    /** One ticket per renewable product, with whether its product renews automatically. */
    val activeAutoRenewProfiles = MutableLiveData<Map<TicketDataModel, Boolean>>()
    val onTicketActivated = MutableLiveData<TicketDataModel>()

    val passesByFareType: List<String>? get() = settings.passesByFareType
    val storedValueConfig: StoredValueConfig? get() = settings.storedValueConfig

    fun isLoading(): LiveData<Boolean> = loading

    fun shouldShowRegisterTransitCardButton(): Boolean = settings.cardRegistration

    /**
     * When logged out it only signals the logged-out view and fetches nothing; when logged in it
     * signals removal of the landing fragment before the fetch starts.
     */
    fun fetchTransitCardsIfUserIsLoggedIn() {
        if (!transitCardRepository.isLoggedIn()) {
            navigateToLoggedOutView.value = Unit
            return
        }
        popLandingFragment.value = Unit
        call(transitCardRepository.fetchTransitCard(), ::showTransitCard)
    }

    /**
     * True when the ticket needs an active ticket of another product ("requires") and has none.
     */
    fun evaluateMeetDependencyCalculator(ticket: TicketDataModel): Boolean {
        // A ticket with no product, no properties or no "requires" key has no dependency, so the
        // result is false.
        val required = ticket.product?.properties?.get("requires") ?: return false
        // For example, requires = "P1" with no ACTIVE ticket of product P1 gives true. Before the
        // first fetch ticketMap is null, which counts as no active tickets and also gives true.
        return ticketMap.value?.get("ACTIVE").orEmpty().none { it.product?.id == required }
    }

    /**
     * Publishes the activated ticket first, then fetches the whole card again.
     */
    fun activateTicket(ticket: TicketDataModel) = call(transitCardRepository.activateTicket(ticket.id)) {
        onTicketActivated.value = it
        fetchTransitCardsIfUserIsLoggedIn()
    }

    fun disableAutoRenew(ticket: TicketDataModel) {
        val productId = ticket.product?.id ?: return
        call(transitCardRepository.setAutoRenew(productId, false)) { fetchTransitCardsIfUserIsLoggedIn() }
    }

    fun disableAutoLoad() {
        val account = transitAccount.value ?: return
        // Replaces the account with the one in the response instead of fetching again, so the
        // tickets and the prompt stay as they were.
        call(paymentRepository.disableAutoLoad(account.id)) { transitAccount.value = it }
    }

    fun registerTransitCardToAccount(context: Context) = call(transitCardRepository.registerTransitCard()) {
        Toast.makeText(context, R.string.ra_register_transit_card_success, Toast.LENGTH_SHORT).show()
        fetchTransitCardsIfUserIsLoggedIn()
    }

    /** Offline, the QR codes are made here from the last account. */
    fun generateQrCodeInOfflineMode() {
        val account = transitAccount.value ?: return
        // The payload is the card number (or the account id when there is none), a bar, and the
        // current time in whole seconds; for example, id A1 at time t gives "A1|t".
        showQrCodes("${account.cardNumber ?: account.id}|${System.currentTimeMillis() / 1000}")
    }

    fun clearQrCodeObservable() {
        // clear disposes every call in flight, not only QR work, and their results are dropped;
        // the container stays usable for later calls.
        disposables.clear()
        qrCodeThumbnail.value = null
        qrCodeFullScreen.value = null
    }

    override fun onCleared() = disposables.dispose()

    private fun showTransitCard(card: TransitCard) {
        val byStatus = card.tickets.groupBy { it.status }
        transitAccount.value = card.account
        // A balance below the agency minimum asks the rider to add value: balance 150 with minimum
        // 200 gives ADD_VALUE, while an equal balance gives BUY_TICKET.
        promptState.value =
            if (card.account.balance < settings.storedValueConfig.minimumBalance) PromptState.ADD_VALUE else PromptState.BUY_TICKET
        ticketMap.value = byStatus
        // Stored tickets without a product are counted under the empty key.
        ticketItemsToActivate.value = byStatus["STORED"].orEmpty().groupingBy { it.product?.id ?: "" }.eachCount()
        transitCardTickets.value = ticketHubItems(byStatus)
        // Keeps the first ticket of each auto-renewable product and maps it to whether the card
        // lists that product as renewing.
        activeAutoRenewProfiles.value = card.tickets.filter { it.product?.autoRenew == true }
            .distinctBy { it.product?.id }.associateWith { it.product?.id in card.autoRenewProductIds }
        showQrCodes(card.qrPayload)
    }

    /**
     * The retrieve item, then the launch-all item with more than one active ticket, then a header
     * before the active, stored (with unavailable) and expired groups, each a stack per product.
     */
    private fun ticketHubItems(byStatus: Map<String, List<TicketDataModel>>): List<TicketHubListDataItem> {
        val items = mutableListOf<TicketHubListDataItem>()
        byStatus["RETRIEVABLE"]?.let { items += RetrieveTicketsListDataItem(it.size) }
        // With no statuses, or only RETRIEVABLE, the list ends with the no-tickets item after any
        // retrieve item; all() is true on an empty key set.
        if (byStatus.keys.all { it == "RETRIEVABLE" }) return items + NoTicketsListDataItem
        val active = byStatus["ACTIVE"].orEmpty()
        if (active.size > 1) items += LaunchAllTicketsListItem(active)
        // Adds the header even when its states have no tickets, so empty groups still show their
        // heading.
        fun group(header: Int, vararg states: TicketStackStates) {
            items += TicketStackHeaderListDataItem(phraseManager.get(header))
            // Stacks follow the first appearance of each product id in the fetched order, because
            // groupBy keeps that order; tickets with no product share one stack.
            states.forEach { state ->
                byStatus[state.name].orEmpty().groupBy { it.product?.id }.values.forEach { items += TransitCardTicketListDataItem(it, state) }
            }
        }
        group(R.string.ra_tickethub_header_active, TicketStackStates.ACTIVE)
        group(R.string.ra_tickethub_header_stored, TicketStackStates.STORED, TicketStackStates.UNAVAILABLE)
        group(R.string.ra_tickethub_header_expired, TicketStackStates.EXPIRED)
        return items
    }

    private fun showQrCodes(payload: String) {
        qrCodeThumbnail.value = qrCode(payload, QR_THUMBNAIL_SIZE)
        qrCodeFullScreen.value = qrCode(payload, QR_FULL_SCREEN_SIZE)
    }

    private fun qrCode(payload: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)
        // Pixel i is column i % size and row i / size; for example, with size 160, index 161 is
        // column 1, row 1.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    /** Runs the call off the main thread; isLoading is true while any call runs, and failures go to errorMessage. */
    private fun <T : Any> call(single: Single<T>, onSuccess: (T) -> Unit) {
        // Incremented before subscribing, so a call that finishes at once still finds a positive
        // count.
        runningCalls++
        loading.value = true
        // Failures set errorMessage to the throwable's message, which may be null; on failure the
        // success callback is skipped.
        disposables.add(
            single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally { loading.value = --runningCalls > 0 }
                .subscribe(onSuccess) { errorMessage.value = it.message }
        )
    }

    companion object {
        /**
         * Bitmap sides in pixels; the full-screen code's side is four times the thumbnail's.
         */
        private const val QR_THUMBNAIL_SIZE = 160
        private const val QR_FULL_SCREEN_SIZE = 640
    }
}
