/*
 * Stand-in for the transit agency's ticketing server, which can't be had here: an in-process server
 * that keeps the agency's data (settings, users, accounts, products, tickets) as JSON, seeded from
 * stubs/agency-data.json or from the file named by the system property "agency.data", and does the
 * real work on it. Errors are thrown as IllegalStateException with the server's message.
 */
package agency

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class AgencyServer(dataFile: String = System.getProperty("agency.data") ?: "stubs/agency-data.json") {

    private val data = JSONObject(File(dataFile).readText())
    private var nextId = 1000

    fun agencySettings(): JSONObject = data.getJSONObject("agency")

    fun products(): List<JSONObject> = data.getJSONArray("products").objects()

    /** The account id of the user with this name and password, or null. */
    fun accountFor(username: String, password: String): String? =
        data.getJSONArray("users").objects()
            .firstOrNull { it.getString("username") == username && it.getString("password") == password }
            ?.getString("accountId")

    fun account(accountId: String): JSONObject =
        data.getJSONArray("accounts").objects().firstOrNull { it.getString("id") == accountId }
            ?: error("Unknown account $accountId")

    /** The account's tickets, each with its product; an active ticket past its expiry is EXPIRED. */
    fun tickets(accountId: String): JSONArray = JSONArray(
        ticketsOf(accountId).map {
            JSONObject(it.toString()).put("product", product(it.getString("productId")))
                .put("status", status(it))
        }
    )

    fun activateTicket(accountId: String, ticketId: String): JSONObject {
        val ticket = ticketsOf(accountId).firstOrNull { it.getString("id") == ticketId } ?: error("Unknown ticket $ticketId")
        check(status(ticket) == "STORED") { "This ticket can't be activated" }
        val now = System.currentTimeMillis()
        ticket.put("status", "ACTIVE").put("expiresAt", now + product(ticket.getString("productId")).getLong("durationMinutes") * 60_000)
        return tickets(accountId).objects().first { it.getString("id") == ticketId }
    }

    /** Moves the account's retrievable tickets onto it as stored tickets; returns how many. */
    fun retrieveTickets(accountId: String): Int =
        ticketsOf(accountId).filter { it.getString("status") == "RETRIEVABLE" }.onEach { it.put("status", "STORED") }.size

    /** Buys the product with the account's stored value. */
    fun purchase(accountId: String, productId: String): JSONObject {
        val account = account(accountId)
        val price = product(productId).getInt("price")
        check(account.getInt("balance") >= price) { "Insufficient funds" }
        account.put("balance", account.getInt("balance") - price)
        val ticket = JSONObject().put("id", "T${nextId++}").put("accountId", accountId).put("productId", productId)
            .put("status", "STORED").put("purchasedAt", System.currentTimeMillis())
        data.getJSONArray("tickets").put(ticket)
        return ticket
    }

    fun addValue(accountId: String, amount: Int): JSONObject =
        account(accountId).let { it.put("balance", it.getInt("balance") + amount) }

    fun setAutoLoad(accountId: String, enabled: Boolean): JSONObject = account(accountId).put("autoLoad", enabled)

    fun setAutoRenew(accountId: String, productId: String, enabled: Boolean) {
        check(product(productId).optBoolean("autoRenew")) { "This product can't be renewed automatically" }
        val profiles = account(accountId).getJSONArray("autoRenew")
        val others = profiles.strings().filter { it != productId }
        account(accountId).put("autoRenew", JSONArray(if (enabled) others + productId else others))
    }

    /** Registers a new transit card to the account, which makes it active. */
    fun registerCard(accountId: String): JSONObject =
        account(accountId).put("cardNumber", "6001%08d".format(nextId++)).put("status", "ACTIVE")

    /** What the rider's QR code carries: the card number and the time it was issued. */
    fun qrPayload(accountId: String): String =
        "${account(accountId).optString("cardNumber")}|${System.currentTimeMillis() / 1000}"

    private fun ticketsOf(accountId: String) = data.getJSONArray("tickets").objects().filter { it.getString("accountId") == accountId }

    private fun product(productId: String) = products().firstOrNull { it.getString("id") == productId } ?: error("Unknown product $productId")

    private fun status(ticket: JSONObject): String {
        val status = ticket.getString("status")
        val expired = ticket.optLong("expiresAt", Long.MAX_VALUE) < System.currentTimeMillis()
        return if (status == "ACTIVE" && expired) "EXPIRED" else status
    }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
