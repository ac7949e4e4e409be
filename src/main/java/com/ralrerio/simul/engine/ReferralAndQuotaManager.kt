/*
 * Tracks usage time against a free allowance of 600 seconds per day plus a bonus allowance granted
 * by a server, and keeps the referral state that server reports. All counters are stored in
 * SharedPreferences, but the start time of the current run is held only in memory. begin starts a
 * run. checkpoint charges the elapsed time to today's allowance first, puts any overflow on the
 * consumed bonus, and then restarts the run from now. end checkpoints and stops the run. The
 * remaining-time queries and snapshot only read, combining the stored counters with the run still
 * in progress. syncStatus and redeemCode post the device token and store successful replies
 * through applyServerJson.
 */
package com.ralrerio.simul.engine

import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * 推荐码与额度管理：
 * 每日 10 分钟免费；邀请码奖励加到 grantedBonus，使用时优先消耗每日额度再扣奖励。
 */
class ReferralAndQuotaManager(context: Context) {

    companion object {
        /**
         * The daily allowance starts again whenever the stored trial_day differs from today's key.
         */
        const val DAILY_FREE_SECONDS = 600.0
        // The JVM system property simul.referral.url points the client at another server.
        private val BASE_URL: String
            get() = System.getProperty("simul.referral.url") ?: "https://referral.example/simul/api/referral"
    }

    private val appCtx = context.applicationContext
    private val prefs = appCtx.getSharedPreferences("simul_quota_ref", Context.MODE_PRIVATE)

    /**
     * Null means no run is active; time not yet checkpointed exists only here and is not written
     * to storage.
     */
    private var startedAtMs: Long? = null

    /**
     * The key uses the device's default time zone, so the day changes at local midnight; Locale.US
     * keeps the digits ASCII.
     */
    private fun todayKey(nowMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(nowMs))

    /** 优先 ANDROID_ID → 兜底随机 UUID → SHA256 前缀 */
    fun deviceToken(): String {
        val stored = prefs.getString("device_token", null)
        // A generated token is "and_" plus 48 hex characters, 52 in all, so any stored value of
        // that form passes the 24-character check and is reused.
        if (!stored.isNullOrBlank() && stored.length >= 24) return stored

        val extra =
            runCatching {
                Settings.Secure.getString(appCtx.contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull()
        // An ANDROID_ID that is missing, fails to load or is shorter than 8 characters falls back
        // to a random UUID, so that token cannot be rebuilt once the stored one is lost.
        val seed =
            if (!extra.isNullOrBlank() && extra.length >= 8) {
                "simul-android-v1:$extra"
            } else {
                "simul-android-rand:${UUID.randomUUID()}"
            }
        val bytes = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes, which is 64 hex characters; only the first 48 are kept.
        val token = "and_" + bytes.joinToString("") { "%02x".format(it) }.take(48)
        prefs.edit().putString("device_token", token).apply()
        return token
    }

    private fun savedTodaySeconds(nowMs: Long): Double {
        val day = prefs.getString("trial_day", "") ?: ""
        // When the stored day is not today this returns 0 without clearing the stored value; the
        // next checkpoint overwrites it.
        if (day == todayKey(nowMs)) {
            return prefs.getFloat("trial_seconds", 0f).toDouble()
        }
        return 0.0
    }

    private fun getGrantedBonusSeconds(): Double =
        prefs.getFloat("granted_bonus_sec", 0f).toDouble().coerceAtLeast(0.0)

    private fun setGrantedBonusSeconds(value: Double) {
        // Only raises the stored value: with 300 stored, a write of 200 leaves 300 in place.
        val normalized = max(getGrantedBonusSeconds(), value.coerceAtLeast(0.0))
        prefs.edit().putFloat("granted_bonus_sec", normalized.toFloat()).apply()
    }

    private fun getConsumedBonusSeconds(): Double =
        prefs.getFloat("consumed_bonus_sec", 0f).toDouble().coerceAtLeast(0.0)

    private fun setConsumedBonusSeconds(value: Double) {
        // Like the granted total, the consumed total never goes down.
        val normalized = max(getConsumedBonusSeconds(), value.coerceAtLeast(0.0))
        prefs.edit().putFloat("consumed_bonus_sec", normalized.toFloat()).apply()
    }

    private fun runningSeconds(nowMs: Long): Double {
        val startedAt = startedAtMs ?: return 0.0
        // Clamped so that a clock set back before startedAtMs does not give negative time.
        return max(0.0, (nowMs - startedAt) / 1000.0)
    }

    fun dailyRemaining(nowMs: Long = System.currentTimeMillis()): Double {
        val saved = savedTodaySeconds(nowMs)
        val remainingBeforeRun = max(0.0, DAILY_FREE_SECONDS - saved)
        // Example: with 500 seconds saved and a 150-second run, 100 seconds remained before the
        // run, and 100 − 150 clamps to 0.
        return max(0.0, remainingBeforeRun - runningSeconds(nowMs))
    }

    fun bonusRemaining(nowMs: Long = System.currentTimeMillis()): Double {
        val saved = savedTodaySeconds(nowMs)
        val remainingBeforeRun = max(0.0, DAILY_FREE_SECONDS - saved)
        // Only the part of the run beyond today's remaining allowance is charged to the bonus.
        // Example: with 500 saved and a 150-second run, 50 seconds are charged; with 300 granted
        // and 100 consumed, 200 − 50 = 150 is left.
        val runningPart = max(0.0, runningSeconds(nowMs) - remainingBeforeRun)
        val bonusLeft = max(0.0, getGrantedBonusSeconds() - getConsumedBonusSeconds())
        return max(0.0, bonusLeft - runningPart)
    }

    fun totalRemaining(nowMs: Long = System.currentTimeMillis()): Double =
        dailyRemaining(nowMs) + bonusRemaining(nowMs)

    fun begin() {
        // Calling this again during a run keeps the original start time.
        if (startedAtMs == null) {
            startedAtMs = System.currentTimeMillis()
        }
    }

    fun checkpoint() {
        val startedAt = startedAtMs ?: return
        val now = System.currentTimeMillis()
        // If a run crosses midnight, all of its elapsed time is charged to the new day, because
        // saved then reads 0.
        val elapsed = max(0.0, (now - startedAt) / 1000.0)
        val saved = savedTodaySeconds(now)
        val dailyRemaining = max(0.0, DAILY_FREE_SECONDS - saved)
        val consumedDaily = min(elapsed, dailyRemaining)
        // Example: 150 seconds elapsed with 500 saved gives 100 to the daily counter, making
        // trial_seconds 600, and 50 to the bonus.
        val consumedBonus = max(0.0, elapsed - dailyRemaining)

        prefs.edit()
            .putString("trial_day", todayKey(now))
            .putFloat("trial_seconds", (saved + consumedDaily).toFloat())
            .apply()

        if (consumedBonus > 0) {
            setConsumedBonusSeconds(getConsumedBonusSeconds() + consumedBonus)
        }
        // Restarting from now stops the next checkpoint from counting the same seconds twice.
        startedAtMs = now
    }

    fun end() {
        checkpoint()
        // Clearing the start time after the checkpoint makes any later checkpoint return without
        // doing anything.
        startedAtMs = null
    }

    fun snapshot(): ReferralSnapshot {
        val now = System.currentTimeMillis()
        // Before any successful sync, the defaults apply: an empty code, no invites, a maximum of
        // 10 and not redeemed.
        return ReferralSnapshot(
            displayCode = prefs.getString("ref_display_code", "") ?: "",
            shareUrl =
                prefs.getString("ref_share_url", "https://referral.example/simul/")
                    ?: "https://referral.example/simul/",
            invitedCount = prefs.getInt("ref_invited_count", 0),
            maxInvites = prefs.getInt("ref_max_invites", 10),
            hasRedeemedInvite = prefs.getBoolean("ref_has_redeemed", false),
            dailyRemainingSeconds = dailyRemaining(now),
            bonusRemainingSeconds = bonusRemaining(now),
        )
    }

    /** 向服务端同步推荐状态；失败时仍返回本地快照 */
    suspend fun syncStatus(): ReferralSnapshot =
        withContext(Dispatchers.IO) {
            try {
                val body =
                    JSONObject().apply {
                        put("device_token", deviceToken())
                        put("platform", "android")
                    }
                val (code, json) = postJson("$BASE_URL/status", body)
                // A non-200 status or a reply without ok leaves storage as it was; every error is
                // swallowed, so a local snapshot is always returned.
                if (code == 200 && json.optBoolean("ok", false)) {
                    applyServerJson(json)
                }
            } catch (_: Throwable) {
            }
            snapshot()
        }

    /** 兑换邀请码；成功后更新本地状态 */
    suspend fun redeemCode(rawCode: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) {
            val code = rawCode.trim()
            // A blank code returns EMPTY without any network request.
            if (code.isEmpty()) return@withContext false to "EMPTY"

            return@withContext try {
                val body =
                    JSONObject().apply {
                        put("device_token", deviceToken())
                        put("platform", "android")
                        put("code", code)
                    }
                val (http, json) = postJson("$BASE_URL/redeem", body)
                if (http == 200 && json.optBoolean("ok", false)) {
                    applyServerJson(json)
                    true to "OK"
                } else {
                    // postJson turns an unparsable body into an empty object, so a failed reply
                    // without an error field reports INVALID_CODE.
                    val err = json.optString("error", "INVALID_CODE")
                    false to err
                }
            } catch (_: Exception) {
                // Only Exception is caught here, whereas syncStatus catches every Throwable.
                false to "NETWORK_ERROR"
            }
        }

    private fun applyServerJson(json: JSONObject) {
        val ed = prefs.edit()
        // The display code and share URL are replaced only by non-empty values, but the counts and
        // the redeemed flag are always replaced, defaulting to 0, 10 and false when missing.
        json.optString("display_code", "").takeIf { it.isNotEmpty() }?.let {
            ed.putString("ref_display_code", it)
        }
        json.optString("share_url", "").takeIf { it.isNotEmpty() }?.let {
            ed.putString("ref_share_url", it)
        }
        ed.putInt("ref_invited_count", json.optInt("invited_count", 0))
        ed.putInt("ref_max_invites", json.optInt("max_invites", 10))
        ed.putBoolean("ref_has_redeemed", json.optBoolean("has_redeemed_invite", false))
        ed.apply()
        val bonus = json.optDouble("total_bonus_seconds", 0.0)
        // NaN or negative totals are ignored, and setGrantedBonusSeconds then ignores any total
        // lower than the stored one.
        if (!bonus.isNaN() && bonus >= 0) {
            setGrantedBonusSeconds(bonus)
        }
    }

    private fun postJson(urlStr: String, body: JSONObject): Pair<Int, JSONObject> {
        val url = URL(urlStr)
        val conn =
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        // The writer is closed after writing, which ends the request body before the response code
        // is read.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        val code = conn.responseCode
        val stream =
            if (code in 200..299) {
                conn.inputStream
            } else {
                conn.errorStream
            }
        val text =
            stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
        conn.disconnect()
        return code to runCatching { JSONObject(text) }.getOrElse { JSONObject() }
    }
}
