/*
 * Builds a sign-in form in code and hands the credentials to the repository of the parent
 * TransitCardFragment. It must be a child of that fragment, because it casts
 * requireParentFragment. On success it asks the parent's view model to fetch again, which signals
 * popLandingFragment; on failure it puts an error on the password field.
 */
package com.cynenix.rider.transitcard.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.cynenix.rider.R

/**
 * Covers the transit card screen while the rider is logged out. Logging in through the sign-in
 * service has the screen fetch the card, and its view model then pops this fragment.
 */
class TransitCardLoggedOutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val transitCardFragment = requireParentFragment() as TransitCardFragment
        val username = EditText(context).apply { hint = "User name" }
        val password = EditText(context).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val logIn = Button(context).apply { setText(R.string.ra_log_in) }
        logIn.setOnClickListener {
            // The login runs synchronously inside the click handler, and its Boolean result picks
            // the branch.
            if (transitCardFragment.transitRepository.logIn(username.text.toString(), password.text.toString())) {
                transitCardFragment.viewModel.fetchTransitCardsIfUserIsLoggedIn()
            } else {
                password.error = getString(R.string.ra_log_in_failed)
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 96, 48, 48)
            setBackgroundColor(Color.WHITE)
            // Clickable so that taps on the white cover don't reach the card screen beneath it.
            isClickable = true
            listOf(username, password, logIn).forEach { addView(it) }
        }
    }

    companion object {
        fun newInstance() = TransitCardLoggedOutFragment()
    }
}
