/*
 * Runs MainActivity on its text screen, which is opened before each test by clicking the Text tab.
 * The tests check translation into a chosen target, the swap for input already in the target,
 * Cantonese conversion, the empty case, and the copy, paste and speak buttons, all against the
 * view model's ui state. Translation runs asynchronously, so results are read only after textBusy
 * turns false.
 */
package com.ralrerio.simul

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralrerio.simul.engine.CantoneseToMandarin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class TextTest {
    @get:Rule(order = 0)
    val fresh = FreshApplicationRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val vm get() = viewModelOf(compose.activity)
    /**
     * A getter with !!, so a missing clipboard service fails at first use.
     */
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!

    @Before
    fun openTextScreen() {
        compose.onNodeWithText("Text").performClick()
    }

    private fun translate(text: String): String {
        // performTextInput adds to whatever the field already holds, and each test types at most
        // once.
        compose.onNodeWithTag("text_input").performTextInput(text)
        compose.onNodeWithText("Translate").performClick()
        compose.waitFor { !vm.ui.value.textBusy }
        return vm.ui.value.textOutput
    }

    @Test
    fun englishTextTranslatesIntoTheChosenTarget() {
        compose.onNodeWithTag("text_target").performClick()
        compose.onNodeWithText("Spanish").performClick()
        // The expected Spanish is word for word, with el kept before a feminine noun, as
        // phrase-by-phrase lookup gives.
        assertEquals("dónde es el estación", translate("where is the station"))
        assertEquals("es", vm.ui.value.textOutputLangId)
        compose.onNodeWithText("dónde es el estación").assertExists()
    }

    @Test
    fun textAlreadyInTheTargetSwapsToTheSourceSide() {
        // Chinese input, with the target still on its default, is expected to come out in English,
        // and the target id switches to en.
        assertEquals("thank you", translate("谢谢"))
        assertEquals("en", vm.ui.value.textTargetId)
    }

    @Test
    fun cantoneseIsConvertedToMandarin() {
        val cantonese = "佢係我嘅朋友"
        val out = translate(cantonese)
        // The expectation comes from CantoneseToMandarin.convert itself, so this check holds
        // whatever that table maps; the next line makes sure 嘅 was replaced.
        assertEquals(CantoneseToMandarin.convert(cantonese), out)
        assertFalse(out.contains("嘅"))
    }

    @Test
    fun emptyInputDoesNothing() {
        compose.onNodeWithText("Translate").performClick()
        compose.waitForIdle()
        // With an empty field the button starts no work, and the placeholder stays.
        assertFalse(vm.ui.value.textBusy)
        compose.onNodeWithText("The translation shows here").assertExists()
    }

    @Test
    fun copyPasteAndSpeakAloudUseTheOutput() {
        clipboard.setPrimaryClip(ClipData.newPlainText("", "good morning"))
        compose.onNodeWithText("Paste").performClick()
        compose.waitForIdle()
        assertEquals("good morning", vm.ui.value.textInput)

        compose.onNodeWithText("Translate").performClick()
        compose.waitFor { vm.ui.value.textOutput == "早上好" }
        compose.onNodeWithText("Copy").performClick()
        assertEquals("早上好", clipboard.primaryClip!!.getItemAt(0).text)

        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Reports the engine's init as SUCCESS before Speak aloud is pressed, so the shadow can
        // record the spoken text.
        shadowOf(tts).onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        compose.onNodeWithText("Speak aloud").performClick()
        assertEquals("早上好", shadowOf(tts).lastSpokenText)
    }
}
