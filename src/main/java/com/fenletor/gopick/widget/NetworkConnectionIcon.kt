/*
 * Shows one status icon for the device's current network link: a Wi-Fi signal-strength icon, an
 * Ethernet online or offline icon, or nothing. Each constructor inflates a layout holding one
 * ImageView, and the private update methods and show all write to that same view. startMonitoring
 * registers a broadcast receiver for Wi-Fi and connectivity changes; each broadcast re-reads the
 * connection state through ConnectivityManager, picks an icon, then calls show to set visibility.
 * stopMonitoring must come only after startMonitoring, since Android throws
 * IllegalArgumentException when unregistering a receiver that is not registered.
 */
package com.fenletor.gopick.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.orhanobut.logger.Logger
import com.fenletor.gopick.R

import java.lang.ref.WeakReference

class NetworkConnectionIcon : RelativeLayout {

    /**
     * Icons are loaded once from the view's context when the view is built; the five Wi-Fi icons
     * are picked by level 0 to 4 in updateWifiSignalLevel.
     */
    private val mWifiSignalLevelZeroIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ico_wifi_0)
    private val mWifiSignalLevelOneIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ico_wifi_1)
    private val mWifiSignalLevelTwoIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ico_wifi_2)
    private val mWifiSignalLevelThreeIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ico_wifi_3)
    private val mWifiSignalLevelFourIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ico_wifi_4)
    private val mEthernetConnectedIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ico_ethernet)
    private val mEthernetDisconnectedIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.ico_ethernet_offline)
    /**
     * The receiver holds the view only weakly, so a registration left with the context does not
     * keep the view alive.
     */
    private val mNetworkConnectionChangeReceiver = NetworkConnectionChangeReceiver(WeakReference(this))

    constructor(context: Context) : super(context) {
        // Attaches the layout to this view so findViewById can reach the status ImageView later.
        LayoutInflater.from(context).inflate(R.layout.viewgroup_network_connection_status, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_network_connection_status, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrSet,
        defStyleAttr
    ) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_network_connection_status, this, true)
    }

    /**
     * Any of these actions triggers a full re-read of state in onReceive, so which action fired is
     * never inspected.
     */
    fun startMonitoring() {
        val filter = IntentFilter()
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(mNetworkConnectionChangeReceiver, filter)
    }

    fun stopMonitoring() {
        context.unregisterReceiver(mNetworkConnectionChangeReceiver)
    }

    /**
     * level must be 0 to 4, the range WifiManager.calculateSignalLevel gives with five levels; any
     * other value throws, and the catch in onReceive then hides the icon.
     */
    private fun updateWifiSignalLevel(level: Int) {
        val icon = when (level) {
            0 -> mWifiSignalLevelZeroIcon
            1 -> mWifiSignalLevelOneIcon
            2 -> mWifiSignalLevelTwoIcon
            3 -> mWifiSignalLevelThreeIcon
            4 -> mWifiSignalLevelFourIcon
            else -> throw IllegalArgumentException()
        }

        (findViewById<ImageView>(R.id.imageView_network_connection_status)).setImageDrawable(icon)
    }

    private fun updateEthernetStatus(connected: Boolean) {
        val icon = if (connected) mEthernetConnectedIcon else mEthernetDisconnectedIcon
        (findViewById<ImageView>(R.id.imageView_network_connection_status)).setImageDrawable(icon)
    }

    /**
     * Called last in onReceive, after an icon was chosen, so it only toggles visibility; GONE also
     * frees the icon's layout space.
     */
    private fun show(show: Boolean) {
        val imageView = findViewById<ImageView>(R.id.imageView_network_connection_status)
        imageView.visibility = if (show) View.VISIBLE else View.GONE
    }

    private class NetworkConnectionChangeReceiver(val weakReference: WeakReference<NetworkConnectionIcon>) :
        BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null) {
                return
            }

            // Returns early once the view has been garbage collected.
            val networkConnectionIcon = weakReference.get() ?: return

            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // networkConnections decides visibility at the end; it is cleared when no Wi-Fi or
                // Ethernet state can be shown.
                var networkConnections = true
                var networkConnected = false
                // Before Android M every NetworkInfo is scanned; from M on only the active
                // network's transport is checked.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    val allNetworkInfo = connectivityManager.allNetworkInfo
                    networkConnections = allNetworkInfo != null
                    if (networkConnections) {
                        // Remembers the last Wi-Fi or Ethernet entry seen, so an offline icon of
                        // that type can be shown if none is connected.
                        var networkTypeFound = -1
                        for (networkInfo in allNetworkInfo) {
                            when (networkInfo.type) {
                                ConnectivityManager.TYPE_WIFI -> {
                                    networkTypeFound = ConnectivityManager.TYPE_WIFI

                                    val wifiManager = context.applicationContext
                                        .getSystemService(Context.WIFI_SERVICE) as WifiManager
                                    val wifiInfo = wifiManager.connectionInfo

                                    if (networkInfo.isConnected) {
                                        networkConnected = true
                                        // Maps the RSSI into five buckets, 0 to 4, matching the
                                        // icons.
                                        val signalLevel = WifiManager.calculateSignalLevel(wifiInfo.rssi, 5)
                                        networkConnectionIcon.updateWifiSignalLevel(signalLevel)
                                    }
                                }
                                ConnectivityManager.TYPE_ETHERNET -> {
                                    networkTypeFound = ConnectivityManager.TYPE_ETHERNET
                                    if (networkInfo.isConnected) {
                                        networkConnected = true
                                        networkConnectionIcon.updateEthernetStatus(true)
                                    }
                                }
                            }

                            // Stops at the first connected Wi-Fi or Ethernet entry, so later
                            // entries cannot override it.
                            if (networkConnected)
                                break
                        }
                        // Example: a disconnected Wi-Fi entry followed by a disconnected Ethernet
                        // entry leaves networkTypeFound at Ethernet, so the Ethernet offline icon
                        // shows; with only mobile entries the icon is hidden.
                        if (!networkConnected) {
                            // Keep showing the offline icon of the last known network type
                            when (networkTypeFound) {
                                ConnectivityManager.TYPE_WIFI -> networkConnectionIcon.updateWifiSignalLevel(0)
                                ConnectivityManager.TYPE_ETHERNET -> networkConnectionIcon.updateEthernetStatus(false)
                                else -> networkConnections = false
                            }
                        }
                    }
                }
                else {
                    val allNetworks = connectivityManager.allNetworks
                    networkConnections = allNetworks != null
                    if (networkConnections) {
                        // With no active network the Ethernet offline icon is shown; an active
                        // network that is neither Wi-Fi nor Ethernet, such as cellular, hides the
                        // icon.
                        val activeNetwork = connectivityManager.activeNetwork
                        if (activeNetwork != null) {
                            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                            // The non-null assertion throws if capabilities are unavailable, and
                            // the catch below turns that into a hidden icon.
                            if (networkCapabilities!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                val wifiManager = context.applicationContext
                                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
                                val wifiInfo = wifiManager.connectionInfo

                                val signalLevel = WifiManager.calculateSignalLevel(wifiInfo.rssi, 5)
                                networkConnectionIcon.updateWifiSignalLevel(signalLevel)
                            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                networkConnectionIcon.updateEthernetStatus(true)
                            } else {
                                networkConnections = false
                            }
                        } else {
                            networkConnectionIcon.updateEthernetStatus(false)
                        }
                    }
                }
                networkConnectionIcon.show(networkConnections)
            } catch (throwable: Exception) {
                Logger.e(throwable, "throwable")
                networkConnectionIcon.show(false)
            }
        }
    }
}
