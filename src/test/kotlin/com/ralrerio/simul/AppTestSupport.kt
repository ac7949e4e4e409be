package com.ralrerio.simul

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.ralrerio.simul.engine.VoiceSpeaker
import com.ralrerio.simul.ui.SimulViewModel
import com.ralrerio.simul.ui.TalkMode
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

val app: Application get() = ApplicationProvider.getApplicationContext()

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

fun viewModelOf(activity: MainActivity): SimulViewModel = ViewModelProvider(activity)[SimulViewModel::class.java]

/** Registers a speech recognition service, as a device with one has. */
fun registerSpeechService() {
    val info = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.asr"; name = "Asr" } }
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), info)
    shadowOf(app.packageManager).addServiceIfNotPresent(ComponentName("com.example.asr", "Asr"))
}

/** The text-to-speech engine reports that it is ready, as a device's does once bound. */
fun ttsReady(speaker: VoiceSpeaker): TextToSpeech {
    val tts = VoiceSpeaker::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(speaker) as TextToSpeech
    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    return tts
}

fun heard(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(20_000, condition)

/** Presses a mic with the microphone allowed and a speech service present, and waits until the session runs. */
fun AndroidComposeTestRule<*, MainActivity>.startTalking(mode: TalkMode) {
    grant(Manifest.permission.RECORD_AUDIO)
    registerSpeechService()
    onNodeWithTag("mic_${mode.name}").performClick()
    waitForIdle()
    waitFor { viewModelOf(activity).ui.value.running }
}

/**
 * Robolectric gives each test a new Application, but androidx keeps the first one in
 * AndroidViewModelFactory's singleton; forgetting it lets the view model get this test's.
 */
class FreshApplicationRule : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
