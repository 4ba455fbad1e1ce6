/*
 * Turns one ProxyNode into a complete sing-box configuration string. build picks a Hysteria2 or
 * VLESS outbound by the node's protocol. It then wraps that outbound in a fixed log, DNS, TUN
 * inbound, direct/block outbound and route section. Both outbound builders tag their result
 * "proxy", and the DNS server's detour and the route's final setting refer to that tag by name, so
 * all three must stay in step.
 */
package com.quadenex.app

/**
 * Builds the sing-box JSON config from the parsed [ProxyNode].
 *
 * Supports VLESS+Reality and Hysteria2 outbounds, generated
 * via a small DSL so the emitted JSON is well-formed by construction.
 *
 * TUN addresses and MTU are shared constants.
 */
object SingBoxConfig {
    const val TUN_ADDRESS_V4 = "172.19.0.1/30"
    const val TUN_ADDRESS_V6 = "fdfe:dcba:9876::1/126"
    const val TUN_MTU = 9000

    fun build(node: ProxyNode): String {
        // Only "hysteria2" is tested here; every other protocol goes to buildVlessOutbound, whose
        // require throws IllegalArgumentException unless it is "vless". For example, a "trojan"
        // node makes build fail rather than return a config.
        val outbound: JsonObj =
            if (node.protocol == "hysteria2") buildHysteria2Outbound(node)
            else buildVlessOutbound(node)

        return jsonObj {
            putObj("log") {
                put("level", "info")
                put("timestamp", true)
            }

            putObj("dns") {
                putArr("servers") {
                    addObj {
                        put("tag", "proxy-dns")
                        put("type", "https")
                        put("server", "1.1.1.1")
                        // The detour sends these DNS-over-HTTPS lookups through the "proxy"
                        // outbound, so resolution fails whenever the proxy is unreachable.
                        put("detour", "proxy")
                    }
                }
                // Names the tag of the server above as the default resolver; renaming one without
                // the other leaves the reference dangling.
                put("final", "proxy-dns")
            }

            putArr("inbounds") {
                addObj {
                    put("type", "tun")
                    put("tag", "tun-in")
                    // auto_route/strict_route make sing-box install the
                    // 0.0.0.0/0 + ::/0 routes itself; the stack is gvisor.
                    putArr("address") {
                        add(TUN_ADDRESS_V4)
                        add(TUN_ADDRESS_V6)
                    }
                    putArr("route_address") {
                        add("0.0.0.0/0")
                        add("::/0")
                    }
                    put("mtu", TUN_MTU)
                    put("auto_route", true)
                    put("strict_route", true)
                    put("stack", "gvisor")
                }
            }

            putArr("outbounds") {
                // The outbound is already a built JsonObj, so it is added whole rather than
                // through addObj.
                add(outbound)
                addObj {
                    put("type", "direct")
                    put("tag", "direct")
                }
                addObj {
                    put("type", "block")
                    put("tag", "block")
                }
            }

            putObj("route") {
                putArr("rules") {
                    // Capture DNS queries arriving on the TUN inbound and
                    // hijack them to sing-box's internal DNS router.
                    addObj {
                        put("protocol", "dns")
                        put("action", "hijack-dns")
                    }
                }
                // Traffic that matches no rule goes out through the "proxy" outbound built
                // earlier.
                put("final", "proxy")
                // Bind outbound sockets to the underlying network
                // instead of dialing them through the TUN itself.
                put("auto_detect_interface", true)
            }
        }.toString()
    }

    fun buildVlessOutbound(node: ProxyNode): JsonObj {
        require(node.protocol == "vless") { "not a vless node" }
        return jsonObj {
            put("type", "vless")
            put("tag", "proxy")
            put("server", node.address)
            put("server_port", node.port)
            put("uuid", node.uuid)
            // An empty flow leaves the key out entirely instead of writing an empty string.
            if (node.flow.isNotEmpty()) put("flow", node.flow)

            // Any security value other than "reality" emits no tls block at all, so the VLESS link
            // is then unencrypted.
            if (node.security == "reality") {
                putObj("tls") {
                    put("enabled", true)
                    put("server_name", node.sni)
                    putObj("utls") {
                        put("enabled", true)
                        // An empty fingerprint falls back to "chrome".
                        put("fingerprint", node.fp.ifEmpty { "chrome" })
                    }
                    putObj("reality") {
                        put("enabled", true)
                        put("public_key", node.pbk)
                        put("short_id", node.sid)
                    }
                }
            }
        }
    }

    fun buildHysteria2Outbound(node: ProxyNode): JsonObj {
        require(node.protocol == "hysteria2") { "not a hysteria2 node" }
        return jsonObj {
            put("type", "hysteria2")
            put("tag", "proxy")
            put("server", node.address)
            put("server_port", node.port)
            put("password", node.password)
            putObj("tls") {
                put("enabled", true)
                // An empty SNI omits server_name, while insecure below is always written, whether
                // true or false.
                if (node.sni.isNotEmpty()) put("server_name", node.sni)
                put("insecure", node.insecure)
            }
        }
    }
}
