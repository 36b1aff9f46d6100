package com.cynenix.rider

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.cynenix.rider.tickethub.TicketHubFragmentCallback
import com.cynenix.rider.transitcard.fragment.TransitCardFragment
import com.cynenix.ticketing.model.TicketDataModel

/**
 * The launcher: shows the transit card screen, and the tickets it hands on as a flash pass, a
 * dialog with the moving chevrons that show a ticket is live.
 */
class MainActivity : AppCompatActivity(), TransitCardFragment.TransitCardFragmentCallback, TicketHubFragmentCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, TransitCardFragment.newInstance()).commit()
        }
    }

    override fun navigateToFlashPass(ticket: TicketDataModel) = navigateToFlashPass(listOf(ticket), false)

    override fun navigateToFlashPass(tickets: List<TicketDataModel>, displayAsMultiRider: Boolean) {
        val flashPass = layoutInflater.inflate(R.layout.dialog_flash_pass, null)
        flashPass.findViewById<TextView>(R.id.tvFlashPassTickets).text =
            tickets.joinToString("\n") { "${it.product?.name} (${it.status.lowercase()})" }
        AlertDialog.Builder(this).setView(flashPass).setPositiveButton(android.R.string.ok, null).show()
    }
}
