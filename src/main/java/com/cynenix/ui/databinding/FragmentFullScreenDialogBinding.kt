/*
 * Wraps the view inflated from fragment_full_screen_dialog; inflate is the only way to build one.
 */
package com.cynenix.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.cynenix.ui.R

/**
 * Binding of fragment_full_screen_dialog, written by hand as no binding compiler runs here.
 */
class FragmentFullScreenDialogBinding private constructor(private val rootView: View) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        /**
         * When attachToParent is true and a parent is given, LayoutInflater returns the parent, so
         * getRoot then gives the parent rather than the inflated layout.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentFullScreenDialogBinding(inflater.inflate(R.layout.fragment_full_screen_dialog, parent, attachToParent))
    }
}
