/*
 * Builds configs from ProxyNode values and reads them back with JSONObject, checking the fixed
 * layout each node is placed in and the TLS fields chosen per protocol.
 */
package com.quadenex.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Job 13 and the rules it rests on. */
class SingBoxConfigTest {

    /**
     * The node's outbound is expected first in outbounds.
     */
    private fun JSONObject.outbound() = getJSONArray("outbounds").getJSONObject(0)

    /**
     * Route and DNS both leave through the proxy outbound, and the tun inbound is what libbox's
     * CommandServer requires before opening the tun; an empty flow is left out and an empty fp
     * becomes the chrome fingerprint.
     */
    @Test fun vlessRealityInsideTheFixedConfig() {
        val node = ProxyNode(name = "n", address = "a.example", port = 443, uuid = "id", security = "reality", sni = "s", pbk = "k", sid = "1")
        val config = JSONObject(SingBoxConfig.build(node))
        val out = config.outbound()
        assertEquals("proxy", out.getString("tag"))
        assertEquals("proxy", config.getJSONObject("route").getString("final"))
        assertEquals("proxy", config.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("detour"))
        assertEquals("tun", config.getJSONArray("inbounds").getJSONObject(0).getString("type"))
        assertFalse(out.has("flow"))
        val tls = out.getJSONObject("tls")
        assertEquals("chrome", tls.getJSONObject("utls").getString("fingerprint"))
        assertEquals("k", tls.getJSONObject("reality").getString("public_key"))
    }

    /**
     * The string holds a quote, backslash, slash, newline, control char and CJK char, so reading
     * the password back unchanged shows the config escapes strings; an empty sni omits
     * server_name.
     */
    @Test fun hysteria2WithEscapedStrings() {
        val odd = "q\"b\\s/\n\u0001中"
        val node = ProxyNode(protocol = "hysteria2", name = odd, address = "h.example", port = 8443, password = odd)
        val out = JSONObject(SingBoxConfig.build(node)).outbound()
        assertEquals(odd, out.getString("password"))
        assertFalse(out.getJSONObject("tls").has("server_name"))
        assertFalse(out.getJSONObject("tls").getBoolean("insecure"))
    }
}
