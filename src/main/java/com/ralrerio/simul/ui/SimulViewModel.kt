/*
 * Runs a live interpretation session, text translation, photo translation, offline language packs,
 * hotword rules and the invite-code quota behind one StateFlow of SimulUiState, seeded from shared
 * preferences. toggleTalk checks quota and starts a session; the recognizer's partial, final and
 * error callbacks feed handlers that update captions and launch translation coroutines. sessionGen
 * is bumped by every start and every stopAll, and each launched body receives the value current at
 * launch, so results from an earlier session can be told apart. A polling loop charges quota every
 * 1500 ms while running and stops the session when the remaining quota reaches zero. Every other
 * action is a small state update, often paired with a preference write or a manager call.
 */
package com.ralrerio.simul.ui

import android.app.Application
import android.content.Context
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.ralrerio.simul.R
import com.ralrerio.simul.engine.ContinuousSpeechRecognizer
import com.ralrerio.simul.engine.CustomHotwordsManager
import com.ralrerio.simul.engine.Languages
import com.ralrerio.simul.engine.MuteGate
import com.ralrerio.simul.engine.OfflineTranslationEngine
import com.ralrerio.simul.engine.ReferralAndQuotaManager
import com.ralrerio.simul.engine.VoiceSpeaker

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the simultaneous-interpretation state — continuous speech recognition,
 * streaming partial captions, translation, line-final commits, speech playback
 * and quota accounting — while the Activity stays thin.
 */
class SimulViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Persists sourceLang, targetLang, talkLayout, phoneFont and showSource; these keys are read
     * only once, to build the initial state below.
     */
    private val prefs = app.getSharedPreferences("simul_prefs", Context.MODE_PRIVATE)
    val quota = ReferralAndQuotaManager(app)
    // Told by the speaker whenever it is talking; shared with the recognizer.
    private val muteGate = MuteGate()
    /**
     * Only this speaker reports its talking state to muteGate, which the recognizer also holds;
     * textSpeaker below has no callback, so text-mode playback never touches the gate.
     */
    val speaker = VoiceSpeaker(app) { muteGate.setSpeaking(it) }
    private val textSpeaker = VoiceSpeaker(app)

    /**
     * targetId and textTargetId both start from the same "targetLang" key; updateTextTarget
     * changes textTargetId without saving it, so after a restart it falls back to targetLang.
     */
    internal val _ui = MutableStateFlow(
        SimulUiState(
            sourceId = prefs.getString("sourceLang", "en-US") ?: "en-US",
            targetId = prefs.getString("targetLang", "zh-Hans") ?: "zh-Hans",
            textTargetId = prefs.getString("targetLang", "zh-Hans") ?: "zh-Hans",
            talkLayout = prefs.getString("talkLayout", "auto") ?: "auto",
            fontSizeSp = prefs.getFloat("phoneFont", 24f),
            showSource = prefs.getBoolean("showSource", true),
            statusText = app.getString(R.string.status_ready),
        )
    )
    /**
     * Read-only view for the UI; all writes go through _ui inside this class or from internal code
     * in the same module.
     */
    val ui: StateFlow<SimulUiState> = _ui.asStateFlow()

    // Monotonic session id — guards against a stale async result from a previous
    // session leaking into a newly started one.
    internal var sessionGen = 0

    /**
     * Holds only the newest partial translation: each partial cancels the previous one, and a
     * final result or stopAll cancels it as well.
     */
    private var partialJob: Job? = null

    // ── Speech recognition ─────────────────────────────────────────────────
    // The third argument tells the recognizer whether the current mode is SPEAK.
    val speechRecognizer = ContinuousSpeechRecognizer(
        app,
        muteGate,
        { _ui.value.mode == TalkMode.SPEAK },
        { text -> handlePartialSpeech(text) },
        { text -> handleFinalSpeech(text) },
        { msg ->
            val status = if (msg == "NO_PERMISSION") {
                getApplication<Application>().getString(R.string.status_no_mic_perm)
            } else {
                getApplication<Application>().getString(R.string.status_no_speech_service)
            }
            // The quota session that startSession began ends here, so the idle time until the next
            // start is not charged, and a pending partial translation is cancelled. statusText
            // carries the permission message for "NO_PERMISSION" and the speech-service message
            // for any other error.
            quota.end()
            partialJob?.cancel()
            _ui.update {
                it.copy(
                    running = false,
                    busy = false,
                    partialOriginal = "",
                    partialTranslated = "",
                    statusText = status
                )
            }
        }
    )

    // Quota polling loop; cancelled in onCleared.
    private var quotaJob: Job? = null

    init {
        // Must run before the snapshot and the fuzzyAccent and stripFillers reads below, which
        // depend on the manager's loaded state.
        CustomHotwordsManager.init(app)
        refreshInstalledPacks()
        // Initialize quota UI snapshot
        val usage = quota.snapshot()
        _ui.update {
            it.copy(
                hotwordsSnapshot = CustomHotwordsManager.snapshot(),
                fuzzyAccentEnabled = CustomHotwordsManager.fuzzyAccentEnabled,
                stripFillersEnabled = CustomHotwordsManager.stripFillersEnabled,
                usage = usage
            )
        }
        // Sync real status silently
        syncReferralQuietly()

        // Periodically charge usage while a session is live; once the remaining
        // quota hits zero, stop the session and open the invite sheet.
        quotaJob = viewModelScope.launch {
            while (true) {
                // The loop lives as long as the ViewModel and only charges while running; a
                // 60-second session therefore gets about 40 checkpoints.
                delay(1500)
                if (_ui.value.running) {
                    // The checkpoint comes before the snapshot so the published usage includes the
                    // time just charged.
                    quota.checkpoint()
                    _ui.update { it.copy(usage = quota.snapshot()) }
                    // Using <= also catches a remaining quota that a checkpoint pushed below zero.
                    if (quota.totalRemaining() <= 0.0) {
                        // The silent stop leaves statusText empty, and the update right after it
                        // replaces that with the quota-exhausted message.
                        stopAll(silent = true)
                        _ui.update {
                            it.copy(
                                inviteSheetVisible = true,
                                usage = quota.snapshot(),
                                statusText = getApplication<Application>().getString(R.string.quota_exhausted),
                            )
                        }
                    }
                }
            }
        }
    }

    // ── screen & language setters ──────────────────────────────────────────

    fun applyDemoIfNeeded(demoMode: String?, layoutOverride: String?) {
        // The override is applied and saved even when demoMode is null or unknown; an unmatched
        // demoMode changes nothing else.
        if (!layoutOverride.isNullOrBlank()) setTalkLayout(layoutOverride)
        // Demo content: opens the requested screen pre-filled with sample
        // bilingual text so it can be shown without live audio.
        when (demoMode) {
            "lecture" -> {
                val c = getApplication<Application>()
                // The demo languages go into state only and are not saved, so the next launch
                // shows the saved languages again.
                _ui.update {
                    it.copy(
                        screen = AppScreen.LECTURE,
                        sourceId = "en-US", targetId = "zh-Hans",
                        lines = listOf(
                            CaptionLine(original = "Everything runs directly on your phone, so your conversations stay completely private.", translated = "所有识别和翻译都在手机本机完成，你的对话完全私密，不会上传。", mode = TalkMode.LISTEN),
                            CaptionLine(original = "Once the language pack is downloaded, it keeps working even on an airplane with no Wi-Fi.", translated = "语言包下载一次之后，即使在飞机上完全断网也能照常实时出字幕。", mode = TalkMode.LISTEN),
                        ),
                        statusText = c.getString(R.string.status_listening),
                    )
                }
            }
            "text" -> _ui.update {
                // Setting textOutputLangId makes speakTextOutput use the zh-Hans voice for this
                // sample output.
                it.copy(
                    screen = AppScreen.TEXT,
                    textInput = "Check-in starts at 3 p.m. Please return your key to the front desk when you check out. Breakfast is served on the 2nd floor from 7 to 10 a.m.",
                    textTargetId = "zh-Hans",
                    textOutput = "入住从下午 3 点开始。退房时请把钥匙交还前台。早餐在 2 楼供应，时间是上午 7 点到 10 点。",
                    textOutputLangId = "zh-Hans",
                )
            }
            "talk" -> _ui.update {
                // SPEAK lines hold Chinese as original and Japanese as translated, following the
                // rule that SPEAK hears the target language and shows the source.
                it.copy(
                    screen = AppScreen.TALK,
                    sourceId = "ja-JP", targetId = "zh-Hans",
                    statusText = "",
                    lines = listOf(
                        CaptionLine(original = "いらっしゃいませ。何名様ですか？", translated = "欢迎光临，请问几位？", mode = TalkMode.LISTEN),
                        CaptionLine(original = "两个人，有靠窗的位子吗？", translated = "二人です。窓際の席はありますか？", mode = TalkMode.SPEAK),
                        CaptionLine(original = "はい、こちらへどうぞ。", translated = "有的，这边请。", mode = TalkMode.LISTEN),
                        CaptionLine(original = "今天有什么推荐的菜？", translated = "今日のおすすめは何ですか？", mode = TalkMode.SPEAK),
                        CaptionLine(original = "今日は天ぷらの盛り合わせがおすすめです。", translated = "今天推荐天妇罗拼盘。", mode = TalkMode.LISTEN),
                    ),
                )
            }
        }
    }

    fun selectScreen(newScreen: AppScreen) {
        // Reselecting the current screen does nothing; any real switch first stops a running
        // session without a status message.
        if (newScreen == _ui.value.screen) return
        stopAll(silent = true)
        _ui.update { it.copy(screen = newScreen) }
    }

    fun setSourceLang(id: String) {
        // apply() saves in the background while state changes at once; the handlers read sourceId
        // on every result, so a mid-session change affects the next caption's languages.
        prefs.edit().putString("sourceLang", id).apply()
        _ui.update { it.copy(sourceId = id) }
    }

    fun setTargetLang(id: String) {
        prefs.edit().putString("targetLang", id).apply()
        // This overwrites the text-mode target too, and both read the same saved key.
        _ui.update { it.copy(targetId = id, textTargetId = id) }
    }

    fun setTalkLayout(layout: String) {
        prefs.edit().putString("talkLayout", layout).apply()
        _ui.update { it.copy(talkLayout = layout) }
    }

    fun adjustFontSize(delta: Float) {
        // The size is kept within 16 to 44 sp; for example 42 plus 4 is stored as 44.
        val next = (_ui.value.fontSizeSp + delta).coerceIn(16f, 44f)
        prefs.edit().putFloat("phoneFont", next).apply()
        _ui.update { it.copy(fontSizeSp = next) }
    }

    fun toggleShowSource() {
        val next = !_ui.value.showSource
        prefs.edit().putBoolean("showSource", next).apply()
        _ui.update { it.copy(showSource = next) }
    }

    fun clearHistory() {
        // History can only be cleared while no session is running.
        if (_ui.value.running) return
        _ui.update { it.copy(lines = emptyList(), partialOriginal = "", partialTranslated = "") }
    }

    // ── meeting / heart-to-heart: translate while listening ────────────────

    fun toggleTalk(requestedMode: TalkMode) {
        val s = _ui.value
        // Presses are ignored while a start is still preparing.
        if (s.busy) return
        if (s.running) {
            // same button pressed again -> stop; other mode -> switch
            val sameMode = s.mode == requestedMode
            // Pressing the same mode again stops with the "stopped" status and returns; another
            // mode stops silently so the status goes straight to "preparing".
            stopAll(silent = !sameMode)
            if (sameMode) return
        }
        // This check comes after any stop, so switching modes with no quota left ends with the
        // session stopped and the invite sheet open.
        if (quota.totalRemaining() <= 0.0) {
            _ui.update { it.copy(inviteSheetVisible = true, usage = quota.snapshot(), statusText = getApplication<Application>().getString(R.string.quota_exhausted)) }
            return
        }
        startSession(requestedMode)
    }

    private fun startSession(who: TalkMode) {
        val app = getApplication<Application>()
        // Each start takes a fresh generation. The coroutine below checks it after the pack check
        // suspends, so a stopAll() or a newer start in the meantime makes this launch return
        // without starting the recognizer.
        val gen = ++sessionGen
        val s = _ui.value
        val src = Languages.sourceById(s.sourceId)
        val tgt = Languages.targetById(s.targetId)
        // With source ja-JP and target zh-Hans, LISTEN hears Japanese and shows Chinese, while
        // SPEAK hears Chinese and shows Japanese.
        val spoken = if (who == TalkMode.LISTEN) src else tgt   // what this mode listens to
        val brief = if (who == TalkMode.LISTEN) tgt else src    // the brief it shows you
        val spokenName = app.getString(spoken.nameRes)
        val briefName = app.getString(brief.nameRes)

        // busy blocks toggleTalk until the launched body clears it; running is not set here.
        _ui.update {
            it.copy(
                mode = who, busy = true,
                partialOriginal = "", partialTranslated = "",
                statusText = app.getString(R.string.status_preparing),
            )
        }

        // The language names are resolved here on the calling thread and passed in together with
        // the generation captured above.
        viewModelScope.launch { startSession(spoken, brief, gen, who, app, spokenName, briefName) }
    }

    fun stopAll(silent: Boolean = false) {
        sessionGen++                 // invalidate any in-flight async start / translation
        partialJob?.cancel()
        quota.end()                  // close the quota session
        speechRecognizer.stop()
        speaker.stop()
        textSpeaker.stop()
        val app = getApplication<Application>()
        // A silent stop clears statusText instead of showing the stopped message.
        _ui.update {
            it.copy(
                running = false, busy = false,
                partialOriginal = "", partialTranslated = "",
                statusText = if (silent) "" else app.getString(R.string.status_stopped),
            )
        }
    }

    // ── speech-recognition -> partial captions -> finals ───────────────────

    private fun handlePartialSpeech(rawText: String) {
        // Recognizer text is normalized by the hotword manager before any check, so raw text never
        // reaches state.
        val partial = CustomHotwordsManager.normalizeSpeech(rawText)
        // Captured before the launch so the body can compare it with sessionGen and drop a result
        // from a stopped or replaced session.
        val gen = sessionGen
        val s = _ui.value
        // Results that arrive while no session is running, for example just after a stop, are
        // dropped.
        if (!s.running) return

        // LISTEN hears the source language, SPEAK hears the target language.
        val src = Languages.sourceById(s.sourceId)
        val tgt = Languages.targetById(s.targetId)
        val spokenLang = if (s.mode == TalkMode.LISTEN) src else tgt
        val briefLang = if (s.mode == TalkMode.LISTEN) tgt else src

        // The untranslated partial is shown at once, before its translation finishes.
        _ui.update { it.copy(partialOriginal = partial) }

        partialJob?.cancel()
        partialJob = viewModelScope.launch { handlePartialSpeechBody(partial, spokenLang, briefLang, gen) }
    }

    private fun handleFinalSpeech(rawText: String) {
        val finalText = CustomHotwordsManager.normalizeSpeech(rawText)
        val gen = sessionGen
        val s = _ui.value
        if (!s.running) return

        // Cancelling here keeps a late partial translation from filling the partial boxes after
        // this final has cleared them.
        partialJob?.cancel()

        // The mode is captured now so the committed line keeps the mode in which it was heard,
        // even if the user switches before translation ends.
        val curMode = s.mode
        val src = Languages.sourceById(s.sourceId)
        val tgt = Languages.targetById(s.targetId)
        val spokenLang = if (curMode == TalkMode.LISTEN) src else tgt
        val briefLang = if (curMode == TalkMode.LISTEN) tgt else src

        // Clear out the transient partial text boxes live
        _ui.update {
            it.copy(
                partialOriginal = "",
                partialTranslated = ""
            )
        }

        // This job is not stored in partialJob, so later partials cannot cancel a final's
        // translation.
        viewModelScope.launch { handleFinalSpeechBody(finalText, spokenLang, briefLang, gen, curMode) }
    }

    // ── text mode ──────────────────────────────────────────────────────────

    fun updateTextInput(v: String) = _ui.update { it.copy(textInput = v) }
    /**
     * Text-mode target changes stay in state only and are never saved.
     */
    fun updateTextTarget(id: String) = _ui.update { it.copy(textTargetId = id) }

    fun translateInputText() {
        val app = getApplication<Application>()
        val text = _ui.value.textInput.trim()
        // Blank input, after trimming, is ignored, and so is a press while textBusy is set;
        // textBusy is raised before the launch so a second press cannot start a parallel
        // translation.
        if (text.isEmpty() || _ui.value.textBusy) return
        _ui.update { it.copy(textBusy = true) }

        // The launched overload receives this ViewModel along with the trimmed text and the
        // Application.
        viewModelScope.launch { translateInputText(text, this@SimulViewModel, app) }
    }

    fun speakTextOutput() {
        val out = _ui.value.textOutput.trim()
        // Empty output is ignored; the voice follows textOutputLangId, the language the output was
        // made in, rather than the currently chosen text target.
        if (out.isEmpty()) return
        val tgt = Languages.targetById(_ui.value.textOutputLangId)
        // This goes to textSpeaker, which is separate from the speaker that mutes the recognizer.
        textSpeaker.speak(out, tgt.ttsLocale)
    }

    // ── photo / OCR mode ───────────────────────────────────────────────────
    // Monotonic id so a slow OCR result from a previous photo can't clobber a
    // newer one.
    internal var photoGen = 0

    fun togglePhotoOriginal() {
        _ui.update { it.copy(photoShowOriginal = !it.photoShowOriginal) }
    }

    fun processPhotoUri(uri: Uri) {
        val app = getApplication<Application>()
        // The generation is bumped before the old lines are cleared, so an earlier photo's result
        // that is still running will not match it.
        val gen = ++photoGen
        _ui.update {
            it.copy(
                photoLines = emptyList(), photoShowOriginal = false,
                photoBusy = true, photoStatus = app.getString(R.string.photo_recognizing)
            )
        }
        viewModelScope.launch { processPhotoUri(app, uri, gen) }
    }

    // ── Offline language packs ───────────────────────────────────────────────
    fun setPacksSheetVisible(visible: Boolean, initialTab: Int = 0) {
        // The installed-pack refresh runs in the background, so installedPackCodes may change
        // after the sheet is already shown.
        if (visible) refreshInstalledPacks()
        // Hotword rules and both flags are re-read from the manager every time the sheet is opened
        // or closed.
        _ui.update { it.copy(packsSheetVisible = visible, packsInitialTab = initialTab, hotwordsSnapshot = CustomHotwordsManager.snapshot(), fuzzyAccentEnabled = CustomHotwordsManager.fuzzyAccentEnabled, stripFillersEnabled = CustomHotwordsManager.stripFillersEnabled) }
    }

    /**
     * Saves to the same key as setSourceLang, so a chosen dialect becomes the source language
     * after a restart too.
     */
    fun selectDialectAsSource(id: String) {
        prefs.edit().putString("sourceLang", id).apply()
        _ui.update { it.copy(sourceId = id) }
    }

    fun addHotwordRule(term: String, translation: String, aliasesRaw: String) {
        val app = getApplication<Application>()
        // Each rule change is followed by a fresh snapshot so the state matches the manager's rule
        // list.
        CustomHotwordsManager.addRule(app, term, translation, aliasesRaw)
        _ui.update { it.copy(hotwordsSnapshot = CustomHotwordsManager.snapshot()) }
    }

    fun toggleHotwordRule(id: String) {
        val app = getApplication<Application>()
        CustomHotwordsManager.toggleRule(app, id)
        _ui.update { it.copy(hotwordsSnapshot = CustomHotwordsManager.snapshot()) }
    }

    fun deleteHotwordRule(id: String) {
        val app = getApplication<Application>()
        CustomHotwordsManager.deleteRule(app, id)
        _ui.update { it.copy(hotwordsSnapshot = CustomHotwordsManager.snapshot()) }
    }

    fun restoreDefaultHotwords() {
        val app = getApplication<Application>()
        CustomHotwordsManager.restoreDefaults(app)
        _ui.update { it.copy(hotwordsSnapshot = CustomHotwordsManager.snapshot()) }
    }

    fun setFuzzyAccent(enabled: Boolean) {
        val app = getApplication<Application>()
        CustomHotwordsManager.setFuzzyAccent(app, enabled)
        // The flag in state is set from the argument rather than re-read from the manager.
        _ui.update { it.copy(fuzzyAccentEnabled = enabled) }
    }

    fun setStripFillers(enabled: Boolean) {
        val app = getApplication<Application>()
        CustomHotwordsManager.setStripFillers(app, enabled)
        _ui.update { it.copy(stripFillersEnabled = enabled) }
    }

    // ── Referral program & invite codes ──────────────────────────────────────
    fun setInviteSheetVisible(visible: Boolean) {
        if (visible) {
            // The local snapshot and a cleared message are shown first; the sync started next may
            // replace usage later.
            _ui.update { it.copy(inviteSheetVisible = true, usage = quota.snapshot(), inviteMessage = "") }
            syncReferralQuietly()
        } else {
            _ui.update { it.copy(inviteSheetVisible = false, inviteMessage = "") }
        }
    }

    fun updateInviteInput(code: String) {
        _ui.update { it.copy(inviteInputCode = code) }
    }

    fun syncReferralQuietly() {
        viewModelScope.launch {
            // When the sync returns, its result replaces usage regardless of what changed in the
            // meantime.
            val usage = quota.syncStatus()
            _ui.update { it.copy(usage = usage) }
        }
    }

    fun redeemInviteCode() {
        val code = _ui.value.inviteInputCode
        val app = getApplication<Application>()
        // Only a blank code is rejected here; otherwise the code is sent exactly as typed, without
        // trimming.
        if (code.isBlank()) {
            _ui.update { it.copy(inviteMessage = app.getString(R.string.ref_err_empty), isMessageError = true) }
            return
        }
        // isSubmittingRef stays true until the redeem call returns and the update below clears it.
        _ui.update { it.copy(isSubmittingRef = true, inviteMessage = "") }
        viewModelScope.launch {
            val (success, err) = quota.redeemCode(code)
            // The snapshot is taken after redeeming so any added quota shows up at once.
            val newUsage = quota.snapshot()
            _ui.update {
                it.copy(
                    isSubmittingRef = false,
                    usage = newUsage,
                    inviteInputCode = if (success) "" else it.inviteInputCode,
                    inviteMessage = if (success) app.getString(R.string.ref_ok) else when (err) {
                        "SELF_REFERRAL" -> app.getString(R.string.ref_err_self)
                        "ALREADY_REDEEMED" -> app.getString(R.string.ref_err_already)
                        "INVITER_LIMIT_REACHED" -> app.getString(R.string.ref_err_limit)
                        "CIRCULAR_REFERRAL" -> app.getString(R.string.ref_err_already) // Consolidate loop attempts into "already redeemed"
                        "NETWORK_ERROR" -> app.getString(R.string.ref_err_net)
                        else -> app.getString(R.string.ref_err_invalid)
                    },
                    isMessageError = !success
                )
            }
        }
    }

    // ── Offline language packs installation client ──────────────────────────
    fun refreshInstalledPacks() {
        viewModelScope.launch {
            // Suspends while the installed models are listed; only the final list is published.
            val installed = OfflineTranslationEngine.getInstalledModelCodes()
            _ui.update { it.copy(installedPackCodes = installed) }
        }
    }

    fun downloadPack(mlkitCode: String) {
        // A pack that is already downloading is ignored; its code is added before the download
        // starts, so a quick second tap is also ignored.
        if (_ui.value.downloadingPackCodes.contains(mlkitCode)) return
        _ui.update { it.copy(downloadingPackCodes = it.downloadingPackCodes + mlkitCode) }
        viewModelScope.launch { downloadPackBody(mlkitCode) }
    }

    override fun onCleared() {
        super.onCleared()
        // The polling loop is cancelled before quota.end so no checkpoint runs after the session
        // is closed.
        quotaJob?.cancel()
        quota.end()
        speechRecognizer.stop()
        // shutdown is used here instead of stop because the ViewModel is not used again after
        // onCleared.
        speaker.shutdown()
        textSpeaker.shutdown()
    }
}
