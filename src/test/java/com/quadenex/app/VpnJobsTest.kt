/*
 * Runs connect and disconnect through MainActivity, NiuVpnService and PlatformBridge, where
 * libbox's CommandServer only checks the config and opens the tun through PlatformBridge.
 * Robolectric starts no service by itself, so connect builds NiuVpnService from the intent the
 * activity started, and later intents reach it through deliver. NiuVpnService.currentState lives
 * on the class and outlives a test, so tests wait for idle before they end.
 */
package com.quadenex.app

import android.app.Activity
import com.quadenex.stubs.ShopStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Jobs 7 and 8: MainActivity, NiuVpnService, PlatformBridge and the libbox and tun stand-ins. */
@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
    private lateinit var shop: ShopStub
    private lateinit var activity: MainActivity
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        shop = startShop()
        // An expired plan blocks connect, and ShopStub reports expired unless paid is set.
        shop.accounts[DEMO]!!.paid = true
        activity = launch()
        // Taking it off the queue leaves the VPN consent as the next result request connect looks
        // for.
        shadowOf(activity).nextStartedActivityForResult // the notification permission request
        activity.logIn()
    }

    @After fun tearDown() = shop.stop()

    /** Hands the service the intent that the app last started it with. */
    private fun NiuVpnService.deliver() = onStartCommand(shadowOf(app).nextStartedService, 0, 2)

    /** The connect button, the consent granted on first use, and the service it starts. */
    private fun connect(): NiuVpnService {
        activity.click(R.id.connectButton)
        // Only the first connect shows consent; once granted, prepare returns null and later
        // connects find nothing here.
        shadowOf(activity).nextStartedActivityForResult?.let {
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
            ShadowVpnService.setPrepareResult(null)
        }
        val service = Robolectric.buildService(NiuVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        waitFor { activity.text(R.id.connectButton) == "断开" }
        return service
    }

    /**
     * The core opens the tun through PlatformBridge, so tunFd is set; the first node is the one
     * connected and latency tests are refused meanwhile.
     */
    @Test fun connectRunsTheNodeThroughTheCore() {
        val service = connect()
        assertEquals(NiuVpnService.STATE_CONNECTED, NiuVpnService.currentState)
        assertEquals("已连接 · 香港 01", activity.text(R.id.statusText))
        assertNotNull(service.tunFd)
        assertEquals("断开", shadowOf(service).lastForegroundNotification.actions[0].title)
        activity.click(R.id.latencyButton)
        assertEquals("请先断开连接再测速", ShadowToast.getTextOfLatestToast())
        // Disconnects so currentState is idle for the next test.
        activity.click(R.id.connectButton)
        service.deliver()
        waitFor { NiuVpnService.currentState == NiuVpnService.STATE_IDLE }
    }

    @Test fun refusedConsentStartsNothing() {
        activity.click(R.id.connectButton)
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals("需要 VPN 权限才能连接", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun everyDisconnectTearsDown() {
        // The button, the notification's action, a revoke by the system, a stop asked by the core,
        // and logout; those sending an intent need deliver, while onRevoke and serviceStop act on
        // the instance.
        val triggers = listOf<(NiuVpnService) -> Unit>(
            { activity.click(R.id.connectButton); it.deliver() },
            { shadowOf(it).lastForegroundNotification.actions[0].actionIntent.send(); it.deliver() },
            { it.onRevoke() },
            { PlatformBridge(it).serviceStop() },
            { activity.click(R.id.logoutButton); it.deliver() },
        )
        // Each trigger gets a fresh connection and must leave the service stopped, tunFd cleared
        // and the old descriptor closed.
        for (trigger in triggers) {
            val service = connect()
            val tun = service.tunFd!!
            trigger(service)
            waitFor { activity.text(R.id.connectButton) == "连接" && shadowOf(service).isStoppedBySelf }
            assertEquals("未连接", activity.text(R.id.statusText))
            assertEquals(NiuVpnService.STATE_IDLE, NiuVpnService.currentState)
            assertNull(service.tunFd)
            assertFalse(tun.fileDescriptor.valid())
        }
    }

    /**
     * A second connect going through shows the destroy returned the state to idle.
     */
    @Test fun aServiceDestroyedWhileConnectedLetsTheNextConnectThrough() {
        connect().onDestroy()
        waitFor { activity.text(R.id.connectButton) == "连接" }
        assertEquals(NiuVpnService.STATE_IDLE, NiuVpnService.currentState)
        connect().onDestroy()
        waitFor { NiuVpnService.currentState == NiuVpnService.STATE_IDLE }
    }

    /**
     * Sent straight to the service with connectIntent; the trojan protocol makes the config fail,
     * leaving the error state and a stopped service until a disconnect intent resets it to idle.
     */
    @Test fun aNodeTheConfigRejectsEndsInError() {
        val node = ProxyNode(protocol = "trojan", name = "x", address = "127.0.0.1", port = 1)
        val service = Robolectric.buildService(NiuVpnService::class.java, NiuVpnService.connectIntent(app, node))
            .create().startCommand(0, 1).get()
        waitFor { activity.text(R.id.statusText) == "连接失败：not a vless node" && shadowOf(service).isStoppedBySelf }
        assertEquals(NiuVpnService.STATE_ERROR, NiuVpnService.currentState)
        service.onStartCommand(NiuVpnService.disconnectIntent(app), 0, 2)
        waitFor { NiuVpnService.currentState == NiuVpnService.STATE_IDLE }
    }
}
