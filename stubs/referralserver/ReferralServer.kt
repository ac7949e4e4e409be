// Stand-in for the referral server that ReferralAndQuotaManager posts to (not reachable here):
// a small HTTP server on 127.0.0.1 with the rules the client implies. Each device token gets its
// own invite code; redeeming a friend's code credits BONUS_SECONDS to both devices, unless the
// code is unknown, the device's own, the device already redeemed one, the code's owner was
// invited along this device's chain, or the owner is at MAX_INVITES. State lives in memory.
package referralserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class ReferralServer(port: Int = 0) {
    private class Device(val code: String) {
        var invitedBy: Device? = null
        var invitedCount = 0
        var bonusSeconds = 0.0
    }

    private val devices = HashMap<String, Device>()
    private val byCode = HashMap<String, Device>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    /** Starts serving; returns the base address to give the client. */
    fun start(): String {
        server.start()
        return "http://127.0.0.1:${server.address.port}/simul/api/referral"
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val body = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        val token = body?.optString("device_token").orEmpty()
        val path = exchange.requestURI.path
        val (status, reply) = when {
            exchange.requestMethod != "POST" || token.isEmpty() -> 400 to error("BAD_REQUEST")
            path.endsWith("/status") -> 200 to status(device(token))
            path.endsWith("/redeem") -> redeem(device(token), body!!.optString("code").trim().uppercase())
            else -> 404 to error("NOT_FOUND")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun redeem(me: Device, code: String): Pair<Int, JSONObject> {
        val owner = byCode[code] ?: return 404 to error("INVALID_CODE")
        if (owner === me) return 409 to error("SELF_REFERRAL")
        if (me.invitedBy != null) return 409 to error("ALREADY_REDEEMED")
        if (generateSequence(owner) { it.invitedBy }.any { it === me }) return 409 to error("CIRCULAR_REFERRAL")
        if (owner.invitedCount >= MAX_INVITES) return 409 to error("INVITER_LIMIT_REACHED")
        me.invitedBy = owner
        owner.invitedCount++
        owner.bonusSeconds += BONUS_SECONDS
        me.bonusSeconds += BONUS_SECONDS
        return 200 to status(me)
    }

    private fun device(token: String) = devices.getOrPut(token) {
        val code = generateSequence { (1..6).map { CODE_CHARS.random() }.joinToString("") }.first { it !in byCode }
        Device(code).also { byCode[code] = it }
    }

    private fun status(d: Device) = JSONObject()
        .put("ok", true)
        .put("display_code", d.code)
        .put("share_url", "https://referral.example/simul/?code=${d.code}")
        .put("invited_count", d.invitedCount)
        .put("max_invites", MAX_INVITES)
        .put("has_redeemed_invite", d.invitedBy != null)
        .put("total_bonus_seconds", d.bonusSeconds)

    private fun error(code: String) = JSONObject().put("ok", false).put("error", code)

    companion object {
        const val MAX_INVITES = 10
        const val BONUS_SECONDS = 600.0
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
