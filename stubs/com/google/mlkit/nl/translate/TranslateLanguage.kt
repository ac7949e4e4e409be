// Stand-in for ML Kit's TranslateLanguage (not served here): the languages of the stand-in's word
// list are the ones it can translate.
package com.google.mlkit.nl.translate

object TranslateLanguage {
    /** The code for a bare language tag such as "pt", or null when no model exists for it. */
    fun fromLanguageTag(tag: String): String? = tag.lowercase().takeIf { it in WordList.languages }
}
