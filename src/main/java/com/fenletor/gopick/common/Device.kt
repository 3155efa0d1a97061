package com.fenletor.gopick.common

import android.provider.Settings

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * This device's identity on the web portal and the broker.
 */
object Device {
    /**
     * Read from Settings on every access and needs appContext, so it can only be used after
     * GoPickApplication.onCreate has run.
     */
    val androidId: String
        get() = Settings.Secure.getString(GoPickApplication.appContext.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * The first IPv4 address of an interface that is up and not the loopback, or null without one.
     */
    val ipAddress: String?
        get() = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress
}
