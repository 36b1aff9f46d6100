/*
 * Reads the signed-in rider's card, tickets and agency settings from AgencyServer, and turns its
 * JSON objects into model classes with the extension functions at the end. Every call that reads
 * accountId throws when no one is signed in. The Single-returning calls go through online, which
 * defers the work until subscription and fails first when there is no connection.
 */
package com.cynenix.transitcard.repository

import agency.AgencyServer
import agency.SignInService
import agency.objects
import agency.strings
import com.cynenix.NetworkStatusProvider
import com.cynenix.configuration.model.Colors
import com.cynenix.configuration.model.Style
import com.cynenix.payment.model.StatusCode
import com.cynenix.payment.model.StoredValueConfig
import com.cynenix.payment.model.TransitAccount
import com.cynenix.ticketing.model.Product
import com.cynenix.ticketing.model.TicketDataModel
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/**
 * Agency-wide settings; passesByFareType is null when the server sends no such array.
 */
class AgencySettings(
    val style: Style,
    val passesByFareType: List<String>?,
    val storedValueConfig: StoredValueConfig,
    val cardRegistration: Boolean
)

/**
 * What the screen shows of the signed-in rider: the account, its tickets, the product ids renewed
 * automatically and the QR code's payload.
 */
class TransitCard(
    val account: TransitAccount,
    val tickets: List<TicketDataModel>,
    val autoRenewProductIds: List<String>,
    val qrPayload: String
)

/**
 * The rider's transit card and tickets, from the agency's server for the signed-in account.
 */
@Singleton
class TransitCardRepository @Inject constructor(
    private val server: AgencyServer,
    private val signIn: SignInService,
    private val networkStatusProvider: NetworkStatusProvider
) {

    /**
     * Fetched on first access only. A missing colors object or minimumBalance throws
     * JSONException, and, as with any lazy, an initializer that throws runs again on the next
     * access.
     */
    val agencySettings: AgencySettings by lazy {
        val agency = server.agencySettings()
        val colors = agency.getJSONObject("colors")
        AgencySettings(
            Style(Colors(colors.getString("primary"), colors.getString("black"), colors.getString("confirmation"), colors.getString("midGray"))),
            agency.optJSONArray("passesByFareType")?.strings(),
            StoredValueConfig(agency.getInt("minimumBalance")),
            agency.optBoolean("cardRegistration")
        )
    }

    /**
     * Throws IllegalStateException when signed out; calls made inside online turn this into an
     * error of their Single.
     */
    val accountId: String get() = signIn.accountId ?: error("Not signed in")

    fun isLoggedIn(): Boolean = signIn.accountId != null

    fun logIn(username: String, password: String): Boolean = signIn.signIn(username, password)

    fun fetchTransitCard(): Single<TransitCard> = online {
        val account = server.account(accountId)
        TransitCard(
            account.toTransitAccount(),
            server.tickets(accountId).objects().map { it.toTicket() },
            account.getJSONArray("autoRenew").strings(),
            server.qrPayload(accountId)
        )
    }

    /** A call to the server, which fails as it would without a connection. */
    private fun <T : Any> online(call: () -> T): Single<T> = Single.fromCallable {
        // Checked at subscription, not when the Single is built, so a Single built while online
        // but subscribed while offline fails with "No connection".
        check(networkStatusProvider.isConnected()) { "No connection" }
        call()
    }

    /**
     * Runs at once on the calling thread and outside online, so it makes no connection check.
     */
    fun products(): List<Product> = server.products().map { it.toProduct() }

    fun activateTicket(ticketId: String): Single<TicketDataModel> =
        online { server.activateTicket(accountId, ticketId).toTicket() }

    fun retrieveTickets(): Single<Int> = online { server.retrieveTickets(accountId) }

    fun purchase(productId: String): Single<String> = online { server.purchase(accountId, productId).getString("id") }

    /**
     * Emits the product id, so subscribers know which product changed.
     */
    fun setAutoRenew(productId: String, enabled: Boolean): Single<String> =
        online { server.setAutoRenew(accountId, productId, enabled); productId }

    fun registerTransitCard(): Single<TransitAccount> = online { server.registerCard(accountId).toTransitAccount() }
}

/**
 * A missing nickname or card number becomes null, a missing autoLoad reads as false, and a status
 * name that StatusCode does not know throws IllegalArgumentException.
 */
fun JSONObject.toTransitAccount() = TransitAccount(
    getString("id"),
    optString("nickname").ifEmpty { null },
    StatusCode.valueOf(getString("status")),
    optString("cardNumber").ifEmpty { null },
    getInt("balance"),
    optBoolean("autoLoad")
)

/**
 * properties becomes a map of each key to its string value, or null when the object is absent.
 */
private fun JSONObject.toProduct() = Product(
    getString("id"),
    getString("name"),
    getInt("price"),
    optBoolean("autoRenew"),
    optJSONObject("properties")?.let { p -> p.keys().asSequence().associateWith { p.getString(it) } }
)

/**
 * unavailableMessage is read from the nested product object, not from the ticket itself; expiresAt
 * is null when the key is absent.
 */
private fun JSONObject.toTicket() = TicketDataModel(
    getString("id"),
    getString("status"),
    optJSONObject("product")?.toProduct(),
    optJSONObject("product")?.optString("unavailableMessage")?.ifEmpty { null },
    getLong("purchasedAt"),
    if (has("expiresAt")) getLong("expiresAt") else null
)
