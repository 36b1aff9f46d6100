/*
 * Builds a vertical alert in code from arguments packed by newInstance, with the buttons passed
 * separately through setButtons. ListButton turns each DialogButton into a transparent button that
 * runs its onClick. SystemDialog adds the icon, the optional title and message, and then the
 * buttons. It stores the announcement string as the content description, and onStart speaks it.
 */
package com.cynenix.ui.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/**
 * titleColor is parsed with Color.parseColor when the button is built, so a malformed string
 * throws there.
 */
class DialogButton(
    val title: String,
    val buttonStyle: ListButton.ButtonStyle,
    val titleColor: String,
    val onClick: () -> Unit
)

/** A dialog's button; the Focus style is the dialog's main action, in bold. */
class ListButton(context: Context, button: DialogButton) : AppCompatButton(context) {

    enum class ButtonStyle { Focus, Normal }

    init {
        text = button.title
        setTextColor(Color.parseColor(button.titleColor))
        setBackgroundColor(Color.TRANSPARENT)
        // Keeps the current typeface and adds bold.
        if (button.buttonStyle == ButtonStyle.Focus) setTypeface(typeface, Typeface.BOLD)
        setOnClickListener { button.onClick() }
    }
}

/**
 * The app's alert: an icon, an optional title and message, and a list of buttons. Shown, it
 * announces the accessibility text.
 */
class SystemDialog : DialogFragment() {

    /**
     * Not stored in arguments. setButtons must run before the view is created, and the list does
     * not survive the fragment being recreated.
     */
    private var buttons: List<DialogButton> = emptyList()

    fun setButtons(buttons: List<DialogButton>) {
        this.buttons = buttons
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws IllegalStateException unless arguments were set, as newInstance does.
        val args = requireArguments()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 48, 48, 24)
            setBackgroundColor(Color.WHITE)
            addView(ImageView(context).apply { setImageResource(args.getInt(ICON)) })
            // A null title or message adds no view for it.
            args.getString(TITLE)?.let { addView(TextView(context).apply { text = it; setTypeface(typeface, Typeface.BOLD) }) }
            args.getString(MESSAGE)?.let {
                addView(TextView(context).apply { text = it; setTextColor(Color.parseColor(args.getString(TEXT_COLOR))) })
            }
            buttons.forEach { addView(ListButton(context, it)) }
            contentDescription = getString(args.getInt(ANNOUNCEMENT))
        }
    }

    override fun onStart() {
        super.onStart()
        // Speaks the announcement string that onCreateView stored as the content description.
        view?.announceForAccessibility(view?.contentDescription)
    }

    companion object {
        private const val ICON = "icon"
        private const val TITLE = "title"
        private const val ANNOUNCEMENT = "announcement"
        private const val MESSAGE = "message"
        private const val TEXT_COLOR = "textColor"

        /**
         * icon and announcement are resource ids; descriptionTextColor is parsed only when a
         * message is shown.
         */
        fun newInstance(icon: Int, title: String?, announcement: Int, message: String?, descriptionTextColor: String) =
            SystemDialog().apply {
                arguments = bundleOf(ICON to icon, TITLE to title, ANNOUNCEMENT to announcement, MESSAGE to message, TEXT_COLOR to descriptionTextColor)
            }
    }
}
