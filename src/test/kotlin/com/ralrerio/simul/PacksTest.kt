/*
 * Opens the offline packs and the hotwords screens through the app's menus. It checks pack
 * downloads, picking a dialect as the source, editing hotword rules, and the switches that change
 * speech normalizing. Results are read both from the view model's state and from
 * CustomHotwordsManager.normalizeSpeech. The hotword rules carry over between tests, so those
 * tests first read the current state and then assert relative to it.
 */
package com.ralrerio.simul

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.ralrerio.simul.engine.CustomHotwordsManager
import com.ralrerio.simul.ui.TalkMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PacksTest {
    @get:Rule(order = 0)
    val fresh = FreshApplicationRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val vm get() = viewModelOf(compose.activity)

    private fun openPacks() {
        // The packs screen is reached through the "more" menu, while the hotwords screen has its
        // own button.
        compose.onNodeWithTag("more").performClick()
        compose.onNodeWithText("Offline packs").performClick()
        compose.waitForIdle()
    }

    private fun openHotwords() {
        compose.onNodeWithText("Hotwords & packs").performClick()
        compose.waitForIdle()
    }

    @Test
    fun aPackDownloadsAndThenShowsInstalled() {
        openPacks()
        // Scrolls first, since the Korean row may lie below the visible part of the list.
        compose.onNodeWithTag("download_ko").performScrollTo().performClick()
        compose.waitFor { "ko" in vm.ui.value.installedPackCodes }
        // Once installed, the download button for the pack is gone and the pack isn't left in the
        // downloading set.
        compose.onNodeWithTag("download_ko").assertDoesNotExist()
        assertTrue("ko" !in vm.ui.value.downloadingPackCodes)
    }

    @Test
    fun aDialectBecomesTheSource() {
        openPacks()
        compose.onNodeWithTag("use_yue-CN").performClick()
        compose.waitForIdle()
        assertEquals("yue-CN", vm.ui.value.sourceId)
        // The choice is stored under sourceLang in simul_prefs.
        assertEquals("yue-CN", app.getSharedPreferences("simul_prefs", 0).getString("sourceLang", null))
        compose.onNodeWithText("In use").assertExists()
        // The dialect now shows as "In use", and its use button is gone.
        compose.onNodeWithTag("use_yue-CN").assertDoesNotExist()
    }

    @Test
    fun aHotwordCorrectsItsAliasInSpeechAndGivesItsTranslation() {
        openHotwords()
        compose.onNodeWithTag("hw_term").performTextInput("星巴克")
        compose.onNodeWithTag("hw_trans").performTextInput("Starbucks")
        // The aliases are split on the full-width comma, giving the two aliases checked below.
        compose.onNodeWithTag("hw_aliases").performTextInput("新巴克，猩巴克")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Done").performClick()
        compose.waitForIdle()
        assertEquals(listOf("新巴克", "猩巴克"), vm.ui.value.hotwordsSnapshot.first { it.term == "星巴克" }.aliases)

        compose.startTalking(TalkMode.SPEAK)
        // The recognizer hears an alias; the line then shows the term as the original and the
        // rule's translation as the output.
        recognizer().triggerOnResults(heard("新巴克"))
        compose.waitFor { vm.ui.value.lines.isNotEmpty() }
        assertEquals("星巴克", vm.ui.value.lines[0].original)
        assertEquals("Starbucks", vm.ui.value.lines[0].translated)
    }

    private fun scrollToTag(tag: String): SemanticsNodeInteraction {
        // Scrolls the hotwords list until a node with the tag is shown, then looks it up.
        compose.onNodeWithTag("hotwords_list").performScrollToNode(hasTestTag(tag))
        return compose.onNodeWithTag(tag)
    }

    @Test
    fun hotwordsToggleDeleteAndComeBackWithTheDefaults() {
        openHotwords()
        // Reads the rule's current state, since an earlier test may have switched it.
        val wasOn = vm.ui.value.hotwordsSnapshot.first { it.term == "点唱机" }.enabled
        // other tests' rules may stand above the defaults
        scrollToTag("hw_toggle_点唱机").performClick()
        compose.waitForIdle()
        assertEquals(!wasOn, vm.ui.value.hotwordsSnapshot.first { it.term == "点唱机" }.enabled)
        // If the rule was on, the click turned it off and 电唱机 stays as it is; if it was off, the
        // text is now corrected to 点唱机.
        assertEquals(if (wasOn) "电唱机" else "点唱机", CustomHotwordsManager.normalizeSpeech("电唱机"))

        scrollToTag("hw_delete_黑胶唱机").performClick()
        compose.waitForIdle()
        assertTrue(vm.ui.value.hotwordsSnapshot.none { it.term == "黑胶唱机" })
        // The deleted rule no longer corrects 黑椒唱机.
        assertEquals("黑椒唱机", CustomHotwordsManager.normalizeSpeech("黑椒唱机"))

        compose.onNodeWithTag("hotwords_list").performScrollToNode(hasText("Restore defaults"))
        compose.onNodeWithText("Restore defaults").performClick()
        compose.waitForIdle()
        assertTrue(vm.ui.value.hotwordsSnapshot.any { it.term == "黑胶唱机" })
        // Restoring the defaults brings the rule back, and with it the correction.
        assertEquals("黑胶唱机", CustomHotwordsManager.normalizeSpeech("黑椒唱机"))
    }

    @Test
    fun theSwitchesChangeWhatSpeechNormalizingDoes() {
        // Gives the fuzzy switch a term to match; the translation and aliases are empty.
        vm.addHotwordRule("山林路", "", "")
        openHotwords()
        val fuzzy = vm.ui.value.fuzzyAccentEnabled
        val fillers = vm.ui.value.stripFillersEnabled
        // The switch tags are built from the integer ids of their title strings.
        compose.onNodeWithTag("switch_${R.string.hw_fuzzy_title}").performClick()
        compose.onNodeWithTag("switch_${R.string.hw_filler_title}").performClick()
        compose.waitForIdle()
        assertEquals(!fuzzy, vm.ui.value.fuzzyAccentEnabled)
        assertEquals(!fillers, vm.ui.value.stripFillersEnabled)
        // A switch that was on is now off, and the other way round. So 三林路 stays as it is when
        // fuzzy matching was on before, and is matched to 山林路 when it was off.
        assertEquals(if (fuzzy) "三林路" else "山林路", CustomHotwordsManager.normalizeSpeech("三林路"))
        assertEquals(if (fillers) "嗯，你好" else "你好", CustomHotwordsManager.normalizeSpeech("嗯，你好"))
    }
}
