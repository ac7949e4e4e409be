/*
 * Checks engine rules directly, without any screen, under Robolectric so the Application and its
 * SharedPreferences are real. It covers the daily and bonus quota sums, how dialect input is
 * treated before offline translation, when a hotword's translation is used, and the delay before
 * the mic is unmuted after speaking.
 */
package com.ralrerio.simul

import com.ralrerio.simul.engine.CustomHotwordsManager
import com.ralrerio.simul.engine.Languages
import com.ralrerio.simul.engine.MuteGate
import com.ralrerio.simul.engine.OfflineTranslationEngine
import com.ralrerio.simul.engine.ReferralAndQuotaManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    @Test
    fun yesterdaysUseIsForgottenAndBonusIsWhatIsGrantedLessWhatIsUsed() {
        // Seeds the preferences that ReferralAndQuotaManager reads. trial_day is a past day, so
        // the 600 used seconds belong to another day. commit() writes before the manager is built.
        app.getSharedPreferences("simul_quota_ref", 0).edit()
            .putString("trial_day", "2000-01-01").putFloat("trial_seconds", 600f)
            .putFloat("granted_bonus_sec", 100f).putFloat("consumed_bonus_sec", 30f).commit()
        val quota = ReferralAndQuotaManager(app)
        // Yesterday's 600 s are dropped, so the full daily allowance of 600 s remains.
        assertEquals(600.0, quota.dailyRemaining(), 0.001)
        // The bonus is 100 granted minus 30 consumed, which gives 70.
        assertEquals(70.0, quota.bonusRemaining(), 0.001)
        // The total is 600 daily plus 70 bonus, which gives 670.
        assertEquals(670.0, quota.totalRemaining(), 0.001)
    }

    @Test
    fun dialectsBecomeMandarinBeforeTranslation() = runBlocking {
        val shanghainese = Languages.sourceById("wuu-CN")
        val chinese = Languages.targetById("zh-Hans")
        assertTrue(shanghainese.isDialect() && !Languages.sourceById("zh-CN").isDialect())
        // The lambda throws if it is called, so the pair must report ready without ever calling
        // it.
        assertTrue(OfflineTranslationEngine.ensurePairReady(shanghainese, chinese) { error("no pack is needed") })
        // With a Chinese target, the dialect sentence comes back as its Mandarin form; with
        // English, as "hello".
        assertEquals("你好", OfflineTranslationEngine.translate("侬好", shanghainese, chinese))
        assertEquals("hello", OfflineTranslationEngine.translate("侬好", shanghainese, Languages.targetById("en")))
    }

    @Test
    fun aHotwordsTranslationIsUsedOnlyWhenTheTargetIsNotChinese() {
        CustomHotwordsManager.init(app)
        // Adds a rule for the term 鹿港 with Lukang as its translation.
        CustomHotwordsManager.addRule(app, "鹿港", "Lukang", "")
        // The second argument says whether the target is Chinese. When the text is only the term
        // plus punctuation and the target isn't Chinese, the translation comes back in the first
        // slot and the text is unchanged.
        assertEquals("Lukang" to "鹿港。", CustomHotwordsManager.applyTranslationGlossary("鹿港。", false))
        assertEquals(null to "我去鹿港", CustomHotwordsManager.applyTranslationGlossary("我去鹿港", true))
        // Inside a longer sentence, the first slot stays null and the term is replaced in place,
        // padded with a space on each side.
        assertEquals(null to "我去 Lukang ", CustomHotwordsManager.applyTranslationGlossary("我去鹿港", false))
    }

    @Test
    fun theMicStaysMutedABriefMomentAfterSpeaking() {
        val gate = MuteGate()
        gate.setSpeaking(true)
        assertTrue(gate.isMuted())
        gate.setSpeaking(false)
        // The gate stays muted just after speaking ends.
        assertTrue(gate.isMuted())
        // A real 700 ms wait: the mute delay must end within that time.
        Thread.sleep(700)
        assertFalse(gate.isMuted())
    }
}
