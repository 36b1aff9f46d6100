/*
 * Drives a transit card screen by rendering LiveData from TransitCardViewModel: the linked transit
 * account, the add-value and buy-ticket prompts, a RecyclerView of ticket stacks and a full-screen
 * QR panel. Taps become dialogs, activity launches or calls to the host activity. initObservers
 * ties each ViewModel stream to a render method on the view lifecycle. The ViewModel refetches on
 * resume, when the network returns, and after the add-value or retrieve-tickets activities report
 * success. Network loss and regain switch the prompt area between offline and online through
 * updatePromptUi, which also rewires the button click handlers, so the last state applied decides
 * what each button does.
 */
package com.cynenix.rider.transitcard.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.cynenix.DeviceUtils
import com.cynenix.NetworkStatusProvider
import com.cynenix.configuration.model.Style
import com.cynenix.mvp.viewmodel.MvvmFragment
import com.cynenix.payment.model.StatusCode
import com.cynenix.payment.model.TransitAccount
import com.cynenix.payment.repository.PaymentRepository
import com.cynenix.phrase.PhraseManager
import com.cynenix.phrase.common.toPhrase
import com.cynenix.rider.R
import com.cynenix.rider.configuration.feature.FeatureFlagType
import com.cynenix.rider.configuration.feature.FeatureManager
import com.cynenix.rider.databinding.FragmentTransitCardsBinding
import com.cynenix.rider.tickethub.RetrieveTicketsActivity
import com.cynenix.rider.tickethub.TicketHubFragmentCallback
import com.cynenix.rider.tickethub.model.LaunchAllTicketsListItem
import com.cynenix.rider.tickethub.model.NoTicketsListDataItem
import com.cynenix.rider.tickethub.model.PurchaseHistoryDateHeaderListDataItem
import com.cynenix.rider.tickethub.model.RetrieveTicketsListDataItem
import com.cynenix.rider.tickethub.model.TicketHubListDataItem
import com.cynenix.rider.tickethub.model.TicketStackHeaderListDataItem
import com.cynenix.rider.tickethub.model.TicketStackStates
import com.cynenix.rider.tickethub.model.TransitCardTicketListDataItem
import com.cynenix.rider.tickethub.ui.adapter.TicketHubListAdapter
import com.cynenix.rider.ticketing.model.TicketDataLookup
import com.cynenix.rider.ticketing.selection.TicketSelectionActivity
import com.cynenix.rider.transitcard.AddTransitValueActivity
import com.cynenix.rider.transitcard.AutoRenewActivity
import com.cynenix.rider.transitcard.ui.PromptState
import com.cynenix.rider.transitcard.ui.TransitProductListAdapter
import com.cynenix.ticketing.menu.DisplayItemModule
import com.cynenix.ticketing.model.TicketDataModel
import com.cynenix.transitcard.repository.TransitCardRepository
import com.cynenix.ui.dialog.DialogButton
import com.cynenix.ui.dialog.ListButton.ButtonStyle
import com.cynenix.ui.dialog.SystemDialog
import com.cynenix.ui.dialog.displayLoadingView
import com.cynenix.ui.font.FontProvider
import com.cynenix.ui.font.IconType
import com.cynenix.ui.util.UiTopLevelFunctions
import timber.log.Timber
import javax.inject.Inject

/**
 * The host activity must implement TransitCardFragmentCallback, because it is cast the first time
 * a single ticket is shown and a wrong host throws ClassCastException there. Stack launches use
 * TicketHubFragmentCallback through a safe cast, so a host without it makes those taps do nothing.
 */
class TransitCardFragment : MvvmFragment<TransitCardViewModel>(TransitCardViewModel::class.java) {

    /**
     * Set in onCreateView; reading binding before that throws NullPointerException from the !! in
     * the accessor.
     */
    private var _binding: FragmentTransitCardsBinding? = null
    private val binding get() = _binding!!

    @Inject
    lateinit var phraseManager: PhraseManager

    @Inject
    lateinit var transitRepository: TransitCardRepository

    @Inject
    lateinit var paymentRepository: PaymentRepository

    @Inject
    lateinit var networkStatusProvider: NetworkStatusProvider

    @Inject
    lateinit var displayItemModule: DisplayItemModule

    /**
     * Nullable and exposed as a plain field for the injector; it is handed to the card view and to
     * the toolbar typeface, which receive null if nothing was injected.
     */
    @JvmField
    @Inject
    var fontProvider: FontProvider? = null

    /**
     * updateTransitTicketHub builds or updates the list adapter only while this is non-null, so no
     * ticket list appears until it has been injected.
     */
    @JvmField
    @Inject
    var ticketDataLookup: TicketDataLookup? = null

    @Inject
    internal lateinit var deviceUtils: DeviceUtils

    @Inject
    lateinit var featureManager: FeatureManager

    /**
     * Created by the first ticket hub update and reused afterwards; until then
     * updateTransitHubWithNetworkStatus has nothing to update and does nothing.
     */
    private var adapter: TicketHubListAdapter? = null

    /**
     * Implemented by the host activity to open the flash pass for one ticket; showTicketDetails
     * calls it for single tickets and for each ticket the ViewModel reports as activated.
     */
    fun interface TransitCardFragmentCallback {
        fun navigateToFlashPass(ticket: TicketDataModel)
    }

    /**
     * Registered in initUi and unregistered in onDestroy. ConnectivityManager delivers these
     * callbacks off the main thread, which is why updatePromptUi posts its work with
     * runOnUiThread.
     */
    private val liveNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            viewModel.fetchTransitCardsIfUserIsLoggedIn()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            updatePromptUi(PromptState.OFFLINE)
        }
    }
    /**
     * The cast runs on first access rather than at attach time, so a host that does not implement
     * the callback only fails when a ticket's details are first opened.
     */
    private val listener: TransitCardFragmentCallback by lazy {
        requireActivity() as TransitCardFragmentCallback
    }

    /**
     * Built on first use and reads viewModel.style.value with !!, so a style must have been
     * emitted before activeAutoRenewProfiles first fires or an auto-renew toggle is tapped.
     */
    private val productListAdapter by lazy {
        TransitProductListAdapter(
            viewModel.style.value!!.colors,
            viewModel.phraseManager,
            displayItemModule,
            ::onAutoRenewClicked,
            ::onTicketClicked
        )
    }

    /**
     * Inflates with the fragment's own layoutInflater and no parent, so the passed inflater and
     * container are not used; the host attaches the returned root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentTransitCardsBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        initListeners()
    }

    /**
     * Registering the network callback here means onAvailable or onLost can fire right away and
     * drive a refetch or the offline prompt. The register-card toolbar action is hidden when the
     * ViewModel says it should not be shown.
     */
    private fun initUi() {
        // Runs first so that, while online, the card details and add-value group stay hidden until
        // updateTransitCardUi receives an account.
        showNoTransitCardView()

        networkStatusProvider.initializeActiveNetworkStatus(liveNetworkCallback)

        binding.rvPasses.layoutManager = LinearLayoutManager(context)
        if (!viewModel.shouldShowRegisterTransitCardButton()) {
            binding.mtToolbar.setShowActionButton(false)
        }
    }

    /**
     * Every observer uses viewLifecycleOwner, so updates stop when the view is destroyed and
     * resume with the latest value when a new view is created.
     */
    override fun initObservers() {
        viewModel.style.observe(viewLifecycleOwner) { applyStyle(it) }
        viewModel.popLandingFragment.observe(viewLifecycleOwner) { popLandingFragment() }
        viewModel.navigateToLoggedOutView.observe(viewLifecycleOwner) { navigateToLoggedOutView() }
        viewModel.ticketItemsToActivate.observe(viewLifecycleOwner) {
            // Sums the map's counts as Ints; for example values 2 and 3 give a total of 5.
            updateTicketsToActivate(it.values.sumOf { i -> i.toInt() })
        }
        // distinctUntilChanged drops repeated loading values, so the overlay is only toggled when
        // the flag actually flips.
        viewModel.isLoading().distinctUntilChanged().observe(viewLifecycleOwner) { toggleLoading(it) }
        viewModel.transitAccount.observe(viewLifecycleOwner) { updateTransitCardUi(it) }
        // The map is keyed by state name. A missing key becomes an empty list, and the
        // concatenated list only decides whether the passes list is visible.
        viewModel.ticketMap.observe(viewLifecycleOwner) {
            val active = (it["ACTIVE"] as List<TicketDataModel>?) ?: emptyList()
            val stored = (it["STORED"] as List<TicketDataModel>?) ?: emptyList()
            val unavailable = (it["UNAVAILABLE"] as List<TicketDataModel>?) ?: emptyList()
            val retrievable = (it["RETRIEVABLE"] as List<TicketDataModel>?) ?: emptyList()
            shouldShowTransitHub(active + stored + unavailable + retrievable)
        }
        viewModel.qrCodeThumbnail.observe(viewLifecycleOwner) { updateThumbnailQrCodeUi(it) }
        viewModel.qrCodeFullScreen.observe(viewLifecycleOwner) { updateFullScreenQrCodeUi(it) }
        // When the ViewModel supplies preferred fare types, the items are regrouped and reordered
        // before display; otherwise they are shown in the order received.
        viewModel.transitCardTickets.observe(viewLifecycleOwner) { it ->
            viewModel.passesByFareType?.let { listOfFareType ->
                sortTickets(it, listOfFareType)
            } ?: run {
                updateTransitTicketHub(it)
            }
        }
        // Null messages are skipped, so clearing the error value leaves the banner as it is.
        viewModel.errorMessage.observe(viewLifecycleOwner) {
            it?.let { updatedItem -> showErrorMessage(updatedItem) }
        }
        viewModel.promptState.observe(viewLifecycleOwner) { updatePromptUi(it) }
        viewModel.activeAutoRenewProfiles.observe(viewLifecycleOwner) {
            productListAdapter.setActiveAutoRenewProfiles(it)
        }
        viewModel.onTicketActivated.observe(viewLifecycleOwner) {
            showTicketDetails(it)
        }
    }

    /**
     * Refetches on every resume. Offline, it also asks the ViewModel for a QR code built without
     * the network.
     */
    override fun onResume() {
        super.onResume()
        viewModel.fetchTransitCardsIfUserIsLoggedIn()
        if (!networkStatusProvider.isConnected()) {
            viewModel.generateQrCodeInOfflineMode()
        }
    }

    /**
     * Drops the callback registered in initUi so network changes stop reaching this fragment, and
     * clears the QR observable.
     */
    override fun onDestroy() {
        super.onDestroy()
        networkStatusProvider.unregisterCallback(liveNetworkCallback)
        viewModel.clearQrCodeObservable()
    }

    /**
     * Reads the "fareType" property from the product of the stack's first ticket. Returns null
     * when the product, its properties or that key is absent. first() throws
     * NoSuchElementException if the stack has no tickets.
     */
    private fun getFareType(transitCardTicketListDataItem: TransitCardTicketListDataItem): String? {
        val ticketProduct = transitCardTicketListDataItem.tickets.first().product
        ticketProduct?.let {
            return it.properties?.get("fareType")
        } ?: run {
            return null
        }
    }

    /**
     * Stable partition rather than a full sort. Stacks whose fare type appears in passFareType
     * keep their input order and come first, followed by all others. For example, stacks A(day),
     * B(none), C(month) with passFareType [month, day] come out as A, C, B. The order inside
     * passFareType is not applied.
     */
    private fun sortByFareType(
        sectionData: List<TransitCardTicketListDataItem>,
        passFareType: List<String>
    ): List<TransitCardTicketListDataItem> {
        val ticketsData: MutableList<TransitCardTicketListDataItem> = mutableListOf()
        val listedFareTypesData = mutableListOf<TransitCardTicketListDataItem>()
        val otherFareTypesData = mutableListOf<TransitCardTicketListDataItem>()

        sectionData.forEach {
            val fareType = getFareType(it)
            if (passFareType.contains(fareType)) {
                listedFareTypesData.add(it)
            } else {
                otherFareTypesData.add(it)
            }
        }


        ticketsData.addAll(listedFareTypesData)
        ticketsData.addAll(otherFareTypesData)
        return ticketsData.toList()
    }

    /**
     * Rebuilds the hub list. Retrieve items come first, in the order met. Then headers are paired
     * with sections by position: first header, active stacks, second header, stored stacks, third
     * header, expired stacks. Any other item type, and stacks in other states, are left out. For
     * example, headers H1 and H2 with one retrieve item R give R, H1, active…, H2, stored…,
     * expired…, with no header above expired.
     */
    private fun sortTickets(
        transitCardTickets: List<TicketHubListDataItem>?,
        passFareType: List<String>
    ) {
        val finalTicketsData = mutableListOf<TicketHubListDataItem>()
        val activeTicketsData = mutableListOf<TransitCardTicketListDataItem>()
        val storedTicketsData = mutableListOf<TransitCardTicketListDataItem>()
        val expiredTicketsData = mutableListOf<TransitCardTicketListDataItem>()
        val headerData = mutableListOf<TicketHubListDataItem>()


        transitCardTickets?.forEach {
            when (it) {
                is TransitCardTicketListDataItem -> {
                    // Stacks whose first ticket has no fare type are left out of the rebuilt list
                    // entirely.
                    getFareType(it)?.let { _ ->
                        when (it.ticketState) {
                            TicketStackStates.ACTIVE -> {
                                activeTicketsData.add(it)
                                // Each section is re-sorted with its comparator as items arrive.
                                // sortByFareType then partitions that order stably, so the
                                // comparator order survives within each fare-type group.
                                activeTicketsData.sortWith(ActiveTicketComparator())
                            }
                            TicketStackStates.STORED -> {
                                storedTicketsData.add(it)
                                storedTicketsData.sortWith(StoredTicketComparator())
                            }
                            TicketStackStates.EXPIRED -> {
                                expiredTicketsData.add(it)
                                expiredTicketsData.sortWith(ExpiredTicketComparator())
                            }
                            else -> {/*NO-OP*/
                            }
                        }
                    }
                }
                is TicketStackHeaderListDataItem -> {
                    headerData.add(it)
                }
                is RetrieveTicketsListDataItem -> {
                    finalTicketsData.add(it)
                }
                else -> {}
            }
        }

        val sortedActiveTickets = sortByFareType(activeTicketsData, passFareType)
        val sortedStoredTickets = sortByFareType(storedTicketsData, passFareType)
        val sortedExpiredTickets = sortByFareType(expiredTicketsData, passFareType)
        if (headerData.isNotEmpty()) {
            // Headers are consumed in the order received, so the first header present always lands
            // above the active section whatever its text.
            headerData.removeFirst()?.let { finalTicketsData.add(it) }
        }
        finalTicketsData.addAll(sortedActiveTickets)
        if (headerData.isNotEmpty()) {
            headerData.removeFirst()?.let { finalTicketsData.add(it) }
        }
        finalTicketsData.addAll(sortedStoredTickets)
        if (headerData.isNotEmpty()) {
            headerData.removeFirst()?.let { finalTicketsData.add(it) }
        }
        finalTicketsData.addAll(sortedExpiredTickets)

        updateTransitTicketHub(finalTicketsData.toList())
    }

    /**
     * Visibility counts only ticket stacks and retrieve items, so a list holding only headers
     * stays hidden. The first call builds and wires the adapter, and later calls swap in the new
     * items. Loading is hidden even when ticketDataLookup is null and nothing is drawn.
     */
    private fun updateTransitTicketHub(transitHubData: List<TicketHubListDataItem>) {
        val ticketHubListDataItemList = transitHubData.filter {
            it is TransitCardTicketListDataItem || it is RetrieveTicketsListDataItem
        }
        binding.rvPasses.visibility = if (ticketHubListDataItemList.isEmpty()) View.GONE else View.VISIBLE

        ticketDataLookup?.let {

            adapter?.run {
                setItems(transitHubData)
                adapter?.notifyItemRangeChanged(0, transitHubData.size)
            }
                ?: run {
                    // The adapter starts with the connectivity and offline-mode flag as they are
                    // at this moment; later changes reach it through
                    // updateTransitHubWithNetworkStatus.
                    adapter = TicketHubListAdapter(
                        transitHubData,
                        null,
                        networkStatusProvider.isConnected(),
                        featureManager.isActive(FeatureFlagType.OFFLINE_MODE)
                    )
                    // Uses the current style value, which is null if no style has been emitted
                    // yet.
                    adapter?.applyStyle(viewModel.style.value)
                    adapter?.setFontProvider(it.fontProvider)
                    adapter?.setTicketHubItemClickListener(object :
                        TicketHubListAdapter.TicketHubInteractionListener {
                        // Routes taps by item type. Launch-all opens every listed ticket in the
                        // flash pass, retrieve needs a network connection, stacks go to
                        // onTicketStackClicked, and empty-state and date-header rows ignore taps.
                        override fun onTicketHubItemSelected(item: TicketHubListDataItem) {
                            when (item) {
                                is LaunchAllTicketsListItem -> {
                                    navigateToFlashPass(item.ticketsToLaunch, false)
                                }
                                is RetrieveTicketsListDataItem -> {
                                    if (networkStatusProvider.isConnected()) {
                                        launchRetrieveTickets()
                                    } else showOfflineModeDialog()
                                }
                                is TransitCardTicketListDataItem -> {
                                    onTicketStackClicked(item)
                                }
                                is NoTicketsListDataItem, is PurchaseHistoryDateHeaderListDataItem -> {}
                                else -> {
                                    Timber.d("No operation set for: $item")
                                }
                            }
                        }
                    })
                    adapter?.setTransitTicketListener(
                        TransitTicketHubListener()
                    )
                    // The layout manager is set again before the adapter is attached, replacing
                    // the one created in initUi.
                    binding.rvPasses.layoutManager = LinearLayoutManager(context)
                    binding.rvPasses.adapter = adapter
                }
        }
        toggleLoading(false)
    }

    private fun updateTicketsToActivate(totalTicketCount: Int) {
        println(totalTicketCount)
    }

    /**
     * Posted to the UI thread because the network callback calls this from a background thread.
     * OFFLINE routes every action to the offline dialog, desaturates the buttons and card,
     * disables the toolbar action and marks the card as offline. Any other state restores the real
     * actions and colours.
     */
    private fun updatePromptUi(state: PromptState) {
        activity?.runOnUiThread {
            binding.apply {
                flPromptContainer.updatePromptState(state)
                when (state) {
                    PromptState.OFFLINE -> {
                        btnAddValue.setOnClickListener { showOfflineModeDialog() }
                        btnBuyTicket.setOnClickListener { showOfflineModeDialog() }
                        tcvTransitCard.setOnClickListener { showOfflineModeDialog() }
                        vgTransitCards.visibility = View.VISIBLE
                        vgAddValue.visibility = View.VISIBLE
                        // binding.style is the data-binding variable set in applyStyle;
                        // desaturation reads the colours from it.
                        UiTopLevelFunctions.disableButtonByDesaturation(btnAddValue, binding.style)
                        UiTopLevelFunctions.disableButtonByDesaturation(btnBuyTicket, binding.style)
                        UiTopLevelFunctions.disableViewByDesaturation(tcvTransitCard, binding.style)
                        mtToolbar.setActionButtonEnabled(false)
                        tcvTransitCard.showOfflineCardSymbol(true)
                        // The ticket list is told about connectivity only when the OFFLINE_MODE
                        // feature flag is on.
                        if (featureManager.isActive(FeatureFlagType.OFFLINE_MODE)) {
                            updateTransitHubWithNetworkStatus(false)
                        }
                    }
                    else -> {

                        mtToolbar.setActionButtonEnabled(true)
                        mtToolbar.setOnActionSelectedListener {
                            context?.run { viewModel.registerTransitCardToAccount(this) }
                        }
                        btnBuyTicket.setOnClickListener {
                            startActivity(TicketSelectionActivity.buildIntent(activity))
                        }
                        btnAddValue.setOnClickListener {
                            navigateToAddValue(false)
                        }

                        // Clears the offline-dialog handler so the card ignores taps while online.
                        tcvTransitCard.setOnClickListener(null)
                        tcvTransitCard.showOfflineCardSymbol(false)

                        //Setting primary colors
                        binding.style?.colors?.let { UiTopLevelFunctions.uiColors(it) }?.let {
                            tcvTransitCard.setBackgroundColor(it.primaryColor)
                            btnAddValue.setBackgroundColor(it.primaryColor)
                            btnBuyTicket.setBackgroundColor(it.primaryColor)
                            when (state) {
                                PromptState.ADD_VALUE -> {
                                    // Runs after the primary colour was set above, so the
                                    // desaturated look wins. Buy-ticket is then redirected to the
                                    // insufficient-funds dialog, which offers add value.
                                    UiTopLevelFunctions.disableButtonByDesaturation(btnBuyTicket, binding.style)
                                    vgAddValue.setBackgroundColor(Color.WHITE)
                                    btnBuyTicket.setOnClickListener { showInsufficientFundsDialog() }
                                }
                                PromptState.BUY_TICKET -> {
                                    btnBuyTicket.setBackgroundColor(it.primaryColor)
                                }
                                else -> {}
                            }
                        }
                        if (featureManager.isActive(FeatureFlagType.OFFLINE_MODE)) {
                            updateTransitHubWithNetworkStatus(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Pushes the connection flag into the adapter, reattaches it and redraws every row so offline
     * badges update. Does nothing before the adapter exists.
     */
    private fun updateTransitHubWithNetworkStatus(isConnected: Boolean) {
        adapter?.let {
            it.setConnected(isConnected)
            binding.rvPasses.adapter = adapter
            adapter?.notifyItemRangeChanged(0, adapter?.items?.size ?: 0)
        }
    }

    private fun showInsufficientFundsDialog() {
        // Without a style, no dialog is shown; the same early return guards every dialog in this
        // class.
        val style: Style = viewModel.style.value ?: return

        val dialog = SystemDialog.newInstance(
            R.drawable.alert_lg,
            phraseManager.get(R.string.ra_negative_balance_dialog),
            R.string.ra_common_dialog_displayed,
            null,
            style.colors.black
        )
        dialog.setButtons(
            listOf(
                DialogButton(
                    phraseManager.get(R.string.ra_add_value_title),
                    ButtonStyle.Focus,
                    style.colors.primary
                ) {
                    navigateToAddValue(false)
                    dialog.dismiss()
                },
                DialogButton(
                    phraseManager.get(android.R.string.cancel),
                    ButtonStyle.Normal,
                    style.colors.black
                ) { dialog.dismiss() }
            )
        )
        // Shown in the activity's fragment manager with an empty tag, so it outlives this
        // fragment's child fragments.
        dialog.show(requireActivity().supportFragmentManager, "")
    }

    /**
     * Posted to the UI thread and uses whatever text colour the banner currently has; only
     * showSuccessMessage changes that colour.
     */
    private fun showErrorMessage(message: String) {
        activity?.runOnUiThread {
            binding.bMessageBanner.setText(message)
            binding.bMessageBanner.animateIn()
        }
    }

    /**
     * Decides list visibility from all tickets across the four states, independent of the hub
     * items that updateTransitTicketHub counts.
     */
    private fun shouldShowTransitHub(data: List<TicketDataModel>) {
        binding.rvPasses.visibility = if (data.isEmpty()) View.GONE else View.VISIBLE
        toggleLoading(false)
    }

    /**
     * Registered as a property initializer, so registration happens while the fragment is
     * constructed, before it is created as the launcher API requires. A refetch and the success
     * banner follow only when the result is RESULT_OK and the extra equals 1; a missing extra
     * reads as 0.
     */
    private val retrieveMyTicketsContract = this.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            it.data?.let { intent ->
                if (intent.getIntExtra(".RETRIEVE_TICKETS_RESULT", 0) == 1) {
                    viewModel.fetchTransitCardsIfUserIsLoggedIn()
                    showSuccessMessage(getString(R.string.ra_tickethub_retrieve_tickets_success_message))
                }
            }
        }
    }

    private fun launchRetrieveTickets() {
        retrieveMyTicketsContract.launch(RetrieveTicketsActivity.buildIntent(context))
    }

    /**
     * isEnabled is the toggle's current state. When it is on, the user is asked to cancel
     * auto-renew; when it is off, the auto-renew setup screen opens for that product. The product
     * at the given position is cast to TicketDataModel.
     */
    private fun onAutoRenewClicked(position: Int, isEnabled: Boolean) {
        if (isEnabled) {
            showAutoRenewCancellationDialog((productListAdapter.products[position] as TicketDataModel))
        } else {
            startActivity(AutoRenewActivity.buildIntent(activity, productListAdapter.products[position] as TicketDataModel))
        }
    }

    /**
     * Active and expired stacks open every ticket in the stack in the flash pass, not as
     * multi-rider. A stored stack goes through onTicketClicked with only its first ticket, which
     * leads to details, an unavailable message or the activation prompt.
     */
    private fun onTicketStackClicked(item: TransitCardTicketListDataItem) {
        when (item.ticketState) {
            TicketStackStates.ACTIVE -> {
                navigateToFlashPass(item.tickets, false)
            }
            TicketStackStates.STORED -> {
                onTicketClicked(item.tickets.first())
            }
            TicketStackStates.EXPIRED -> {
                navigateToFlashPass(item.tickets, false)
            }
            else -> Timber.d("Click on ticket stack not supported for ticketState: ${item.ticketState}")
        }
    }

    /**
     * Checked in order. An already active ticket opens its details. If the dependency check
     * returns true, the ticket's unavailable message is shown instead, as an empty banner when the
     * phrase cannot be resolved. Otherwise the user is asked to activate it.
     */
    private fun onTicketClicked(ticket: TicketDataModel) {
        when {
            ticket.status == "ACTIVE" -> {
                showTicketDetails(ticket)
            }
            viewModel.evaluateMeetDependencyCalculator(ticket) -> {
                ticket.unavailableMessage?.let { showErrorMessage(it.toPhrase(phraseManager) ?: "") }
            }
            else -> {
                showActivateTicketDialog(ticket)
            }
        }
    }

    /**
     * Sets the confirmation colour before the text. The colour stays on the banner, and
     * showErrorMessage does not reset it.
     */
    private fun showSuccessMessage(messageToShow: String) {
        viewModel.style.value?.let {
            binding.bMessageBanner.setTextColor(
                it.colors.confirmation
            )
        }
        binding.bMessageBanner.setText(messageToShow)
        binding.bMessageBanner.animateIn()
    }

    /**
     * Uses a safe cast, so a host without TicketHubFragmentCallback turns these taps into no-ops.
     */
    private fun navigateToFlashPass(tickets: List<TicketDataModel>, displayAsMultiRider: Boolean) {
        (activity as? TicketHubFragmentCallback)?.navigateToFlashPass(tickets, displayAsMultiRider)
    }

    private fun showTicketDetails(ticket: TicketDataModel) {
        listener.navigateToFlashPass(ticket)
    }

    private fun showOfflineModeDialog() {
        val style: Style = viewModel.style.value ?: return
        val dialog = SystemDialog.newInstance(
            R.drawable.alert_lg,
            title = null,
            R.string.ra_common_dialog_displayed,
            message = phraseManager.get(R.string.ra_offline_mode_description),
            descriptionTextColor = style.colors.black
        )
        dialog.setButtons(
            listOf(
                DialogButton(
                    title = phraseManager.get(R.string.ra_common_ok),
                    buttonStyle = ButtonStyle.Focus,
                    titleColor = style.colors.primary,
                ) { dialog.dismiss() }
            )
        )
        dialog.show(requireActivity().supportFragmentManager, "")
    }

    /**
     * Confirming asks the ViewModel to activate the ticket. The onTicketActivated observer then
     * opens that ticket's details.
     */
    private fun showActivateTicketDialog(ticket: TicketDataModel) {
        val style: Style = viewModel.style.value ?: return
        val dialog = SystemDialog.newInstance(
            R.drawable.agency_card_remove,
            phraseManager.get(R.string.ra_tickethub_activate_first_time_alert_title),
            R.string.ra_common_dialog_displayed,
            phraseManager.get(R.string.ra_tickethub_activate_first_time_alert_message),
            style.colors.black
        )
        dialog.setButtons(
            listOf(
                DialogButton(
                    phraseManager.get(R.string.ra_tickethub_activate_first_time_alert_confirm_title),
                    ButtonStyle.Focus,
                    style.colors.primary
                ) {
                    viewModel.activateTicket(ticket)
                    dialog.dismiss()
                },
                DialogButton(
                    phraseManager.get(android.R.string.cancel),
                    ButtonStyle.Normal,
                    style.colors.black
                ) {
                    dialog.dismiss()
                }
            )
        )
        dialog.show(requireActivity().supportFragmentManager, "")
    }

    /**
     * Confirming tells the ViewModel to disable auto-renew for this ticket; cancelling only closes
     * the dialog.
     */
    private fun showAutoRenewCancellationDialog(ticket: TicketDataModel) {
        val style: Style = viewModel.style.value ?: return
        val dialog = SystemDialog.newInstance(
            R.drawable.agency_card_remove,
            phraseManager.get(R.string.ra_stored_value_auto_renew_disable_title),
            R.string.ra_common_dialog_displayed,
            phraseManager.get(R.string.ra_stored_value_auto_renew_disable_body),
            style.colors.black
        )
        dialog.setButtons(
            listOf(
                DialogButton(
                    phraseManager.get(R.string.ra_disable_dialog_button),
                    ButtonStyle.Focus,
                    titleColor = style.colors.primary
                ) {
                    viewModel.disableAutoRenew(ticket)
                    dialog.dismiss()
                },
                DialogButton(
                    phraseManager.get(android.R.string.cancel),
                    ButtonStyle.Normal,
                    style.colors.black
                ) {
                    dialog.dismiss()
                }
            )
        )
        dialog.show(requireActivity().supportFragmentManager, "")
    }

    /**
     * Buy-ticket gets its default action here; updatePromptUi replaces it whenever the prompt
     * state changes. The card's auto-load control opens add value in auto-load mode when its
     * reported state is true, and otherwise asks to disable auto-load.
     */
    private fun initListeners() {
        binding.apply {
            btnBuyTicket.setOnClickListener {
                startActivity(TicketSelectionActivity.buildIntent(activity))
            }

            tcvTransitCard.setOnAutoLoadClickedListener { currentAutoLoadState ->
                if (currentAutoLoadState) {
                    navigateToAddValue(isAutoLoading = true)
                } else {
                    showDisableAutoLoadDialog()
                }
            }

            // Tapping the full-screen QR panel hides it and restores the saved brightness.
            llShowQrCode.setOnClickListener {
                hideQrCode()
            }
        }
    }

    /**
     * Confirming calls viewModel.disableAutoLoad without arguments, so it acts on whatever account
     * the ViewModel currently holds.
     */
    private fun showDisableAutoLoadDialog() {
        val style: Style = viewModel.style.value ?: return
        val dialog = SystemDialog.newInstance(
            R.drawable.agency_card_remove,
            phraseManager.get(R.string.ra_stored_value_autoload_disable_title),
            R.string.ra_common_dialog_displayed,
            phraseManager.get(R.string.ra_stored_value_autoload_disable_body),
            style.colors.black
        )
        dialog.setButtons(
            listOf(
                DialogButton(
                    phraseManager.get(R.string.ra_disable_dialog_button),
                    ButtonStyle.Focus,
                    titleColor = style.colors.primary
                ) {
                    viewModel.disableAutoLoad()
                    dialog.dismiss()
                },
                DialogButton(
                    phraseManager.get(android.R.string.cancel),
                    ButtonStyle.Normal,
                    style.colors.black
                ) {
                    dialog.dismiss()
                }
            )
        )
        dialog.show(requireActivity().supportFragmentManager, "")
    }

    /**
     * Synchronized on the fragment, because it is reached from observers, list updates and the
     * logged-out navigation. It does nothing when the host is not an AppCompatActivity.
     */
    @Synchronized
    private fun toggleLoading(isLoading: Boolean) {
        (activity as? AppCompatActivity)?.let {
            it.displayLoadingView(isLoading)
        }
    }

    private fun updateThumbnailQrCodeUi(qrCode: Bitmap?) = println(qrCode)

    /**
     * A null bitmap clears the full-screen image.
     */
    private fun updateFullScreenQrCodeUi(qrCode: Bitmap?) {
        binding.apply {
            ivShowQrCode.setImageBitmap(qrCode)
        }
    }

    /**
     * Only while online, hides the card details and add-value group and the inactive symbol until
     * an account arrives. Offline, the views keep their current state.
     */
    private fun showNoTransitCardView() {
        binding.apply {
            if (networkStatusProvider.isConnected()) {
                vgTransitCardDetail.visibility = View.GONE
                vgAddValue.visibility = View.GONE
                tcvTransitCard.showInactiveCardSymbol(show = false)
            }
        }
    }

    private fun setAddValueClickListener() {
        binding.btnAddValue.setOnClickListener {
            navigateToAddValue(false)
        }
    }

    /**
     * Needs a loaded transit account and otherwise does nothing. A missing nickname is sent as an
     * empty string. On API 30 and above the registered launcher is used, and its callback shows
     * the success banner. Older versions use startActivityForResult with request code 60, handled
     * in onActivityResult with a refetch only.
     */
    private fun navigateToAddValue(isAutoLoading: Boolean) {
        viewModel.transitAccount.value?.let {
            val intent = AddTransitValueActivity.buildIntent(
                context,
                it.id,
                it.nickname ?: "",
                isAutoLoading
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                addTransitValueContract.launch(intent)
            } else {
                startActivityForResult(intent, 60)
            }
        }
    }

    /**
     * Handles only the add-value request code 60 from the older launch path, and refetches on
     * RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 60) {
            viewModel.fetchTransitCardsIfUserIsLoggedIn()
        }
    }

    /**
     * Like retrieveMyTicketsContract, it is registered during construction through its property
     * initializer.
     */
    private val addTransitValueContract: ActivityResultLauncher<Intent> = this.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
                showSuccessMessage("Payment Successful")
                viewModel.fetchTransitCardsIfUserIsLoggedIn()
        }
    }

    /**
     * Holds the system brightness saved before the QR panel is shown, on the 0–255 scale of
     * Settings.System; -1 until the first save.
     */
    private var preExplodeQrCodeBrightness = -1
    /**
     * Refetches before showing the panel and then raises the window to full brightness; hideQrCode
     * reverses the brightness change.
     */
    private fun showQrCode() {
        viewModel.fetchTransitCardsIfUserIsLoggedIn()
        binding.llShowQrCode.visibility = View.VISIBLE
        alterScreenBrightnessToFullForQrScan(deviceUtils)
    }

    private fun hideQrCode() {
        binding.llShowQrCode.visibility = View.INVISIBLE
        restoreBrightnessToPreQrScanLevel(deviceUtils)
    }

    /**
     * Settings.System.getInt without a default throws SettingNotFoundException when the setting is
     * missing. Only the window is raised to 1.0; the system setting itself is not changed.
     */
    private fun alterScreenBrightnessToFullForQrScan(deviceUtils: DeviceUtils) {
        preExplodeQrCodeBrightness =
                Settings.System.getInt(
                        context?.contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS
                )
        adjustBrightness(1.0f, deviceUtils)
    }

    /**
     * Converts the saved 0–255 value to the window's 0–1 scale; for example 128 / 255.0 gives
     * about 0.502.
     */
    private fun restoreBrightnessToPreQrScanLevel(deviceUtils: DeviceUtils) {
        adjustBrightness(
                preExplodeQrCodeBrightness / 255.0f,
                deviceUtils
        )
    }

    /**
     * Applies only when the context is an Activity, because the brightness change targets that
     * activity's window.
     */
    private fun adjustBrightness(newBrightness: Float, deviceUtils: DeviceUtils) {
        (context as? Activity)?.let { deviceUtils.adjustBrightness(it.window, newBrightness) }
    }

    /**
     * While online, shows the details and add-value group only for a non-null account, shows the
     * inactive symbol when the status is INACTIVE, and binds the card once a stored-value config
     * exists. The add-value handler is set whenever an account exists, even offline, so whichever
     * of this and updatePromptUi runs last decides that button's action.
     */
    private fun updateTransitCardUi(transitAccount: TransitAccount?) {
        binding.apply {
            if (networkStatusProvider.isConnected()) {
                vgTransitCardDetail.visibility =
                    if (transitAccount != null) View.VISIBLE else View.GONE
                vgAddValue.visibility =
                    if (transitAccount != null) View.VISIBLE else View.GONE

                tcvTransitCard.showInactiveCardSymbol(
                    show = transitAccount?.status == StatusCode.INACTIVE
                )
                viewModel.storedValueConfig?.let { tcvTransitCard.setTransitCard(transitAccount, it) }
            }
        }
        if (transitAccount != null) {
            setAddValueClickListener()
        }
    }

    /**
     * executePendingBindings applies the STYLE variable immediately, so binding.style is already
     * set when updatePromptUi reads it. The toolbar action is set up as an icon-font glyph button
     * that registers a transit card, and its text size falls back to 0 without a context.
     */
    private fun applyStyle(style: Style) {
        binding.apply {
            setVariable(FragmentTransitCardsBinding.STYLE, style)

            executePendingBindings()

            tcvTransitCard.setFontProvider(fontProvider)

            mtToolbar.setActionButtonEnabledColor(UiTopLevelFunctions.uiColors(style.colors).primaryColor)
            mtToolbar.setActionButtonDisabledColor(UiTopLevelFunctions.uiColors(style.colors).midGrayColor)
            mtToolbar.setActionButtonEnabled(true)
            mtToolbar.setActionButtonTypeface(fontProvider?.glyphTypeface)
            mtToolbar.setActionButtonText(IconType.BADGE_CARDADD_LG.defaultValue)
            mtToolbar.setActionButtonTextSize(
                context?.resources?.getDimension(R.dimen.action_button_glyph_size) ?: 0f
            )
            mtToolbar.setActionButtonContentDescription(
                this@TransitCardFragment.resources.getString(R.string.ra_register_transit_card_accessibility_label)
            )
            mtToolbar.setOnActionSelectedListener {
                context?.run { viewModel.registerTransitCardToAccount(this) }
            }
            llShowQrCode.contentDescription =
                context?.getString(R.string.ra_transit_qrcode_fullscreen_accessibility_QR_minimized)
        }
    }

    /**
     * Hides the content group and places the logged-out fragment into this fragment's root view
     * through childFragmentManager. The back-stack name is what popLandingFragment later pops.
     */
    private fun navigateToLoggedOutView() {
        binding.apply {
            vgTransitCards.visibility = View.INVISIBLE
        }
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace((view as ViewGroup).id, TransitCardLoggedOutFragment.newInstance())
        transaction.addToBackStack("TransitCardLanding")
        transaction.commit()
        toggleLoading(false)
    }

    /**
     * POP_BACK_STACK_INCLUSIVE removes the named "TransitCardLanding" entry as well as anything
     * above it, so the logged-out fragment goes away.
     */
    private fun popLandingFragment() {
        binding.apply {
            vgTransitCards.visibility = View.VISIBLE
        }
        childFragmentManager.popBackStack("TransitCardLanding", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
    /**
     * Hands tickets tapped in the ticket hub to the fragment's own ticket handler.
     */
    inner class TransitTicketHubListener : TicketHubListAdapter.TransitTicketListener {
        override fun onTransitTicketSelected(ticket: TicketDataModel) = onTicketClicked(ticket)
    }

    companion object {
        var bundle: Bundle = Bundle()

        /**
         * Creates the fragment with no arguments; any state it needs comes from injection and the
         * ViewModel.
         */
        @JvmStatic
        fun newInstance() = TransitCardFragment()
    }
}
