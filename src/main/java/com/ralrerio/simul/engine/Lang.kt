package com.ralrerio.simul.engine

import java.util.Locale

/**
 * One language the app offers. speechLocale is the tag handed to the speech recognizer, mlkitCode
 * the translation model's code (dialects share "zh"), ttsLocale the voice that reads it aloud.
 */
data class Lang(
    val id: String,
    val nameRes: Int,
    val nativeName: String,
    val speechLocale: String,
    val mlkitCode: String,
    val ttsLocale: Locale,
) {
    val isCantonese: Boolean get() = id.startsWith("yue")
    val isShanghainese: Boolean get() = id.startsWith("wuu")

    /** Dialects are converted to Mandarin on the device and need no pack of their own. */
    fun isDialect(): Boolean = isCantonese || isShanghainese
}
