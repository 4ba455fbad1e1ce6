/*
 * Drives MainActivity under Robolectric against a ShopStub started fresh for each test. It covers
 * the login screen, the account and node list filled from the shop, refresh, node choice, latency
 * tests, logout and the help buttons. Each test launches the activity and often logs in through
 * the TestSupport helpers. It then waits with waitFor for background work to reach the main looper
 * before asserting on views, toasts and SessionManager. Some tests edit the shop's accounts map
 * between calls, which ShopStub reads on every request, so the app sees new data without a
 * restart.
 */
package com.quadenex.app

import android.Manifest
import android.content.Intent
import android.view.View
import com.quadenex.stubs.ShopStub
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1-6 and 9-11 through MainActivity against the shop stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Replaced in setUp and once inside refreshFailureKeepsCachedNodes, so tearDown stops the
     * server that is running.
     */
    private lateinit var shop: ShopStub
    /**
     * A new SessionManager on each read; they all share one preferences file, so what MainActivity
     * saves is seen here and the other way round.
     */
    private val session get() = SessionManager(RuntimeEnvironment.getApplication())
    /**
     * The names the assertions expect from DEMO's links, in subscription order.
     */
    private val names = listOf("香港 01", "日本 01", "新加坡 H2")

    @Before fun setUp() { shop = startShop() }

    @After fun tearDown() = shop.stop()

    private fun MainActivity.nodeNames() = rows().map { it.text(R.id.nodeNameText) }
    /**
     * Index of the first row whose selection dot is visible, or -1 when none is.
     */
    private fun MainActivity.selectedRow() =
        rows().indexOfFirst { it.findViewById<View>(R.id.nodeSelectedDot).visibility == View.VISIBLE }

    /**
     * With no token stored, login shows and the email field is filled from userEmail alone.
     */
    @Test fun launchWithoutSessionShowsLoginWithLastEmail() {
        session.userEmail = DEMO
        val activity = launch()
        assertTrue(activity.shown(R.id.loginContainer))
        assertFalse(activity.shown(R.id.mainContainer))
        assertEquals(DEMO, activity.text(R.id.emailInput))
    }

    /**
     * The token comes from a real login on the shop, so /api/app/me accepts it; the main screen
     * shows at once but the rows only after the refresh, hence the waitFor.
     */
    @Test fun launchWithTokenShowsMainAndRefreshes() {
        session.token = ShopApi.login(DEMO, "demo-pass").token
        val activity = launch()
        assertTrue(activity.shown(R.id.mainContainer))
        waitFor { activity.rows().size == 3 }
        assertEquals("月付套餐", activity.text(R.id.planNameText))
    }

    @Test fun launchRequestsNotificationPermission() {
        val request = shadowOf(launch()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }

    /**
     * After a first login the rows come in order, only the third shows its badge, the first is
     * selected when nothing was chosen, and the fetched subscription is cached.
     */
    @Test fun logInShowsOneRowPerNode() {
        val activity = launch()
        activity.logIn()
        assertTrue(activity.shown(R.id.mainContainer))
        assertEquals(names, activity.nodeNames())
        assertEquals(listOf(false, false, true), activity.rows().map { it.findViewById<View>(R.id.nodeBadgeText).visibility == View.VISIBLE })
        assertEquals(0, activity.selectedRow())
        assertTrue(session.cachedSubscription!!.isNotEmpty())
    }

    /**
     * The expected texts are those ShopApiTest shows friendlyError making of the shop's missing
     * email or password and invalid email or password replies; neither attempt leaves a token.
     */
    @Test fun logInErrors() {
        val activity = launch()
        activity.logIn(password = "")
        assertEquals("请输入邮箱和密码", activity.text(R.id.loginError))
        activity.logIn(password = "wrong")
        assertEquals("邮箱或密码错误", activity.text(R.id.loginError))
        assertTrue(activity.shown(R.id.loginContainer))
        assertNull(session.token)
    }

    /**
     * ShopStub reports expired unless paid is set, so the banner and renew button show and connect
     * is refused before any service starts. The bar's 125 matches 12.5 / 100 = 0.125 counted in
     * thousandths.
     */
    @Test fun accountStatusOfAnUnpaidPlan() {
        val activity = launch()
        activity.logIn()
        assertEquals("已用 12.5 GB / 共 100.0 GB", activity.text(R.id.trafficText))
        assertEquals(125, activity.findViewById<android.widget.ProgressBar>(R.id.trafficProgress).progress)
        assertEquals("到期时间：2026-01-01", activity.text(R.id.expiryText))
        assertTrue(activity.shown(R.id.expiredBanner) && activity.shown(R.id.renewButton))
        activity.click(R.id.connectButton)
        assertEquals("套餐已到期，请续费后使用", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    /**
     * Dropping link 1 and raising usage to 50 GB shows on the next refresh as two rows and the new
     * usage, with the status back to not connected.
     */
    @Test fun refreshShowsNewData() {
        val activity = launch()
        activity.logIn()
        shop.accounts[DEMO]!!.apply { trafficUsedGb = 50.0; links.removeAt(1) }
        activity.click(R.id.refreshButton)
        waitFor { activity.rows().size == 2 }
        assertEquals("已用 50.0 GB / 共 100.0 GB", activity.text(R.id.trafficText))
        assertEquals("未连接", activity.text(R.id.statusText))
    }

    /**
     * The shop answers invalid token for a token it never issued, which ShopApiTest shows
     * parseUserInfo turning into this relogin message; the token is then cleared.
     */
    @Test fun refreshWithUnknownTokenReturnsToLogin() {
        session.token = "unknown"
        val activity = launch()
        waitFor { activity.shown(R.id.loginContainer) }
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        assertNull(session.token)
    }

    /**
     * The second launch's refresh fails with the server stopped, yet its rows still come from the
     * subscription cached by the first login. A new shop is started at the end for tearDown to
     * stop.
     */
    @Test fun refreshFailureKeepsCachedNodes() {
        launch().logIn()
        shop.stop()
        val activity = launch()
        waitFor { activity.text(R.id.statusText).startsWith("刷新失败：") }
        assertEquals(names, activity.nodeNames())
        shop = startShop()
    }

    /**
     * SessionManager keeps the choice as a node name, so it holds across a refresh that returns
     * the same names and across a new activity that refreshes from the stored token.
     */
    @Test fun chosenNodeSurvivesRefreshAndRelaunch() {
        var activity = launch()
        activity.logIn()
        activity.rows()[1].performClick()
        assertEquals(1, activity.selectedRow())
        activity.click(R.id.refreshButton)
        waitFor { activity.text(R.id.statusText) == "未连接" }
        assertEquals(1, activity.selectedRow())
        activity = launch()
        waitFor { activity.rows().size == 3 }
        assertEquals(1, activity.selectedRow())
    }

    /**
     * A listening socket with a backlog of 5 takes TCP connects though nothing calls accept; the
     * second port was bound and released at once, so nothing listens there.
     */
    @Test fun latencyTestShowsTimesAndTimeouts() {
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { open ->
            val closed = ServerSocket(0).use { it.localPort }
            shop.accounts[DEMO]!!.links.apply {
                clear()
                add("vless://u@127.0.0.1:${open.localPort}#open")
                add("vless://u@127.0.0.1:$closed#closed")
            }
            val activity = launch()
            activity.logIn()
            activity.click(R.id.latencyButton)
            // The button's return to enabled marks the end of the test run.
            waitFor { activity.findViewById<View>(R.id.latencyButton).isEnabled }
            val latencies = activity.rows().map { it.text(R.id.nodeLatencyText) }
            // The row text is the failure message, so a mismatch shows what was displayed.
            assertTrue(latencies[0], latencies[0].matches(Regex("\\d+ms")))
            assertEquals("超时", latencies[1])
        }
    }

    /**
     * Selecting a row first makes selectedNodeName non-null, so the check that logout clears it,
     * with the token and cached subscription, means something; the password field is emptied.
     */
    @Test fun logOutKeepsOnlyTheEmail() {
        val activity = launch()
        activity.logIn()
        activity.rows()[2].performClick()
        activity.click(R.id.logoutButton)
        assertTrue(activity.shown(R.id.loginContainer))
        assertEquals(DEMO, activity.text(R.id.emailInput))
        assertEquals("", activity.text(R.id.passwordInput))
        assertEquals(listOf(null, null, null), listOf(session.token, session.cachedSubscription, session.selectedNodeName))
    }

    @Test fun helpLinksOpenTheirPages() {
        val activity = launch()
        // Takes the next started activity, checks it is a VIEW intent and returns its URI; both
        // screens' help buttons must open the same pages.
        val opened = {
            shadowOf(activity).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString
        }
        activity.click(R.id.reportButtonLogin)
        assertEquals("https://shop.example/tickets/new", opened())
        activity.click(R.id.altAppButtonLogin)
        assertEquals("https://github.com/2dust/v2rayNG/releases", opened())
        activity.logIn()
        activity.click(R.id.reportButton)
        assertEquals("https://shop.example/tickets/new", opened())
        activity.click(R.id.altAppButton)
        assertEquals("https://github.com/2dust/v2rayNG/releases", opened())
        activity.click(R.id.renewButton)
        assertEquals("https://shop.example", opened())
    }
}
