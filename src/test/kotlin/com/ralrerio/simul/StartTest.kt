/*
 * Launches MainActivity through ActivityScenario with a "demo" extra, and an optional "layout"
 * extra, so each test can choose its own starting intent. The empty compose rule attaches to
 * whatever activity is running, and the scenario is closed after each test. It also checks that
 * the ids in the R class equal the ids the resources resolve for the same names.
 */
package com.ralrerio.simul

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val fresh = FreshApplicationRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        // The scenario is null when a test never launched one.
        scenario?.close()
    }

    private fun launch(demo: String, layout: String? = null): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra("demo", demo)
        if (layout != null) intent.putExtra("layout", layout)
        lateinit var activity: MainActivity
        // onActivity hands back the running instance so the test can reach its view model.
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        compose.waitForIdle()
        return activity
    }

    @Test
    fun talkDemoShowsTabsQuotaAndSampleLinesInTheGivenLayout() {
        val vm = viewModelOf(launch("talk", "side"))
        // The four tabs, the quota label, the language and both speaker sides must all be on
        // screen.
        listOf("Talk", "Lecture", "Text", "Photo", "Free today: 10 min", "Japanese", "Them", "Me").forEach {
            compose.onNodeWithText(it).assertIsDisplayed()
        }
        compose.onNodeWithText("今天推荐天妇罗拼盘。").assertIsDisplayed()
        assertEquals("side", vm.ui.value.talkLayout)
        // The layout chosen by the extra is also stored under talkLayout in simul_prefs.
        assertEquals("side", app.getSharedPreferences("simul_prefs", 0).getString("talkLayout", null))
    }

    @Test
    fun lectureDemoShowsItsLinesAndHidesTheSourceOrClearsThem() {
        val vm = viewModelOf(launch("lecture"))
        val source = "Everything runs directly on your phone, so your conversations stay completely private."
        compose.onNodeWithText("所有识别和翻译都在手机本机完成，你的对话完全私密，不会上传。").assertIsDisplayed()
        compose.onNodeWithText(source).assertIsDisplayed()
        compose.onNodeWithText("Show source").performClick()
        compose.onNodeWithText(source).assertDoesNotExist()
        // Hiding the source is stored as false under showSource; the default of true makes a
        // missing key fail the check.
        assertFalse(app.getSharedPreferences("simul_prefs", 0).getBoolean("showSource", true))
        compose.onNodeWithTag("more").performClick()
        compose.onNodeWithText("Clear history").performClick()
        compose.waitForIdle()
        // "Clear history" in the more menu empties the lines.
        assertTrue(vm.ui.value.lines.isEmpty())
    }

    @Test
    fun textDemoFillsTheTextScreen() {
        launch("text")
        compose.onNodeWithText("入住从下午 3 点开始。退房时请把钥匙交还前台。早餐在 2 楼供应，时间是上午 7 点到 10 点。").assertIsDisplayed()
    }

    @Test
    fun everyIdOfTheHandWrittenRIsTheResourcesId() {
        for (type in listOf(R.string::class.java, R.mipmap::class.java, R.drawable::class.java, R.xml::class.java)) {
            // Only int fields are compared, one per resource name.
            for (field in type.declaredFields.filter { it.type == Int::class.javaPrimitiveType }) {
                val name = "${type.simpleName}/${field.name}"
                // The message names the type and field, so a mismatch points to the entry that
                // differs.
                assertEquals(name, field.getInt(null), app.resources.getIdentifier(field.name, type.simpleName, app.packageName))
            }
        }
        // The string takes two arguments, the source language and the target language, in that
        // order.
        assertEquals("Downloading the English → Chinese pack…", app.getString(R.string.status_downloading_pack, "English", "Chinese"))
    }
}
