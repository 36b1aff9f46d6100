/*
 * Drives MainActivity's transit card screen end to end under Robolectric. RxJava's io work runs in
 * place, and the main looper is idled by hand after each step. Each test signs in through the app
 * component's sign-in service and builds the activity. It then taps real views, or binds adapter
 * rows directly, and checks what the fragment shows and what the server's account object holds.
 * The account is read live, so tests change it with put and refetch through the view model to see
 * the screen follow.
 */
package com.cynenix.rider

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.cynenix.rider.tickethub.RetrieveTicketsActivity
import com.cynenix.rider.tickethub.model.LaunchAllTicketsListItem
import com.cynenix.rider.tickethub.model.RetrieveTicketsListDataItem
import com.cynenix.rider.tickethub.model.TicketStackHeaderListDataItem
import com.cynenix.rider.tickethub.model.TransitCardTicketListDataItem
import com.cynenix.rider.tickethub.ui.adapter.TicketHubListAdapter
import com.cynenix.rider.ticketing.selection.TicketSelectionActivity
import com.cynenix.rider.transitcard.AddTransitValueActivity
import com.cynenix.rider.transitcard.AutoRenewActivity
import com.cynenix.rider.transitcard.fragment.TransitCardFragment
import com.cynenix.rider.transitcard.fragment.TransitCardLoggedOutFragment
import com.cynenix.rider.transitcard.ui.TransitProductListAdapter
import com.cynenix.ui.dialog.ListButton
import com.cynenix.ui.dialog.LoadingDialogFragment
import com.cynenix.ui.dialog.SystemDialog
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** The transit card screen's jobs, run from MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class TransitCardScreenTest {

    /**
     * Read fresh on each use; Robolectric builds a new application for each test, so server and
     * sign-in state start over.
     */
    private val component get() = ApplicationProvider.getApplicationContext<RiderApplication>().component
    /**
     * The server's live JSON for account A1; tests put values into it and read back what the app
     * wrote.
     */
    private val account get() = component.server.account("A1")
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Throws NoSuchElementException when no TransitCardFragment is attached.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.first { it is TransitCardFragment } as TransitCardFragment
    private val hub get() = view<RecyclerView>(R.id.rvPasses).adapter as TicketHubListAdapter

    @Before
    fun runCallsInPlace() {
        // Server calls run in place and answer through the main looper. The flash pass's marquee
        // would tick forever on a trampoline: system animations are off.
        Settings.Global.putFloat(ApplicationProvider.getApplicationContext<RiderApplication>().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Trampoline runs io-scheduled work on the subscribing thread, so server calls finish
        // before the main looper is idled.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun resetSchedulers() {
        // Restores RxJava's scheduler hooks, so one test's trampoline does not carry into the
        // next.
        RxJavaPlugins.reset()
    }

    /**
     * setup takes the activity through create, start and resume and makes it visible; the idle
     * then runs whatever start-up work posted.
     */
    private fun start(signedIn: Boolean = true) {
        if (signedIn) component.signInService.signIn("rider", "transit")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)

    /**
     * Collects texts depth-first from visible views only; a hidden view hides its whole subtree.
     * Buttons and switches count, since they extend TextView.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Searches depth-first and includes the root; a matching view is returned without searching
     * its children.
     */
    private fun <T : View> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /**
     * Binds a new holder outside the RecyclerView, so any row can be tapped whether it is laid out
     * or not; the list is passed only as the parent.
     */
    private fun tapRow(position: Int) {
        val holder = hub.onCreateViewHolder(view(R.id.rvPasses), 0)
        hub.onBindViewHolder(holder, position)
        holder.itemView.performClick()
        idle()
    }

    /**
     * Gives the index of the first stack whose top ticket's product has this name, or -1 when none
     * does.
     */
    private fun rowOf(productName: String) = hub.items.indexOfFirst {
        it is TransitCardTicketListDataItem && it.tickets.first().product?.name == productName
    }

    /** Taps the shown system dialog's button with this title. */
    private fun tapDialogButton(title: String) {
        // last is the dialog added most recently; first throws when no button has the title.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<SystemDialog>().last()
        find(dialog.requireView(), ListButton::class.java).first { it.text == title }.performClick()
        idle()
    }

    /**
     * Null while the banner is hidden, so an absent banner can be told apart from an empty one.
     */
    private fun banner() = view<TextView>(R.id.bMessageBanner).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    /**
     * When there is no dialog or no such view, the text is null, and toString on it gives the
     * four-letter string null.
     */
    private fun flashPassText() = (ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvFlashPassTickets))?.text.toString()

    /**
     * Both steps are needed: the active network info answers direct queries, and onLost reaches
     * the callbacks registered with the manager.
     */
    private fun goOffline() {
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
        )
        shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        idle()
    }

    @Test
    fun loggedOutViewCoversScreenUntilLogIn() {
        start(signedIn = false)
        // While signed out, the card fragment holds exactly one child, the logged-out form; single
        // throws otherwise.
        val loggedOut = fragment.childFragmentManager.fragments.single() as TransitCardLoggedOutFragment
        assertEquals(View.INVISIBLE, view<View>(R.id.vgTransitCards).visibility)
        // The first two EditTexts in tree order are taken as the user name and the password.
        val (user, password) = find(loggedOut.requireView(), EditText::class.java)
        user.setText("rider")
        password.setText("transit")
        find(loggedOut.requireView(), Button::class.java).single().performClick()
        idle()
        // Logging in removes the logged-out child and reveals the cards.
        assertTrue(fragment.childFragmentManager.fragments.isEmpty())
        assertEquals(View.VISIBLE, view<View>(R.id.vgTransitCards).visibility)
        assertTrue("Commuter card" in texts(view(R.id.tcvTransitCard)))
    }

    @Test
    fun loggedInShowsStyledCardPromptAndHubByFareType() {
        val loading = mutableListOf<Boolean>()
        start()
        // observeForever delivers the current value at once, so the list starts with it, followed
        // by the fetch's true and then false.
        fragment.viewModel.isLoading().observeForever { loading += it }
        fragment.viewModel.fetchTransitCardsIfUserIsLoggedIn()
        idle()
        assertEquals(listOf(false, true, false), loading)
        assertFalse(LoadingDialogFragment.isShown)
        // The add-value button's background is a plain ColorDrawable of exactly this colour.
        assertEquals(0xFF1565C0.toInt(), (view<View>(R.id.btnAddValue).background as ColorDrawable).color)
        // The balance of 1250 is shown as $12.50.
        assertTrue(texts(view(R.id.tcvTransitCard)).containsAll(listOf("Commuter card", "$12.50", "Inactive")))
        assertEquals(listOf("Buy a ticket for your next trip"), texts(view(R.id.flPromptContainer)))
        assertEquals(View.VISIBLE, view<View>(R.id.rvPasses).visibility)
        // Retrieve first, then the groups under their headers, the pass stacks first in each.
        assertEquals(
            listOf("Retrieve", "Active", "Day pass", "Ready to use", "Single ride", "Express transfer", "Expired", "Single ride"),
            hub.items.map {
                // Labels each item by its kind, and ticket stacks by their first ticket's product
                // name.
                when (it) {
                    is RetrieveTicketsListDataItem -> "Retrieve"
                    is TicketStackHeaderListDataItem -> it.title
                    else -> (it as TransitCardTicketListDataItem).tickets.first().product!!.name
                }
            }
        )
    }

    @Test
    fun buyTicketOpensSelectionOrInsufficientFundsDialog() {
        start()
        view<View>(R.id.btnBuyTicket).performClick()
        val selection = Robolectric.buildActivity(TicketSelectionActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Tapping the first button in ticket selection buys a ticket, and the balance falls from
        // 1250 to 750.
        find(selection.window.decorView, Button::class.java).first().performClick()
        idle()
        assertEquals(750, account.getInt("balance"))
        // With the balance cut to 100 and refetched, the buy button shows a dialog instead, and
        // its Add value button opens AddTransitValueActivity for a result.
        account.put("balance", 100)
        fragment.viewModel.fetchTransitCardsIfUserIsLoggedIn()
        idle()
        view<View>(R.id.btnBuyTicket).performClick()
        idle()
        tapDialogButton("Add value")
        assertEquals(AddTransitValueActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun addValueOpensAccountAndPaymentGivesBanner() {
        start()
        view<View>(R.id.btnAddValue).performClick()
        // The intent carries the account id, the nickname and the auto-load flag, which is false
        // when the screen is opened from this button.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("A1", intent.getStringExtra(AddTransitValueActivity.EXTRA_ACCOUNT_ID))
        assertEquals("Commuter card", intent.getStringExtra(AddTransitValueActivity.EXTRA_NICKNAME))
        assertFalse(intent.getBooleanExtra(AddTransitValueActivity.EXTRA_AUTO_LOAD, true))

        val addValue = Robolectric.buildActivity(AddTransitValueActivity::class.java, intent).setup().get()
        // Payments are declined until approvePayments(true), so this first tap shows a toast and
        // leaves the activity open.
        find(addValue.window.decorView, Button::class.java).first().performClick()
        idle()
        assertEquals("Payment declined", ShadowToast.getTextOfLatestToast())
        assertFalse(addValue.isFinishing)
        component.paymentService.approvePayments(true)
        find(addValue.window.decorView, Button::class.java).first().performClick()
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(addValue).resultCode)
        // 1250 plus the amount added by the first button gives 2250, which shows as $22.50 once
        // the result is received.
        assertEquals(2250, account.getInt("balance"))

        // Hands the result to MainActivity as if AddTransitValueActivity had returned it.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
        idle()
        assertEquals("Payment Successful", banner())
        assertTrue("$22.50" in texts(view(R.id.tcvTransitCard)))
    }

    @Test
    fun autoLoadSwitchOpensAutoLoadOrDisablesAfterConfirming() {
        start()
        val switch = find(view(R.id.tcvTransitCard), SwitchCompat::class.java).single()
        // With auto-load off, flipping the switch opens add value with EXTRA_AUTO_LOAD set to
        // true.
        switch.performClick()
        assertTrue(shadowOf(activity).nextStartedActivityForResult.intent.getBooleanExtra(AddTransitValueActivity.EXTRA_AUTO_LOAD, false))
        // Turning auto-load on at the server and refetching makes the next flip ask to turn it
        // off.
        account.put("autoLoad", true)
        fragment.viewModel.fetchTransitCardsIfUserIsLoggedIn()
        idle()
        switch.performClick()
        idle()
        tapDialogButton("Turn off")
        assertFalse(account.getBoolean("autoLoad"))
    }

    @Test
    fun registerActionRegistersCard() {
        start()
        // The toolbar's single button is the register action, and it is visible while the card
        // shows Inactive.
        val register = find(view(R.id.mtToolbar), Button::class.java).single()
        assertEquals(View.VISIBLE, register.visibility)
        register.performClick()
        idle()
        assertEquals("ACTIVE", account.getString("status"))
        // Registering sets the server status to ACTIVE, and the Inactive symbol is gone after the
        // refresh.
        assertFalse("Inactive" in texts(view(R.id.tcvTransitCard)))
    }

    @Test
    fun ticketHubTapsOpenFlashPassActivateOrExplain() {
        start()
        tapRow(rowOf("Day pass"))
        // An active pass opens the flash pass dialog with its name.
        assertEquals("Day pass (active)", flashPassText())

        tapRow(rowOf("Express transfer"))
        // Tapping the express transfer shows its explanation in the banner instead of opening it.
        assertEquals("This transfer needs an active single ride ticket.", banner())

        tapRow(rowOf("Single ride"))
        // The ready-to-use single ride asks first; Activate then shows it as a flash pass, and
        // ACTIVE now holds two tickets.
        tapDialogButton("Activate")
        assertEquals("Single ride (active)", flashPassText())
        assertEquals(2, fragment.viewModel.ticketMap.value!!["ACTIVE"]!!.size)

        // With the hub items replaced by one launch-all item for the active tickets, row 0 shows
        // both names on separate lines.
        hub.setItems(listOf(LaunchAllTicketsListItem(fragment.viewModel.ticketMap.value!!["ACTIVE"]!!)))
        tapRow(0)
        assertEquals("Day pass (active)\nSingle ride (active)", flashPassText())
    }

    @Test
    fun retrieveItemOpensRetrievalAndItsResultRefetches() {
        start()
        // Row 0 is the retrieve item, which opens RetrieveTicketsActivity for a result.
        tapRow(0)
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RetrieveTicketsActivity::class.java.name, intent.component?.className)
        val retrieve = Robolectric.buildActivity(RetrieveTicketsActivity::class.java, intent).setup().get()
        find(retrieve.window.decorView, Button::class.java).single().performClick()
        idle()
        // The retrieval screen's button reports the count of retrieved tickets, here 1, under this
        // extra.
        assertEquals(1, shadowOf(retrieve).resultIntent.getIntExtra(".RETRIEVE_TICKETS_RESULT", 0))

        // Returning that result shows the banner and refetches, after which the hub has no
        // retrieve item.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(retrieve).resultIntent)
        idle()
        assertEquals("Your tickets were retrieved", banner())
        assertTrue(hub.items.none { it is RetrieveTicketsListDataItem })
    }

    @Test
    fun offlineGreysPurchasesTellsHubAndMakesQrCodeLocally() {
        start()
        goOffline()
        assertEquals(listOf("You are offline"), texts(view(R.id.flPromptContainer)))
        val retrieveRow = hub.onCreateViewHolder(view(R.id.rvPasses), 0).also { hub.onBindViewHolder(it, 0) }
        // While offline, the retrieve row is drawn at 0.4 alpha.
        assertEquals(0.4f, retrieveRow.itemView.alpha)
        tapRow(0)
        view<View>(R.id.btnAddValue).performClick()
        idle()
        // While offline, both the retrieve row tap and the add-value button show a SystemDialog
        // and start no activity, which gives two dialogs.
        assertTrue(activity.supportFragmentManager.fragments.filterIsInstance<SystemDialog>().size == 2)
        assertTrue(shadowOf(activity).nextStartedActivityForResult == null)

        fragment.viewModel.qrCodeFullScreen.value = null
        // With the QR bitmap cleared, a pause and resume makes a new one while still offline.
        controller.pause().resume()
        idle()
        assertTrue(fragment.viewModel.qrCodeFullScreen.value != null)

        val cm = activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Back online through both the network info and onAvailable, the prompt returns to the
        // buy-ticket text.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        idle()
        assertEquals(listOf("Buy a ticket for your next trip"), texts(view(R.id.flPromptContainer)))
    }

    @Test
    fun autoRenewCallbacksConfirmCancellingOrOpenSetup() {
        start()
        // The adapter is private and held by lazy, whose backing field ends in $delegate; reading
        // value creates the adapter if it was not made yet.
        val products = TransitCardFragment::class.java.getDeclaredField("productListAdapter\$delegate")
            .apply { isAccessible = true }.get(fragment).let { (it as Lazy<*>).value as TransitProductListAdapter }
        fun tapAutoRenew() {
            // Binds row 0 outside any RecyclerView; the hub list serves only as the parent.
            val holder = products.onCreateViewHolder(view(R.id.rvPasses), 0).also { products.onBindViewHolder(it, 0) }
            holder.autoRenew.performClick()
            idle()
        }
        tapAutoRenew()
        // Row 0 starts with auto-renew on, so the tap asks to turn it off, and confirming empties
        // the server's autoRenew array.
        tapDialogButton("Turn off")
        assertEquals(0, account.getJSONArray("autoRenew").length())
        tapAutoRenew()
        // With auto-renew now off, the same tap opens AutoRenewActivity, whose single button puts
        // P1 back into the array.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AutoRenewActivity::class.java.name, intent.component?.className)
        val autoRenew = Robolectric.buildActivity(AutoRenewActivity::class.java, intent).setup().get()
        find(autoRenew.window.decorView, Button::class.java).single().performClick()
        idle()
        assertEquals("P1", account.getJSONArray("autoRenew").getString(0))
    }

    @Test
    fun qrCodeShowsFullScreenBitmapAndTapHidesItRestoringBrightness() {
        start()
        val qr = view<android.widget.ImageView>(R.id.ivShowQrCode).drawable as BitmapDrawable
        // The small QR image and the view model's full-screen value are the very same Bitmap
        // object.
        assertSame(fragment.viewModel.qrCodeFullScreen.value, qr.bitmap)
        view<View>(R.id.llShowQrCode).performClick()
        assertEquals(View.INVISIBLE, view<View>(R.id.llShowQrCode).visibility)
        assertEquals(-1 / 255f, activity.window.attributes.screenBrightness)
    }

    @Test
    fun viewModelErrorsShowInBanner() {
        start()
        // Activating an expired ticket fails, and the view model's error reaches the banner.
        fragment.viewModel.activateTicket(fragment.viewModel.ticketMap.value!!["EXPIRED"]!!.first())
        idle()
        assertEquals("This ticket can't be activated", banner())
    }
}
