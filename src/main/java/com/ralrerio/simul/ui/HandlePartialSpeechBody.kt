/*
 * Translates an in-progress utterance into the live partial caption without adding caption lines.
 */
package com.ralrerio.simul.ui

import com.ralrerio.simul.engine.Lang
import com.ralrerio.simul.engine.OfflineTranslationEngine
import kotlinx.coroutines.flow.update

internal suspend fun SimulViewModel.handlePartialSpeechBody(
    norm: String,
    fromLang: Lang,
    toLang: Lang,
    gen: Int
) {
    val t = OfflineTranslationEngine.translate(norm, fromLang, toLang)
    // Drops results that arrive after the session changed or stopped running.
    if (gen != sessionGen || !_ui.value.running) return
    // A null translation keeps the previous partial text instead of blanking it.
    if (t != null) _ui.update { it.copy(partialTranslated = t) }
}
