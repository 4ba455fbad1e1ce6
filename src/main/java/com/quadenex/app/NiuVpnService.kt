/*
 * Runs the device VPN by starting the libbox core with a config built from one proxy node. Connect
 * and teardown steps run on a single-thread executor, so they run one after another. Callers send
 * CONNECT intents carrying the node as extras, or DISCONNECT intents. Progress goes out through
 * the static currentState and through broadcasts limited to this app's package. While connecting
 * or connected, the service stays in the foreground with a notification that offers a disconnect
 * action. libbox setup happens once per process, and every disconnect path releases the command
 * server and the tun descriptor.
 */
package com.quadenex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import java.util.concurrent.Executors

/**
 * State moves from idle to connecting to connected, or to error when startup throws; any
 * disconnect returns it to idle.
 */
class NiuVpnService : VpnService() {

    companion object {
        private const val TAG = "NiuVpnService"
        const val ACTION_CONNECT = "com.quadenex.app.CONNECT"
        const val ACTION_DISCONNECT = "com.quadenex.app.DISCONNECT"
        const val ACTION_STATE_CHANGED = "com.quadenex.app.VPN_STATE_CHANGED"
        const val EXTRA_STATE = "state"
        /**
         * Keys of the state broadcast sent by setState; only the connect failure path supplies an
         * error, together with STATE_ERROR.
         */
        const val EXTRA_NODE_NAME = "node_name"
        const val EXTRA_ERROR = "error"

        const val STATE_IDLE = "idle"
        const val STATE_CONNECTING = "connecting"
        const val STATE_CONNECTED = "connected"
        const val STATE_ERROR = "error"

        private const val NOTIFICATION_CHANNEL_ID = "niurb_vpn"
        private const val NOTIFICATION_ID = 1

        /**
         * Static so other components can read it without binding; only setState writes it, from
         * both the calling thread and the executor, hence volatile.
         */
        @Volatile var currentState: String = STATE_IDLE
            private set
        /**
         * Set when a connect starts and cleared by disconnectInternal, so a broadcast sent after a
         * disconnect or a failure carries no node name.
         */
        @Volatile var currentNodeName: String? = null
            private set

        /**
         * Native libbox setup is process-wide. Idempotency check guards against
         * re-setup if the service is destroyed and recreated within the same process.
         */
        private var libboxSetupDone = false
        /**
         * libboxSetupDone is only read and written inside this lock, so successive service
         * instances in one process cannot both run setup.
         */
        private val libboxSetupLock = Any()

        /**
         * Flattens the node into extras under plain keys that nodeFromIntent reads back; a missing
         * name or address, or a port of 0 or below, makes the CONNECT get rejected.
         */
        fun connectIntent(context: Context, node: ProxyNode): Intent =
            Intent(context, NiuVpnService::class.java).apply {
                action = ACTION_CONNECT
                putExtra("protocol", node.protocol)
                putExtra("name", node.name)
                putExtra("address", node.address)
                putExtra("port", node.port)
                putExtra("uuid", node.uuid)
                putExtra("password", node.password)
                putExtra("flow", node.flow)
                putExtra("security", node.security)
                putExtra("sni", node.sni)
                putExtra("fp", node.fp)
                putExtra("pbk", node.pbk)
                putExtra("sid", node.sid)
                putExtra("type", node.type)
                putExtra("insecure", node.insecure)
            }

        fun disconnectIntent(context: Context): Intent =
            Intent(context, NiuVpnService::class.java).apply { action = ACTION_DISCONNECT }
    }

    /**
     * Set once the server has started and cleared by disconnectInternal.
     */
    private var commandServer: CommandServer? = null
    /**
     * Volatile because disconnectInternal can close it on the executor thread or, from onDestroy,
     * on the main thread; every teardown closes it and sets it to null.
     */
    @Volatile
    var tunFd: ParcelFileDescriptor? = null
    /**
     * One thread keeps connect, disconnect and core stop requests in submission order, so a
     * disconnect queued during a connect runs after the connect finishes.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Built from this service the first time connect needs it.
     */
    private val bridge by lazy { PlatformBridge(this) }

    /**
     * START_NOT_STICKY: the service is not restarted automatically after the process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing but still returns START_NOT_STICKY.
        when (intent?.action) {
            ACTION_CONNECT -> {
                val node = intent.nodeFromIntent()
                // Bad extras stop the service without changing the published state.
                if (node == null) {
                    Log.e(TAG, "CONNECT without node extras")
                    stopSelf()
                    return START_NOT_STICKY
                }
                connect(node)
            }
            ACTION_DISCONNECT -> disconnect()
        }
        return START_NOT_STICKY
    }

    /**
     * Takes the same queued teardown path as a user disconnect.
     */
    override fun onRevoke() {
        Log.i(TAG, "VPN revoked by system")
        disconnect()
    }

    /**
     * Teardown runs directly here, not queued, because shutdownNow next drops any pending tasks,
     * such as a queued disconnect. A session still pending or up is reported as idle; an error
     * stays.
     */
    override fun onDestroy() {
        disconnectInternal()
        if (currentState == STATE_CONNECTING || currentState == STATE_CONNECTED) setState(STATE_IDLE)
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Called when the core asks the service to stop; hands the disconnect off to [executor].
     */
    fun requestStopFromCore() {
        // disconnect enqueues its own work, so this task only adds a second executor task that
        // performs the teardown.
        executor.execute { disconnect() }
    }

    private fun connect(node: ProxyNode) {
        // A second CONNECT while a session is pending or up is dropped; the idle and error states
        // allow a new attempt.
        if (currentState == STATE_CONNECTING || currentState == STATE_CONNECTED) {
            Log.i(TAG, "already connecting/connected, ignoring")
            return
        }
        currentNodeName = node.name
        setState(STATE_CONNECTING)
        // Foreground status and the ongoing notification with its disconnect action are set on the
        // calling thread before the core startup is queued.
        startForeground(NOTIFICATION_ID, buildNotification("正在连接 ${node.name}…", ongoing = true))

        executor.execute {
            try {
                // Setup must come before the CommandServer is created; after the first success in
                // this process it returns at once.
                ensureLibboxSetup()
                // The config is built fresh from the node on every connect, and a build failure
                // lands in the catch like any core error.
                val configJson = SingBoxConfig.build(node)
                // The bridge implements both CommandServerHandler and PlatformInterface.
                val server = CommandServer(bridge, bridge)
                server.start()
                // Stored before startOrReloadService, so if that call throws, the
                // disconnectInternal in the catch closes this server.
                commandServer = server
                server.startOrReloadService(configJson, OverrideOptions())

                // Connected is reported only after the core has accepted the config.
                setState(STATE_CONNECTED)
                updateNotification("已连接 · ${node.name}")
                Log.i(TAG, "connected to ${node.name}")
            } catch (e: Exception) {
                Log.e(TAG, "connect failed", e)
                disconnectInternal()
                // disconnectInternal runs first, so the error broadcast carries a null node name
                // and the text from friendlyConnectError, such as the permission message for a
                // core error containing "missing vpn permission".
                setState(STATE_ERROR, error = friendlyConnectError(e))
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /**
     * Queued rather than run inline, so it waits for any connect still in progress; it always ends
     * in the idle state.
     */
    private fun disconnect() {
        executor.execute {
            disconnectInternal()
            setState(STATE_IDLE)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Each close is guarded separately so one failure does not skip the rest: the running config
     * is stopped, then the server is closed, then the tun descriptor is released. Calling it again
     * when nothing is open only sets the fields to null.
     */
    private fun disconnectInternal() {
        try { commandServer?.closeService() } catch (e: Exception) { Log.w(TAG, "closeService failed", e) }
        try { commandServer?.close() } catch (e: Exception) { Log.w(TAG, "commandServer.close failed", e) }
        commandServer = null
        try { tunFd?.close() } catch (e: Exception) { Log.w(TAG, "tun close failed", e) }
        tunFd = null
        currentNodeName = null
    }

    /**
     * Lock plus flag make setup run once per process even when several service instances queue
     * connects.
     */
    private fun ensureLibboxSetup() {
        synchronized(libboxSetupLock) {
            if (libboxSetupDone) return
            // filesDir is the base path, filesDir/box is the working path and is created if
            // absent, and cacheDir is the temp path.
            val workDir = File(filesDir, "box").apply { mkdirs() }
            val options = SetupOptions().apply {
                basePath = filesDir.path
                workingPath = workDir.path
                tempPath = cacheDir.path
                fixAndroidStack = true
                logMaxLines = 1000
                debug = false
                crashReportSource = "NiuVpnService"
                appVersion = BuildConfig.VERSION_CODE.toString()
                appMarketingVersion = BuildConfig.VERSION_NAME
                oomKillerEnabled = false
                powerReportEnabled = false
            }
            // If setup throws, the flag stays false and the next connect tries setup again.
            Libbox.setup(options)
            libboxSetupDone = true
            Log.i(TAG, "libbox setup done, core version ${Libbox.version()}")
        }
    }

    /**
     * The static state is updated before broadcasting, so a receiver that reads currentState sees
     * the new value; setPackage keeps the broadcast inside this app.
     */
    private fun setState(state: String, error: String? = null) {
        currentState = state
        val broadcast = Intent(ACTION_STATE_CHANGED).apply {
            setPackage(packageName)
            putExtra(EXTRA_STATE, state)
            putExtra(EXTRA_NODE_NAME, currentNodeName)
            if (error != null) putExtra(EXTRA_ERROR, error)
        }
        sendBroadcast(broadcast)
    }

    private fun buildNotification(text: String, ongoing: Boolean): Notification {
        // Ensures the channel exists before building, so updateNotification also works on its own.
        createChannel()
        // Request codes 0 and 1 keep the two PendingIntents distinct, and newer Android requires a
        // mutability flag such as FLAG_IMMUTABLE.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Tapping the action sends DISCONNECT back to onStartCommand.
        val disconnectIntent = PendingIntent.getService(
            this, 1,
            Intent(this, NiuVpnService::class.java).apply { action = ACTION_DISCONNECT },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("牛肉包VPN")
            .setContentText(text)
            .setContentIntent(openIntent)
            .setOngoing(ongoing)
        // Only ongoing notifications get the disconnect action; both callers here pass ongoing =
        // true.
        if (ongoing) {
            builder.addAction(Notification.Action.Builder(null, "断开", disconnectIntent).build())
        }
        return builder.build()
    }

    /**
     * Reuses NOTIFICATION_ID, so the foreground notification is replaced in place rather than a
     * second one being added.
     */
    private fun updateNotification(text: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification(text, ongoing = true))
    }

    private fun createChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Created only once, with low importance, so status updates make no sound.
        if (nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "VPN 状态",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "显示牛肉包VPN 的连接状态" }
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * Checks the core's message in order; for example, a message containing "Config" in any case
     * takes the configuration branch, and a null or empty message yields the generic prefix with
     * nothing after it.
     */
    private fun friendlyConnectError(e: Exception): String {
        val msg = e.message.orEmpty()
        return when {
            msg.contains("missing vpn permission") -> "未授予 VPN 权限，请重试并允许"
            msg.contains("not prepared or is revoked") -> "VPN 权限被撤销，请重新连接"
            msg.lowercase().contains("config") -> "配置错误：$msg"
            else -> "连接失败：$msg"
        }
    }

    /**
     * Inverse of connectIntent: name, address and a positive port are required. Other strings
     * default to empty, except protocol (vless) and type (tcp), and insecure defaults to false.
     */
    private fun Intent.nodeFromIntent(): ProxyNode? {
        val name = getStringExtra("name") ?: return null
        val address = getStringExtra("address") ?: return null
        val port = getIntExtra("port", 0)
        if (port <= 0) return null
        return ProxyNode(
            protocol = getStringExtra("protocol") ?: "vless",
            name = name,
            address = address,
            port = port,
            uuid = getStringExtra("uuid") ?: "",
            password = getStringExtra("password") ?: "",
            flow = getStringExtra("flow") ?: "",
            security = getStringExtra("security") ?: "",
            sni = getStringExtra("sni") ?: "",
            fp = getStringExtra("fp") ?: "",
            pbk = getStringExtra("pbk") ?: "",
            sid = getStringExtra("sid") ?: "",
            type = getStringExtra("type") ?: "tcp",
            insecure = getBooleanExtra("insecure", false),
        )
    }
}
