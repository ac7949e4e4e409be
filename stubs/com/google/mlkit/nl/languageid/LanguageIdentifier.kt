// Stand-in for ML Kit's LanguageIdentifier (not served here). It hands the text on to the served
// optimaize language-detector; the script decides first for kana (ja), Hangul (ko) and Han-only
// text (zh), which that detector misreads when short. "und" means undetermined.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetector
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories
import java.util.concurrent.Executors

class LanguageIdentifier internal constructor() {
    fun identifyLanguage(text: String): Task<String> = Tasks.call(worker) { identify(text) }

    private fun identify(text: String): String {
        val scripts = text.filter { it.isLetter() }.map { Character.UnicodeScript.of(it.code) }.toSet()
        return when {
            Character.UnicodeScript.HIRAGANA in scripts || Character.UnicodeScript.KATAKANA in scripts -> "ja"
            Character.UnicodeScript.HANGUL in scripts -> "ko"
            scripts == setOf(Character.UnicodeScript.HAN) -> "zh"
            else -> detector.detect(textFactory.forText(text)).orNull()?.language ?: "und"
        }
    }

    private companion object {
        val worker = Executors.newSingleThreadExecutor { Thread(it, "language-id").apply { isDaemon = true } }
        val detector: LanguageDetector by lazy {
            LanguageDetectorBuilder.create(NgramExtractors.standard())
                .withProfiles(LanguageProfileReader().readAllBuiltIn())
                .minimalConfidence(0.5)
                .build()
        }
        val textFactory = CommonTextObjectFactories.forDetectingShortCleanText()
    }
}
