/*
 * Drives the invite sheet end to end against a local ReferralServer. Each test starts a new server
 * and passes its URL to the app through the simul.referral.url system property. otherDevice plays
 * other phones that post JSON to the same server. The rules run in order: the Application reset
 * first, then the server, then the activity. So the property is set before MainActivity launches.
 * Results are read from the view model's ui state, alongside the sheet's text.
 */
package com.ralrerio.simul

import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.ralrerio.simul.ui.TalkMode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import referralserver.ReferralServer
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InviteTest {
    private lateinit var server: ReferralServer
    private lateinit var baseUrl: String

    @get:Rule(order = 0)
    val fresh = FreshApplicationRule()

    /**
     * Started before the compose rule (order 1 against 2), so the URL property exists when the
     * activity starts.
     */
    @get:Rule(order = 1)
    val referralServer = object : ExternalResource() {
        override fun before() {
            server = ReferralServer()
            baseUrl = server.start()
            System.setProperty("simul.referral.url", baseUrl)
        }

        // Stops the server after each test. withTheServerDownTheNetworkMessageShows has already
        // stopped it once by then.
        override fun after() = server.stop()
    }

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use fetches the view model from the current activity's ViewModelProvider.
     */
    private val vm get() = viewModelOf(compose.activity)

    /** Another phone with the app, talking to the same server. */
    private fun otherDevice(token: String, path: String = "status", code: String? = null): JSONObject {
        val conn = URL("$baseUrl/$path").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        // putOpt leaves out "code" when it is null, so a status call sends only the device token.
        conn.outputStream.use { it.write(JSONObject().put("device_token", token).putOpt("code", code).toString().toByteArray()) }
        // Refusals are read from errorStream, so their JSON body still parses.
        val stream = if (conn.responseCode == 200) conn.inputStream else conn.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    private fun openSheet(): String {
        compose.onNodeWithText("Free time").performClick()
        // The display code only appears once the server has answered, so the wait also shows that
        // the sheet reached the server.
        compose.waitFor { vm.ui.value.usage.displayCode.isNotEmpty() }
        return vm.ui.value.usage.displayCode
    }

    private fun claim(code: String): String {
        // Replacement rather than input, so a code from an earlier claim in the same test isn't
        // appended to.
        compose.onNodeWithTag("friend_code").performTextReplacement(code)
        compose.onNodeWithText("Claim").performClick()
        // Waits until the submission has finished and a message is set, then returns that message.
        compose.waitFor { !vm.ui.value.isSubmittingRef && vm.ui.value.inviteMessage.isNotEmpty() }
        return vm.ui.value.inviteMessage
    }

    @Test
    fun claimingAFriendsCodeGivesBothBonusTime() {
        val friendCode = otherDevice("friend").getString("display_code")
        // The own-code field exists only while the sheet is open.
        compose.onNodeWithTag("my_code").assertDoesNotExist()
        openSheet()
        compose.onNodeWithTag("my_code").assertExists()
        assertEquals("Claimed! Bonus minutes added for you both.", claim(friendCode))
        // The claimer sees 10 min of bonus, and the friend gets 600 s, which is the same 10
        // minutes.
        compose.onNodeWithText("Bonus left: 10 min").assertExists()
        val friend = otherDevice("friend")
        assertEquals(600.0, friend.getDouble("total_bonus_seconds"), 0.0)
        assertEquals(1, friend.getInt("invited_count"))
    }

    @Test
    fun eachRefusalShowsItsMessage() {
        val mine = openSheet()
        // With an empty field the refusal comes at once, so waiting for idle is enough here.
        compose.onNodeWithText("Claim").performClick()
        compose.waitForIdle()
        assertEquals("Enter a code first.", vm.ui.value.inviteMessage)
        // The own code is still refused when lowercased, so codes are matched without regard to
        // case.
        assertEquals("That is your own code.", claim(mine.lowercase()))
        assertEquals("That code doesn't exist.", claim("NOPE42"))

        val invitedByMe = otherDevice("c").getString("display_code")
        // Device c redeems my code first, so its own code is then refused to me with the
        // already-claimed message.
        otherDevice("c", "redeem", mine)
        assertEquals("You have already claimed an invite.", claim(invitedByMe))

        val popular = otherDevice("d").getString("display_code")
        // Ten other devices redeem this code, which fills its limit, so the next claim is refused.
        repeat(10) { otherDevice("fan$it", "redeem", popular) }
        assertEquals("That friend has reached their invite limit.", claim(popular))

        assertEquals("Claimed! Bonus minutes added for you both.", claim(otherDevice("e").getString("display_code")))
        // After one successful claim, any further code is refused, and the message is marked as an
        // error.
        assertEquals("You have already claimed an invite.", claim(otherDevice("f").getString("display_code")))
        assertTrue(vm.ui.value.isMessageError)
    }

    @Test
    fun withTheServerDownTheNetworkMessageShows() {
        openSheet()
        // The server is stopped after the sheet has loaded, so only the claim meets the network
        // failure.
        server.stop()
        assertEquals("Can't reach the server. Check your connection.", claim("ABCDEF"))
    }

    @Test
    fun aSessionThatUsesUpTheDayStopsAndOpensTheSheet() {
        // Today in the same yyyy-MM-dd form as trial_day, so the seeded use counts as today's.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // 598.5 s are used of the 600 s daily allowance, which leaves 1.5 s of talking time.
        app.getSharedPreferences("simul_quota_ref", 0).edit().putString("trial_day", today).putFloat("trial_seconds", 598.5f).commit()
        compose.startTalking(TalkMode.LISTEN)
        // Each pass sleeps 300 ms of real time and advances the main looper by 1.5 s. Both kinds
        // of time move forward, and the loop ends once the quota stops the session.
        while (vm.ui.value.running) {
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        }
        assertTrue(vm.ui.value.inviteSheetVisible)
        assertEquals("Today's free time is used up. Invite a friend for bonus time.", vm.ui.value.statusText)

        compose.onNodeWithText("Done").performClick()
        // After the sheet is dismissed, pressing the mic again doesn't start a session; it reopens
        // the sheet.
        compose.onNodeWithTag("mic_${TalkMode.LISTEN.name}").performClick()
        compose.waitForIdle()
        assertFalse(vm.ui.value.running)
        assertTrue(vm.ui.value.inviteSheetVisible)
    }
}
