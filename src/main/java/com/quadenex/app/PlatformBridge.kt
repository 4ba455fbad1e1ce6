/*
 * What the libbox core asks of the Android side, handed to CommandServer as both of its
 * interfaces: opening the tun device through NiuVpnService's VpnService.Builder, and passing the
 * core's request to stop the service on to NiuVpnService.
 */
package com.quadenex.app

import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.PlatformInterface
import java.net.InetAddress

class PlatformBridge(private val service: NiuVpnService) : CommandServerHandler, PlatformInterface {

    /**
     * Establishes the tun with the addresses and MTU that SingBoxConfig writes and routes for all
     * traffic; the descriptor is kept in NiuVpnService.tunFd so that teardown closes it.
     */
    override fun openTun(): Int {
        val builder = service.Builder()
            .setSession("牛肉包VPN")
            .setMtu(SingBoxConfig.TUN_MTU)
        for (cidr in listOf(SingBoxConfig.TUN_ADDRESS_V4, SingBoxConfig.TUN_ADDRESS_V6)) {
            val (ip, prefix) = cidr.split("/")
            builder.addAddress(InetAddress.getByName(ip), prefix.toInt())
        }
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
        builder.addRoute(InetAddress.getByName("::"), 0)
        // establish gives null when the app is not (or no longer) the prepared VPN.
        val fd = builder.establish() ?: throw IllegalStateException("VPN not prepared or is revoked")
        service.tunFd = fd
        return fd.fd
    }

    override fun serviceStop() = service.requestStopFromCore()
}
