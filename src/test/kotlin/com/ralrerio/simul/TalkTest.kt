/*
 * Drives MainActivity's talk screen under Robolectric through Compose test nodes, then checks the
 * view model's ui state, the shadow speech recognizer and the window flags. FreshApplicationRule
 * has the lower order, so it runs outside the Compose rule and wraps each test's activity launch.
 * Each test starts a session or clicks a control, feeds recognizer callbacks, and waits for idle
 * or for a ui condition before it asserts, because results arrive asynchronously.
 */
package com.ralrerio.simul

import android.Manifest
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.ralrerio.simul.ui.TalkMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TalkTest {
    @get:Rule(order = 0)
    val fresh = FreshApplicationRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use calls viewModelOf on the current activity instead of keeping one
     * instance.
     */
    private val vm get() = viewModelOf(compose.activity)

    /**
     * Clicks the microphone whose test tag is built from the mode name, such as mic_LISTEN, then
     * lets Compose settle so that later state reads see the click's effect.
     */
    private fun pressMic(mode: TalkMode) {
        compose.onNodeWithTag("mic_${mode.name}").performClick()
        compose.waitForIdle()
    }

    @Test
    fun listenShowsPartialAndFinalLinesWithTranslationUntilPressedAgain() {
        compose.startTalking(TalkMode.LISTEN)
        assertEquals("Listening…", vm.ui.value.statusText)
        // Listen mode recognizes en-US, and the checks below expect each English result to come
        // out in Chinese.
        assertEquals("en-US", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        recognizer().triggerOnPartialResults(heard("good morning"))
        compose.waitFor { vm.ui.value.partialTranslated == "早上好" }
        compose.onNodeWithText("good morning").assertIsDisplayed()

        recognizer().triggerOnResults(heard("thank you"))
        compose.waitFor { vm.ui.value.lines.size == 1 }
        assertEquals("谢谢", vm.ui.value.lines[0].translated)
        compose.onNodeWithText("谢谢").assertIsDisplayed()
        // it goes on listening for the next sentence
        recognizer().triggerOnResults(heard("hello"))
        compose.waitFor { vm.ui.value.lines.size == 2 }
        assertTrue(keepsScreenOn())
        // clearHistory is expected to keep both lines while the session is still running.
        vm.clearHistory()
        assertEquals(2, vm.ui.value.lines.size)

        pressMic(TalkMode.LISTEN)
        assertFalse(vm.ui.value.running)
        assertEquals("Stopped", vm.ui.value.statusText)
        assertTrue(recognizer().isDestroyed)
        assertFalse(keepsScreenOn())
    }

    /**
     * Reads the activity window's flags; the infix and binds tighter than !=, so this is (flags
     * and FLAG_KEEP_SCREEN_ON) != 0.
     */
    private fun keepsScreenOn() = compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun pickedLanguagesAreKept() {
        compose.onNodeWithTag("source").performClick()
        compose.onNodeWithText("French").performClick()
        compose.onNodeWithTag("target").performClick()
        compose.onNodeWithText("Japanese").performClick()
        compose.waitForIdle()
        val prefs = app.getSharedPreferences("simul_prefs", 0)
        // Checks both saved values in one assertion: the source is stored as a regional tag,
        // fr-FR, and the target as a bare code, ja.
        assertEquals("fr-FR" to "ja", prefs.getString("sourceLang", null) to prefs.getString("targetLang", null))
        assertEquals("ja", vm.ui.value.textTargetId)
        compose.onNodeWithTag("target").assertTextEquals("Japanese")
    }

    @Test
    fun speakLinesAreSpokenAndWhatIsHeardMeanwhileIsDropped() {
        // The speaker's engine is fetched before the session starts, so lastSpokenText can be read
        // from its shadow afterwards.
        val tts = ttsReady(vm.speaker)
        compose.startTalking(TalkMode.SPEAK)
        assertEquals("Speaking for you: Chinese → English", vm.ui.value.statusText)
        assertEquals("cmn-Hans-CN", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        recognizer().triggerOnResults(heard("谢谢"))
        compose.waitFor { vm.ui.value.lines.size == 1 }
        assertEquals("thank you", shadowOf(tts).lastSpokenText)

        // still speaking: the microphone hears the phone itself
        recognizer().triggerOnResults(heard("谢谢"))
        compose.waitForIdle()
        assertEquals(1, vm.ui.value.lines.size)
    }

    @Test
    fun theOtherSidesMicSwitchesTheRunningSession() {
        compose.startTalking(TalkMode.LISTEN)
        // Pressing the other side's mic while LISTEN is running is expected to restart the session
        // as SPEAK, now recognizing cmn-Hans-CN instead of en-US.
        pressMic(TalkMode.SPEAK)
        compose.waitFor { vm.ui.value.running }
        assertEquals(TalkMode.SPEAK, vm.ui.value.mode)
        assertEquals("cmn-Hans-CN", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    }

    @Test
    fun aDeniedPermissionShowsItsStatus() {
        // A speech service is registered so that only the permission is missing, unlike the next
        // test.
        registerSpeechService()
        pressMic(TalkMode.LISTEN)
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.waitFor { vm.ui.value.statusText == "Microphone permission is needed to listen." }
        assertFalse(vm.ui.value.running)
    }

    @Test
    fun withoutASpeechServiceTheStatusSaysSo() {
        // The permission is granted but no service is registered, so the start fails on the
        // missing service instead.
        grant(Manifest.permission.RECORD_AUDIO)
        pressMic(TalkMode.LISTEN)
        compose.waitFor { vm.ui.value.statusText == "No speech recognition service on this device." }
        assertFalse(vm.ui.value.running)
    }

    @Test
    fun switchingTabsOrLeavingTheScreenStopsTheSession() {
        compose.startTalking(TalkMode.LISTEN)
        compose.onNodeWithText("Lecture").performClick()
        compose.waitForIdle()
        assertFalse(vm.ui.value.running)
        assertTrue(recognizer().isDestroyed)

        compose.onNodeWithText("Start").performClick()
        compose.waitFor { vm.ui.value.running }
        // Holds the model fetched while the activity is resumed, so the checks after moveToState
        // read that same instance rather than calling viewModelOf again.
        val model = vm
        // Moving to CREATED takes the activity through onPause and onStop, and the session must
        // end there as well.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(model.ui.value.running)
        assertTrue(recognizer().isDestroyed)
    }

    @Test
    fun layoutMenuAndFontButtonsChangeTheTalkScreen() {
        compose.onNodeWithTag("more").performClick()
        compose.onNodeWithText("Layout: side by side").performClick()
        compose.onNodeWithText("A+").performClick()
        compose.waitForIdle()
        assertEquals("side", vm.ui.value.talkLayout)
        assertEquals(26f, vm.ui.value.fontSizeSp)
        // From 26, twenty more presses are expected to end at exactly 44, so the test expects the
        // size to stop there.
        repeat(20) { compose.onNodeWithText("A+").performClick() }
        compose.waitForIdle()
        assertEquals(44f, vm.ui.value.fontSizeSp)
    }

    @Test
    fun aRecognizerFailureEndsTheSessionAndASilenceDoesNot() {
        compose.startTalking(TalkMode.LISTEN)
        // A speech timeout counts as silence and keeps the session running; ERROR_SERVER ends it
        // and is reported with the no-service status.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        assertTrue(vm.ui.value.running)
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SERVER)
        compose.waitForIdle()
        assertFalse(vm.ui.value.running)
        assertEquals("No speech recognition service on this device.", vm.ui.value.statusText)

        // the idle time after the failure is not charged to the next session
        val before = vm.quota.dailyRemaining()
        Thread.sleep(2000)
        // Starting a session and stopping it at once charges only a moment, so a difference below
        // 1.0 shows that the 2000 ms idle gap was left out.
        pressMic(TalkMode.LISTEN)
        compose.waitFor { vm.ui.value.running }
        pressMic(TalkMode.LISTEN)
        assertTrue(before - vm.quota.dailyRemaining() < 1.0)
    }
}
