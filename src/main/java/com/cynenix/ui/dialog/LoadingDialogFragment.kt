/*
 * A full-screen loading dialog with a transparent window, plus an activity extension that shows or
 * dismisses it by fragment tag. The companion isShown flag is shared by all instances. The
 * extension sets it when it shows the dialog and clears it when it hides it, and the dismiss and
 * cancel callbacks also clear it, so show requests are ignored while the flag is set.
 */
@file:JvmName("LoadingDialogFragmentKt")

package com.cynenix.ui.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.cynenix.ui.databinding.FragmentFullScreenDialogBinding

class LoadingDialogFragment : DialogFragment() {

    private var _binding: FragmentFullScreenDialogBinding? = null
    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFullScreenDialogBinding.inflate(inflater, container, false)

        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShown = false
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        isShown = false
    }

    companion object {
        var isShown: Boolean = false

        /**
         * The Espresso class lookup runs only once, and later reads reuse its result.
         */
        val isRunningUiTest: Boolean by lazy {
            try {
                Class.forName("androidx.test.espresso.Espresso")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
        }
    }
}

/**
 * Shows or dismisses the loading dialog.
 */
@Synchronized
fun AppCompatActivity.displayLoadingView(
    shouldDisplay: Boolean,
    @Suppress("BooleanPropertyNaming") isCancelable: Boolean = true,
    @Suppress("UndocumentedPublicProperty") loadingFragmentTag: String? = null
) {
    // The default tag includes the activity's class name, so each activity class gets its own
    // fragment.
    val tag = loadingFragmentTag ?: "LoadingDialogFragment ${javaClass.simpleName}"
    var fragment =
        supportFragmentManager.findFragmentByTag(tag) as? LoadingDialogFragment
    // Since isShown is global, a dialog shown from another activity also blocks this show request.
    if (shouldDisplay && !LoadingDialogFragment.isShown) {
        // An existing fragment with this tag is reused while its dialog shows; else a new one is shown.
        if (fragment?.dialog?.isShowing != true) {
            fragment = LoadingDialogFragment()
        }

        LoadingDialogFragment.isShown = true
        // Cancelability is applied to a reused fragment as well as to a new one.
        fragment.isCancelable = isCancelable
        // This guard avoids adding a fragment that is already attached a second time.
        if (!fragment.isAdded) fragment.show(supportFragmentManager, tag)
    } else if (!shouldDisplay) {
        // The flag is cleared even if no fragment with this tag is found.
        LoadingDialogFragment.isShown = false
        fragment?.dismissAllowingStateLoss()
    }
}
