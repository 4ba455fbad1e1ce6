/*
 * Feeds VlessParser plain and Base64 subscriptions and single links, comparing whole ProxyNode
 * lists by data-class equality and error texts word for word.
 */
package com.quadenex.app

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Job 12 and the rules it rests on. */
class VlessParserTest {
    /**
     * Every REALITY option set; the percent-encoded fragment must become the name given in nodes.
     */
    private val reality = "vless://id-1@a.example:443?security=reality&sni=s.example&fp=firefox&pbk=PBK&sid=ab" +
        "&flow=xtls-rprx-vision&type=grpc#%E9%A6%99%E6%B8%AF%2001"
    private val hysteria2 = "hysteria2://secret@h.example:8443?sni=h2.example&insecure=1#H2"
    /**
     * A CRLF line end, a line that is no link, a hysteria2 link without a password and a trailing
     * newline: only the two good links become nodes, in order.
     */
    private val subscription = "$reality\r\nnot a link\nhysteria2://@h.example:1#no-password\n$hysteria2\n"
    private val nodes = listOf(
        ProxyNode("vless", "香港 01", "a.example", 443, uuid = "id-1", flow = "xtls-rprx-vision", security = "reality",
            sni = "s.example", fp = "firefox", pbk = "PBK", sid = "ab", type = "grpc"),
        ProxyNode("hysteria2", "H2", "h.example", 8443, password = "secret", sni = "h2.example", insecure = true),
    )

    /**
     * Passes only on an IllegalArgumentException whose message is exactly the given text.
     */
    private fun rejects(message: String, parse: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java, parse).message)

    @Test fun plainSubscriptionSkipsBadLines() {
        assertEquals(nodes, VlessParser.parseSubscription(subscription))
    }

    @Test fun base64SubscriptionWrappedInLines() {
        // The MIME encoder breaks the Base64 into 76-character lines ending in CRLF, so the parser
        // has to accept wrapped text.
        val wrapped = Base64.getMimeEncoder().encodeToString(subscription.toByteArray())
        assertEquals(nodes, VlessParser.parseSubscription(wrapped))
    }

    /**
     * REALITY needs pbk as well as sni; a subscription with no usable node appends the link's
     * error after the colon, while a non-link line adds none.
     */
    @Test fun linksLackingWhatTheyNeed() {
        rejects("节点 n 缺少 REALITY 参数（pbk/sni）") { VlessParser.parseVlessLink("vless://id@a.example:443?security=reality&sni=s#n") }
        rejects("VLESS 链接缺少 uuid/地址/端口") { VlessParser.parseVlessLink("vless://id@a.example#n") }
        rejects("订阅里没有可用节点：Hysteria2 链接缺少密码/地址/端口") { VlessParser.parseSubscription("hysteria2://@h.example:1") }
        rejects("订阅里没有可用节点") { VlessParser.parseSubscription("not a link") }
        rejects("订阅内容为空") { VlessParser.parseSubscription(" \n") }
    }
}
