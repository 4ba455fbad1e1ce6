/*
 * Stand-in for the libbox VPN core, which no registry serves. It has only what NiuVpnService and
 * PlatformBridge call: setup, a command server that checks the config it is given, asks the
 * platform for the tun device, and the two interfaces the app implements. It routes no traffic.
 */
package io.nekohasekai.libbox

import org.json.JSONException
import org.json.JSONObject

/** What the core asks of the app. */
interface PlatformInterface {
    /** Opens the tun device and returns its file descriptor. */
    fun openTun(): Int
}

/** Requests from the core to the app that hosts it. */
interface CommandServerHandler {
    /** The core wants the service stopped. */
    fun serviceStop()
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var fixAndroidStack = false
    var logMaxLines = 0
    var debug = false
    var crashReportSource = ""
    var appVersion = ""
    var appMarketingVersion = ""
    var oomKillerEnabled = false
    var powerReportEnabled = false
}

class OverrideOptions

object Libbox {
    private var options: SetupOptions? = null

    fun setup(options: SetupOptions) {
        require(java.io.File(options.workingPath).isDirectory) { "working path missing: ${options.workingPath}" }
        this.options = options
    }

    fun version(): String = "stand-in (${options?.appMarketingVersion})"
}

class CommandServer(val handler: CommandServerHandler, private val platform: PlatformInterface) {
    private var started = false

    fun start() {
        started = true
    }

    /** Checks the config, then opens the tun through the platform. */
    fun startOrReloadService(config: String, options: OverrideOptions) {
        check(started) { "command server not started" }
        val inbounds = try {
            JSONObject(config).getJSONArray("inbounds")
        } catch (e: JSONException) {
            throw IllegalArgumentException("invalid config: ${e.message}")
        }
        val hasTun = (0 until inbounds.length()).any { inbounds.getJSONObject(it).optString("type") == "tun" }
        require(hasTun) { "config has no tun inbound" }
        platform.openTun()
    }

    /** Stops the running service; the app closes the tun descriptor itself. */
    fun closeService() {}

    fun close() {
        closeService()
        started = false
    }
}
