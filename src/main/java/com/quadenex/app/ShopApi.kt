/*
 * Blocking HTTP client for the shop backend. login and getMe send their request through postJson
 * or getJson, both of which pass the connection to readJson, and parseUserInfo turns the JSON
 * reply into a UserInfo. Server error strings go through friendlyError and are thrown as
 * ApiException. fetchSubscription takes the subUrl from a UserInfo and returns the raw response
 * body without any JSON handling. Each call opens its own connection and closes it in a finally
 * block, so calls share no state.
 */
package com.quadenex.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * 后台 HTTP 客户端。
 *
 * 端点：
 *   POST /api/app/login   { email, password } -> UserInfo
 *   GET  /api/app/me      Authorization: Bearer <token> -> UserInfo
 *   GET  <sub_url>        直接返回订阅文本
 */
object ShopApi {

    /** The system property shop.baseUrl points the app at another backend, such as a local stand-in. */
    val BASE_URL: String get() = System.getProperty("shop.baseUrl") ?: "https://shop.example"
    /**
     * This value is applied separately to connecting and to reading, so one request can take about
     * 30 seconds before it fails.
     */
    private const val TIMEOUT_MS = 15000

    data class UserInfo(
        val token: String,
        val email: String,
        val planName: String?,
        val trafficTotalGb: Double?,
        val trafficUsedGb: Double,
        val expiry: Long?,
        val expired: Boolean,
        val balance: Double,
        val subUrl: String,
    )

    /**
     * This extends IOException, so a single IOException catch handles both server rejections and
     * network failures.
     */
    class ApiException(message: String) : IOException(message)

    @Throws(IOException::class, JSONException::class)
    fun login(email: String, password: String): UserInfo {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .toString()
        val resp = postJson("$BASE_URL/api/app/login", body)
        return parseUserInfo(resp)
    }

    @Throws(IOException::class, JSONException::class)
    fun getMe(token: String): UserInfo {
        val resp = getJson("$BASE_URL/api/app/me", token)
        return parseUserInfo(resp)
    }

    @Throws(IOException::class)
    fun fetchSubscription(subUrl: String): String {
        val conn = (URL(subUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("User-Agent", "NiuBaoVPN-Android/1.0.2")
        }
        try {
            val code = conn.responseCode
            // Only exactly 200 is accepted here, whereas readJson accepts any code in 200..299.
            if (code != 200) {
                throw ApiException("订阅获取失败（HTTP $code）")
            }
            return conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    @Throws(ApiException::class, JSONException::class)
    fun parseUserInfo(json: JSONObject): UserInfo {
        // A missing or false "ok" counts as failure. This includes the fallback object readJson
        // builds when a 2xx body isn't valid JSON, which produces the message "HTTP 200".
        if (!json.optBoolean("ok", false)) {
            throw ApiException(friendlyError(json.optString("error", "")))
        }
        // The token is read with getString, so a successful reply with no token throws
        // JSONException rather than ApiException.
        return UserInfo(
            token = json.getString("token"),
            email = json.optString("email", ""),
            planName = if (json.isNull("plan_name")) null else json.optString("plan_name"),
            trafficTotalGb = if (json.isNull("traffic_total_gb")) null else json.optDouble("traffic_total_gb"),
            trafficUsedGb = json.optDouble("traffic_used_gb", 0.0),
            expiry = if (json.isNull("expiry")) null else json.optLong("expiry"),
            expired = json.optBoolean("expired", false),
            balance = json.optDouble("balance", 0.0),
            subUrl = json.optString("sub_url", ""),
        )
    }

    private fun postJson(url: String, body: String): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            // doOutput must be set before outputStream is requested, or the body can't be written.
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "NiuBaoVPN-Android/1.0.2")
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            return readJson(conn)
        } finally {
            conn.disconnect()
        }
    }

    private fun getJson(url: String, token: String): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("User-Agent", "NiuBaoVPN-Android/1.0.2")
        }
        try {
            return readJson(conn)
        } finally {
            conn.disconnect()
        }
    }

    private fun readJson(conn: HttpURLConnection): JSONObject {
        val code = conn.responseCode
        // errorStream can be null when an error response has no body, and the null-safe chain then
        // yields empty text.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.readText().orEmpty()
        // Empty or non-JSON text falls back to a synthetic failure object. For example, a 502 with
        // an HTML body throws "HTTP 502".
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "HTTP $code")
        }
        if (code !in 200..299) {
            throw ApiException(friendlyError(json.optString("error", "HTTP $code")))
        }
        return json
    }

    fun friendlyError(error: String): String {
        // The checks are ordered substring matches, so the first match wins. A blank error gets
        // the generic network message, and any unrecognized text is returned unchanged.
        return when {
            error.contains("invalid email or password") -> "邮箱或密码错误"
            error.contains("too many failed logins") -> "登录失败次数过多，请 15 分钟后再试"
            error.contains("invalid token") -> "登录已失效，请重新登录"
            error.contains("missing email or password") -> "请输入邮箱和密码"
            error.isBlank() -> "网络请求失败"
            else -> error
        }
    }
}
