/*
 * Translates a finished utterance and appends it as a caption line; in SPEAK mode, it also reads
 * the translation aloud.
 */
package com.ralrerio.simul.ui

import com.ralrerio.simul.engine.Lang
import com.ralrerio.simul.engine.OfflineTranslationEngine
import kotlinx.coroutines.flow.update

internal suspend fun SimulViewModel.handleFinalSpeechBody(
    norm: String,
    fromLang: Lang,
    toLang: Lang,
    gen: Int,
    mode: TalkMode
) {
    val translated = OfflineTranslationEngine.translate(norm, fromLang, toLang)
    // If the session generation changed during translation, the result belongs to an old session
    // and is dropped.
    if (gen != sessionGen) return
    // If translation returns null, the caption shows the source text in both fields.
    val t = translated ?: norm
    _ui.update {
        it.copy(
            lines = it.lines + CaptionLine(original = norm, translated = t, mode = mode)
        )
    }
    // Only a real translation is spoken; the fallback source text never is.
    if (mode == TalkMode.SPEAK && translated != null) {
        speaker.speak(translated, toLang.ttsLocale)
    }
}
