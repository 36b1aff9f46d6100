package com.cynenix.phrase

import android.content.Context
import javax.inject.Inject

/**
 * Gives the app's phrases from its string resources.
 */
class PhraseManager @Inject constructor(private val context: Context) {

    fun get(resId: Int): String = context.getString(resId)

    /**
     * The phrase stored under a resource name, or null when there is none.
     */
    fun get(key: String): String? =
        context.resources.getIdentifier(key, "string", context.packageName).takeIf { it != 0 }?.let { get(it) }
}
