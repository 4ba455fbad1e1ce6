/*
 * One proxy node from the subscription. VlessParser fills it, SingBoxConfig turns it into an
 * outbound, and NiuVpnService carries it through intent extras under the same field names. The
 * defaults are the ones nodeFromIntent falls back to.
 */
package com.quadenex.app

data class ProxyNode(
    val protocol: String = "vless",
    val name: String,
    val address: String,
    val port: Int,
    val uuid: String = "",
    val password: String = "",
    val flow: String = "",
    val security: String = "",
    val sni: String = "",
    val fp: String = "",
    val pbk: String = "",
    val sid: String = "",
    val type: String = "tcp",
    val insecure: Boolean = false,
)
