package com.cynenix.phrase.common

import com.cynenix.phrase.PhraseManager

/**
 * Reads this text as a phrase key; text that names no phrase is shown as it is.
 */
fun String.toPhrase(phraseManager: PhraseManager): String? = phraseManager.get(this) ?: this
