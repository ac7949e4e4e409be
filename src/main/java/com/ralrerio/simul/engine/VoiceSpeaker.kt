/*
 * Speaks text through the Android TextToSpeech engine and reports through onSpeakingChanged
 * whether any utterance is still in progress. Each speak call adds a fresh utterance id to a
 * shared set. The progress listener removes ids as they finish or fail and signals false once the
 * set is empty. The engine is usable only after its asynchronous init callback reports success,
 * and shutdown releases it permanently.
 */
package com.ralrerio.simul.engine

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import java.util.Locale
import java.util.UUID

class VoiceSpeaker(
    context: Context,
    private val onSpeakingChanged: (Boolean) -> Unit = {}
) {
    private var tts: TextToSpeech? = null
    // Set only by the init callback on SUCCESS; until then speak silently drops every request.
    @Volatile private var ready: Boolean = false
    // Guarded by its own lock because listener callbacks and speak can run on different threads.
    private val activeUtterances = hashSetOf<String>()

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
        }

        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                if (utteranceId != null) {
                    synchronized(activeUtterances) {
                        activeUtterances.add(utteranceId)
                    }
                }
                onSpeakingChanged(true)
            }

            override fun onDone(utteranceId: String?) {
                finishOne(utteranceId)
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                finishOne(utteranceId)
            }

            override fun onError(utteranceId: String?, errorCode: Int) {
                finishOne(utteranceId)
            }

            private fun finishOne(id: String?) {
                val stillSpeaking = synchronized(activeUtterances) {
                    if (id != null) activeUtterances.remove(id)
                    activeUtterances.isNotEmpty()
                }
                // False is signalled only when no ids remain, so overlapping queued utterances
                // keep the state true.
                if (!stillSpeaking) {
                    onSpeakingChanged(false)
                }
            }
        })
    }

    fun speak(text: String, locale: Locale) {
        val engine = tts ?: return
        if (!ready || text.isBlank()) return

        val languageResult = engine.setLanguage(locale)
        if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            // Falls back to the bare language, for example zh-CN to zh; the result of that second
            // attempt is not checked.
            engine.setLanguage(Locale.forLanguageTag(locale.language))
        }

        val id = UUID.randomUUID().toString()
        synchronized(activeUtterances) {
            activeUtterances.add(id)
        }
        onSpeakingChanged(true)
        // QUEUE_ADD appends behind anything already speaking instead of interrupting it. A refused
        // request gets no listener callback, so its id is removed here.
        if (engine.speak(text, TextToSpeech.QUEUE_ADD, null, id) == TextToSpeech.ERROR) {
            val stillSpeaking = synchronized(activeUtterances) {
                activeUtterances.remove(id)
                activeUtterances.isNotEmpty()
            }
            if (!stillSpeaking) onSpeakingChanged(false)
        }
    }

    fun stop() {
        // Clearing first keeps late onDone callbacks from re-signalling before the explicit false
        // below.
        synchronized(activeUtterances) { activeUtterances.clear() }
        tts?.stop()
        onSpeakingChanged(false)
    }

    fun shutdown() {
        stop()
        tts?.shutdown()
        tts = null
    }
}
