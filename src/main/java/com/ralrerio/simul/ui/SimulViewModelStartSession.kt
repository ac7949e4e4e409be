/*
 * Prepares an offline speech translation session: it makes sure the language pair's packs are
 * ready, refreshes the installed-pack list, and then starts speech recognition in the source
 * locale. After each suspension, it compares gen with sessionGen, so a newer session request
 * silently takes over from this one.
 */
package com.ralrerio.simul.ui

import android.app.Application
import com.ralrerio.simul.R
import com.ralrerio.simul.engine.Lang
import com.ralrerio.simul.engine.OfflineTranslationEngine
import kotlinx.coroutines.flow.update

internal suspend fun SimulViewModel.startSession(
    fromLang: Lang,
    toLang: Lang,
    gen: Int,
    who: TalkMode,
    ctx: Application,
    fromName: String,
    toName: String,
) {
    // The status only changes if this session is still current, so a stale download cannot
    // overwrite a newer request's text.
    val ok = OfflineTranslationEngine.ensurePairReady(fromLang, toLang) {
        if (gen == sessionGen) _ui.update {
            it.copy(statusText = ctx.getString(R.string.status_downloading_pack, fromName, toName))
        }
    }
    refreshInstalledPacks()
    // If a newer session has started, return without touching running or busy, because they now
    // belong to that session.
    if (gen != sessionGen) return
    if (!ok) {
        _ui.update {
            it.copy(running = false, busy = false, statusText = ctx.getString(R.string.status_pack_failed))
        }
        return
    }
    if (!speechRecognizer.isAvailable) {
        _ui.update {
            it.copy(running = false, busy = false, statusText = ctx.getString(R.string.status_no_speech_service))
        }
        return
    }
    val status = if (who == TalkMode.SPEAK)
        ctx.getString(R.string.status_speaking_for_me, fromName, toName)
    else ctx.getString(R.string.status_listening)
    // The usage snapshot is taken before quota.begin() is called.
    _ui.update { it.copy(statusText = status, running = true, busy = false, usage = quota.snapshot()) }
    quota.begin()
    speechRecognizer.start(fromLang.speechLocale)
}
