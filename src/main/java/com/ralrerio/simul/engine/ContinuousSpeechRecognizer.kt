/*
 * start() tears down any earlier recognizer, checks the microphone permission, builds a fresh
 * SpeechRecognizer wired to the one listener object and calls listen(). From then on the
 * listener's callbacks keep the loop going by calling listen() again. Every result passes through
 * heard(), which takes the top hypothesis and applies the SPEAK-mode mute filter before any
 * callback runs. The recognizer field is the only shared state: stop() clears it, and listen()
 * does nothing while it is null.
 */
package com.ralrerio.simul.engine

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Keeps android.speech.SpeechRecognizer listening until stop(): after every result, and after a
 * silence or no-match, it listens again. Partial and final texts go to their callbacks; in SPEAK
 * mode (isSpeakMode) whatever is heard while the MuteGate is muted is our own voice and dropped.
 * A missing microphone permission is reported as "NO_PERMISSION", any other failure as
 * "RECOGNIZER_ERROR"; both end the listening.
 */
class ContinuousSpeechRecognizer(
    private val context: Context,
    private val muteGate: MuteGate,
    private val isSpeakMode: () -> Boolean,
    private val onPartial: (String) -> Unit,
    private val onFinal: (String) -> Unit,
    private val onError: (String) -> Unit,
) {
    private var recognizer: SpeechRecognizer? = null
    /**
     * Kept so that every restart from the listener reuses the locale given to the last start().
     */
    private var localeTag = ""

    val isAvailable: Boolean get() = SpeechRecognizer.isRecognitionAvailable(context)

    fun start(localeTag: String) {
        // Calling stop() first means a second start() never leaves an earlier recognizer running
        // beside the new one.
        stop()
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            onError("NO_PERMISSION")
            return
        }
        this.localeTag = localeTag
        recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply { setRecognitionListener(listener) }
        listen()
    }

    fun stop() {
        val r = recognizer ?: return
        // Cleared before cancel() so that a callback arriving during teardown finds null, and its
        // listen() call does nothing.
        recognizer = null
        r.cancel()
        r.destroy()
    }

    private fun listen() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeTag)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        recognizer?.startListening(intent)
    }

    private fun heard(results: Bundle?): String? {
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
        // Blank text yields null, and so does anything heard in SPEAK mode while the gate is
        // muted, so neither onPartial nor onFinal fires.
        if (text.isNullOrBlank() || (isSpeakMode() && muteGate.isMuted())) return null
        return text
    }

    private val listener = object : RecognitionListener {
        override fun onPartialResults(partialResults: Bundle?) {
            heard(partialResults)?.let(onPartial)
        }

        override fun onResults(results: Bundle?) {
            heard(results)?.let(onFinal)
            // Listens again even when heard() returned null, so a dropped or empty result does not
            // end the loop.
            listen()
        }

        override fun onError(error: Int) {
            when (error) {
                // No-match and speech-timeout count as silence and only restart listening; every
                // other code stops the recognizer before reporting.
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> listen()
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> { stop(); onError("NO_PERMISSION") }
                else -> { stop(); onError("RECOGNIZER_ERROR") }
            }
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }
}
