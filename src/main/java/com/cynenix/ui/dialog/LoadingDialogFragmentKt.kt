@file:JvmName("LoadingDialogFragmentKt")

package com.cynenix.ui.dialog

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows or dismisses the loading dialog.
 */
@Synchronized
fun AppCompatActivity.displayLoadingView(
    shouldDisplay: Boolean,
    @Suppress("BooleanPropertyNaming") isCancelable: Boolean = true,
    @Suppress("UndocumentedPublicProperty") loadingFragmentTag: String? = null
) {
    // The default tag includes the activity class name, so each activity type looks up its own
    // fragment.
    val tag = loadingFragmentTag ?: "LoadingDialogFragment ${javaClass.simpleName}"
    var fragment =
        supportFragmentManager.findFragmentByTag(tag) as? LoadingDialogFragment
    if (shouldDisplay && !LoadingDialogFragment.isShown) {
        // An existing fragment with this tag is reused while its dialog shows; else a new one is shown.
        if (fragment?.dialog?.isShowing != true) {
            fragment = LoadingDialogFragment()
        }

        LoadingDialogFragment.isShown = true
        fragment.isCancelable = isCancelable
        if (!fragment.isAdded) fragment.show(supportFragmentManager, tag)
    } else if (!shouldDisplay) {
        LoadingDialogFragment.isShown = false
        // Allows dismissal after the activity state is saved.
        fragment?.dismissAllowingStateLoss()
    }
}
