/*
 * Logs a user into the shop API, loads and parses their subscription into proxy nodes, and lets
 * them pick a node and start or stop the VPN service. Network calls run on a background thread
 * pool, and each result is posted back with runOnUiThread before views or the userInfo, nodes and
 * selectedNode fields change. Login and refresh share one pipeline: fetch, parse the subscription,
 * cache the text in SessionManager, then restoreSelection, renderUserInfo and renderNodeList, in
 * that order. Connection state lives in NiuVpnService; this activity reads its currentState string
 * and receives state broadcasts, and both lead to updateConnectionUi.
 */
package com.quadenex.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 单 Activity 主界面，用 View.GONE/VISIBLE 切换 login/main 两个容器。
 * 有 token 时直接进主界面；没有则进登录界面。
 *
 * VPN 连接走 startService，由 NiuVpnService 处理；
 * Activity 只通过广播 com.quadenex.app.VPN_STATE_CHANGED 接收状态。
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code checked in onActivityResult so that only the VPN consent dialog's result
         * starts a connection.
         */
        private const val REQ_VPN = 1001
    }

    // --- views ---
    private lateinit var loginContainer: View
    private lateinit var mainContainer: View
    private lateinit var mascotView: ImageView
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var loginError: TextView
    private lateinit var loginProgress: ProgressBar
    private lateinit var planNameText: TextView
    private lateinit var trafficText: TextView
    private lateinit var trafficProgress: ProgressBar
    private lateinit var expiryText: TextView
    private lateinit var expiredBanner: View
    private lateinit var renewButton: Button
    private lateinit var connectButton: Button
    private lateinit var statusText: TextView
    private lateinit var nodeListContainer: LinearLayout
    private lateinit var refreshButton: Button
    private lateinit var latencyButton: Button
    private lateinit var logoutButton: Button
    private lateinit var reportButton: Button
    private lateinit var altAppButton: Button
    private lateinit var reportButtonLogin: Button
    private lateinit var altAppButtonLogin: Button

    /**
     * Created in onCreate before the token check. It holds the token, email, cached subscription
     * text and selected node name across launches.
     */
    private lateinit var session: SessionManager
    /**
     * A cached pool, so login, refresh and latency tests can each run on their own thread at the
     * same time. It is shut down in onDestroy.
     */
    private val background: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Set by login or getMe and reset to null on logout. While it is null, renderUserInfo does
     * nothing and the expiry check in onConnectClicked is skipped.
     */
    private var userInfo: ShopApi.UserInfo? = null
    private var nodes: List<ProxyNode> = emptyList()
    /**
     * Only the node's name is persisted. restoreSelection finds the object again by name each time
     * nodes is replaced.
     */
    private var selectedNode: ProxyNode? = null
    /**
     * Keyed by node name, so nodes that share a name share one entry. It is cleared only on
     * logout, so results survive a refresh for nodes that keep their name.
     */
    private val latencies = ConcurrentHashMap<String, Long>()  // name -> ms; 负数 = 超时

    /**
     * Set just before the consent dialog opens, so onActivityResult acts only on a result this
     * activity asked for.
     */
    private var vpnPermissionPending = false

    /**
     * Ignores intents that have no state extra. The error extra is optional and is shown only for
     * the "error" state.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            if (i?.action != NiuVpnService.ACTION_STATE_CHANGED) return
            val state = i.getStringExtra(NiuVpnService.EXTRA_STATE) ?: return
            val err = i.getStringExtra(NiuVpnService.EXTRA_ERROR)
            updateConnectionUi(state, err)
        }
    }

    /**
     * The order matters: session must exist before the token check, and bindViews must run before
     * any listener or render call touches the lateinit views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        session = SessionManager(this)

        bindViews()
        loginButton.setOnClickListener { doLogin() }
        connectButton.setOnClickListener { onConnectClicked() }
        refreshButton.setOnClickListener { refreshAll() }
        latencyButton.setOnClickListener { testAllLatencies() }
        logoutButton.setOnClickListener { doLogout() }
        renewButton.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example")))
        }
        val openTickets = {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/tickets/new")))
        }
        val openAltApp = {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/2dust/v2rayNG/releases")))
        }
        reportButton.setOnClickListener { openTickets() }
        reportButtonLogin.setOnClickListener { openTickets() }
        altAppButton.setOnClickListener { openAltApp() }
        altAppButtonLogin.setOnClickListener { openAltApp() }

        // Registered as not exported, so only this app's own broadcasts reach stateReceiver. It is
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(
            this,
            stateReceiver,
            IntentFilter(NiuVpnService.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Android 13+ 发通知需要权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Only requested here; the app carries on the same way whether or not it is granted.
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1002)
        }

        // A stored token goes straight to the main screen. An expired token is only found when
        // getMe in refreshAll fails.
        if (session.token != null) {
            showMain()
            refreshAll()
        } else {
            showLogin()
        }
        // Syncs the button and status with the state the service already holds, because broadcasts
        // sent before registration were not received.
        updateConnectionUi(NiuVpnService.currentState, null)
    }

    override fun onDestroy() {
        // Exceptions from unregistering are swallowed so that the pool is still shut down and
        // super.onDestroy still runs.
        try { unregisterReceiver(stateReceiver) } catch (_: Exception) {}
        background.shutdownNow()
        super.onDestroy()
    }

    private fun bindViews() {
        loginContainer = findViewById(R.id.loginContainer)
        mainContainer = findViewById(R.id.mainContainer)
        mascotView = findViewById(R.id.mascotView)
        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        loginError = findViewById(R.id.loginError)
        loginProgress = findViewById(R.id.loginProgress)
        planNameText = findViewById(R.id.planNameText)
        trafficText = findViewById(R.id.trafficText)
        trafficProgress = findViewById(R.id.trafficProgress)
        expiryText = findViewById(R.id.expiryText)
        expiredBanner = findViewById(R.id.expiredBanner)
        renewButton = findViewById(R.id.renewButton)
        connectButton = findViewById(R.id.connectButton)
        statusText = findViewById(R.id.statusText)
        nodeListContainer = findViewById(R.id.nodeListContainer)
        refreshButton = findViewById(R.id.refreshButton)
        latencyButton = findViewById(R.id.latencyButton)
        logoutButton = findViewById(R.id.logoutButton)
        reportButton = findViewById(R.id.reportButton)
        altAppButton = findViewById(R.id.altAppButton)
        reportButtonLogin = findViewById(R.id.reportButtonLogin)
        altAppButtonLogin = findViewById(R.id.altAppButtonLogin)
    }

    private fun showLogin() {
        loginContainer.visibility = View.VISIBLE
        mainContainer.visibility = View.GONE
        // Prefills the last email from the session, or an empty field if none is stored.
        emailInput.setText(session.userEmail ?: "")
    }

    private fun showMain() {
        loginContainer.visibility = View.GONE
        mainContainer.visibility = View.VISIBLE
    }

    private fun doLogin() {
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString()
        // The email is trimmed before the empty check, so an email of only spaces counts as empty.
        // The password is used exactly as typed.
        if (email.isEmpty() || password.isEmpty()) {
            loginError.text = "请输入邮箱和密码"
            loginError.visibility = View.VISIBLE
            return
        }
        loginError.visibility = View.GONE
        // Stays disabled until one of the branches below re-enables it, which prevents a second
        // login from running at the same time.
        loginButton.isEnabled = false
        loginProgress.visibility = View.VISIBLE
        background.execute {
            try {
                val login = ShopApi.login(email, password)
                // The token and email are saved before the subscription fetch. If fetching or
                // parsing then fails, the error is shown but the token stays stored, so the next
                // launch opens the main screen.
                session.token = login.token
                session.userEmail = login.email
                val sub = ShopApi.fetchSubscription(login.subUrl)
                val parsed = VlessParser.parseSubscription(sub)
                // Cached only after parsing succeeds, so text that fails to parse never replaces
                // the previous cache.
                session.cachedSubscription = sub
                runOnUiThread {
                    userInfo = login
                    nodes = parsed
                    // Must run before renderNodeList, which marks the row whose name matches
                    // selectedNode.
                    restoreSelection()
                    renderUserInfo()
                    renderNodeList()
                    showMain()
                    loginButton.isEnabled = true
                    loginProgress.visibility = View.GONE
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // Shows the exception's message as it is, or a generic login-failed text when
                    // the message is null.
                    loginError.text = e.message ?: "登录失败"
                    loginError.visibility = View.VISIBLE
                    loginButton.isEnabled = true
                    loginProgress.visibility = View.GONE
                }
            }
        }
    }

    private fun doLogout() {
        // Sends a disconnect for any state other than idle, including "error".
        if (NiuVpnService.currentState != NiuVpnService.STATE_IDLE) {
            startService(NiuVpnService.disconnectIntent(this))
        }
        // The in-memory fields below are reset as well, so a later login starts with no nodes, no
        // selection and no latency results.
        session.clearSession()
        userInfo = null
        nodes = emptyList()
        selectedNode = null
        latencies.clear()
        passwordInput.setText("")
        showLogin()
    }

    private fun refreshAll() {
        // Returns without feedback when no token is stored.
        val token = session.token ?: return
        statusText.text = "正在刷新…"
        background.execute {
            try {
                val info = ShopApi.getMe(token)
                // If the subscription fetch fails, the cached text is used instead. With no cache,
                // the original exception goes to the outer catch.
                val sub = try {
                    ShopApi.fetchSubscription(info.subUrl)
                } catch (e: Exception) {
                    // subscription 拿不到就用缓存
                    session.cachedSubscription ?: throw e
                }
                val parsed = VlessParser.parseSubscription(sub)
                // When the cache was used, this writes the same text back.
                session.cachedSubscription = sub
                runOnUiThread {
                    userInfo = info
                    nodes = parsed
                    restoreSelection()
                    renderUserInfo()
                    renderNodeList()
                    // Repaints the status, since statusText was overwritten with the refreshing
                    // message above.
                    updateConnectionUi(NiuVpnService.currentState, null)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    val msg = e.message ?: "刷新失败"
                    // Session expiry is recognised only by these substrings in the exception
                    // message. Any other failure is treated as temporary and the session is kept.
                    if (msg.contains("登录已失效") || msg.contains("invalid token")) {
                        session.clearSession()
                        showLogin()
                        Toast.makeText(this, "登录已失效，请重新登录", Toast.LENGTH_LONG).show()
                    } else {
                        statusText.text = "刷新失败：$msg"
                        // 如果有缓存就继续显示
                        val cached = session.cachedSubscription
                        // Fills the list from the cache only when nothing is shown yet, so a
                        // failed refresh never replaces nodes from an earlier success. Parse
                        // errors are ignored and the empty-list placeholder stays.
                        if (cached != null && nodes.isEmpty()) {
                            try {
                                nodes = VlessParser.parseSubscription(cached)
                                restoreSelection()
                                renderNodeList()
                            } catch (_: Exception) {}
                        }
                    }
                }
            }
        }
    }

    private fun restoreSelection() {
        val name = session.selectedNodeName
        // Falls back to the first node when the saved name is null or not in the new list, and to
        // null when the list is empty. Example: saved "B" with nodes [A, C] selects A, and this
        // fallback is not written back to the session.
        selectedNode = nodes.firstOrNull { it.name == name } ?: nodes.firstOrNull()
    }

    private fun renderUserInfo() {
        val info = userInfo ?: return
        planNameText.text = info.planName ?: "无套餐"
        val total = info.trafficTotalGb
        // A null or zero total is treated as no limit: only the used amount is shown and the bar
        // is hidden.
        if (total != null && total > 0) {
            trafficText.text = String.format(Locale.US, "已用 %.1f GB / 共 %.1f GB", info.trafficUsedGb, total)
            trafficProgress.max = 1000
            // Scaled to 0–1000 and clamped. Example: 12.5 GB used of 50 GB gives 0.25 × 1000 =
            // 250; 60 GB of 50 GB gives 1200, which is clamped to 1000.
            trafficProgress.progress = ((info.trafficUsedGb / total) * 1000).toInt().coerceIn(0, 1000)
            trafficProgress.visibility = View.VISIBLE
        } else {
            trafficText.text = String.format(Locale.US, "已用 %.1f GB", info.trafficUsedGb)
            trafficProgress.visibility = View.GONE
        }
        val exp = info.expiry
        // expiry is in seconds and is multiplied by 1000 for Date's milliseconds, then formatted
        // in the device's default time zone. A null or non-positive value shows a dash.
        expiryText.text = if (exp != null && exp > 0)
            "到期时间：" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(exp * 1000))
        else "到期时间：—"

        // The banner and renew button are shown and hidden together, driven only by the expired
        // flag and not by the expiry date.
        if (info.expired) {
            expiredBanner.visibility = View.VISIBLE
            renewButton.visibility = View.VISIBLE
        } else {
            expiredBanner.visibility = View.GONE
            renewButton.visibility = View.GONE
        }
    }

    private fun renderNodeList() {
        // Rebuilds every row on each call. It is called after each latency result and on each row
        // click.
        nodeListContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (node in nodes) {
            val row = inflater.inflate(R.layout.item_node, nodeListContainer, false)
            val nameText: TextView = row.findViewById(R.id.nodeNameText)
            val badge: TextView = row.findViewById(R.id.nodeBadgeText)
            val latencyText: TextView = row.findViewById(R.id.nodeLatencyText)
            val dot: View = row.findViewById(R.id.nodeSelectedDot)

            nameText.text = node.name
            if (node.protocol == "hysteria2") {
                badge.text = "H2"
                badge.visibility = View.VISIBLE
            } else {
                badge.visibility = View.GONE
            }
            // No entry shows nothing (not tested yet), a negative value shows a timeout, and any
            // other value shows milliseconds.
            val lat = latencies[node.name]
            latencyText.text = when {
                lat == null -> ""
                lat < 0 -> "超时"
                else -> "${lat}ms"
            }
            // Rows are compared by name, so a re-parsed node with the same name still shows as
            // selected.
            val isSelected = selectedNode?.name == node.name
            dot.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
            row.isSelected = isSelected

            // Saves the name so restoreSelection can recover it after a refresh or restart, then
            // re-renders to move the dot. An active connection is not changed.
            row.setOnClickListener {
                selectedNode = node
                session.selectedNodeName = node.name
                renderNodeList()
            }
            nodeListContainer.addView(row)
        }
        // The placeholder is added only when the loop added no rows.
        if (nodes.isEmpty()) {
            val empty = TextView(this).apply {
                text = "暂无节点，请点击刷新按钮重试"
                setPadding(16, 24, 16, 24)
            }
            nodeListContainer.addView(empty)
        }
    }

    private fun testAllLatencies() {
        if (nodes.isEmpty()) return
        // Refuses in any state other than idle, including "error".
        if (NiuVpnService.currentState != NiuVpnService.STATE_IDLE) {
            Toast.makeText(this, "请先断开连接再测速", Toast.LENGTH_SHORT).show()
            return
        }
        latencyButton.isEnabled = false
        latencyButton.text = "测速中…"
        background.execute {
            // Probes the nodes one at a time in list order and re-renders after each result, so
            // latencies appear one by one.
            for (node in nodes) {
                val ms = LatencyTester.testTcp(node.address, node.port)
                // Stores testTcp's result as returned; renderNodeList shows any negative value as
                // a timeout.
                latencies[node.name] = ms
                runOnUiThread { renderNodeList() }
            }
            runOnUiThread {
                latencyButton.isEnabled = true
                latencyButton.text = "测速"
            }
        }
    }

    private fun onConnectClicked() {
        val state = NiuVpnService.currentState
        // The same button toggles: while connecting or connected a click disconnects; otherwise it
        // runs the connect checks below.
        if (state == NiuVpnService.STATE_CONNECTED || state == NiuVpnService.STATE_CONNECTING) {
            startService(NiuVpnService.disconnectIntent(this))
            return
        }
        // 套餐过期拦截
        val info = userInfo
        // Connecting is blocked only when user info is loaded and marked expired. If userInfo is
        // null, the connect goes ahead.
        if (info != null && info.expired) {
            Toast.makeText(this, "套餐已到期，请续费后使用", Toast.LENGTH_LONG).show()
            return
        }
        val node = selectedNode
        if (node == null) {
            Toast.makeText(this, "请先选择一个节点", Toast.LENGTH_SHORT).show()
            return
        }
        // prepare returns a consent intent when the user has not yet approved this app as a VPN,
        // and null when they already have.
        val consent = VpnService.prepare(this)
        if (consent != null) {
            vpnPermissionPending = true
            startActivityForResult(consent, REQ_VPN)
        } else {
            startVpn(node)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_VPN && vpnPermissionPending) {
            vpnPermissionPending = false
            if (resultCode == Activity.RESULT_OK) {
                // Uses the selection current when the dialog returns; if it is null, nothing
                // starts.
                val node = selectedNode ?: return
                startVpn(node)
            } else {
                Toast.makeText(this, "需要 VPN 权限才能连接", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun startVpn(node: ProxyNode) {
        // The node travels to the service in the intent. The UI changes only when the service
        // broadcasts a new state.
        startService(NiuVpnService.connectIntent(this, node))
    }

    private fun updateConnectionUi(state: String, error: String?) {
        // State strings not listed leave the UI unchanged. The node name comes from the service,
        // not from selectedNode, so it shows the node actually in use. The button stays enabled in
        // every state, so a click while connecting cancels the attempt.
        when (state) {
            NiuVpnService.STATE_CONNECTING -> {
                connectButton.text = "连接中…"
                connectButton.isEnabled = true
                statusText.text = "正在连接 ${NiuVpnService.currentNodeName ?: ""}…"
            }
            NiuVpnService.STATE_CONNECTED -> {
                connectButton.text = "断开"
                connectButton.isEnabled = true
                statusText.text = "已连接 · ${NiuVpnService.currentNodeName ?: ""}"
            }
            NiuVpnService.STATE_IDLE -> {
                connectButton.text = "连接"
                connectButton.isEnabled = true
                statusText.text = "未连接"
            }
            NiuVpnService.STATE_ERROR -> {
                connectButton.text = "连接"
                connectButton.isEnabled = true
                statusText.text = error ?: "连接失败"
            }
        }
    }
}
