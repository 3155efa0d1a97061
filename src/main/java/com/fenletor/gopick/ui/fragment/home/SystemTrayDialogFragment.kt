/*
 * Shows a full-screen dialog with a one-time snapshot of app version, shop code, network details,
 * server connection and background service state. All values are read once in onViewCreated and
 * written into the inflated layout's text views; nothing in the fragment updates them later.
 * Network fields start as "not available" placeholders and are overwritten only as each lookup
 * succeeds. Any exception during those lookups is logged, and the fields it did not reach keep
 * their placeholders. The close icon dismisses the dialog through a weak reference to the
 * fragment.
 */
package com.fenletor.gopick.ui.fragment.home

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.kevincheng.papercupphone.PaperCupPhone
import com.orhanobut.logger.Logger
import com.fenletor.gopick.R
import com.fenletor.gopick.common.Device
import com.fenletor.gopick.common.core.ConfigManager
import com.fenletor.gopick.common.mqtt.MQTTManager
import java.lang.ref.WeakReference

class SystemTrayDialogFragment: DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.viewgroup_system_tray_detail, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The close listener below captures this weak reference instead of the fragment itself, so
        // the listener holds no strong reference to it.
        val weakThis = WeakReference(this)

        // About Section
        requireView()
            .findViewById<TextView>(R.id.textview_system_tray_detail_about_section_app_version_value)
            .text = "v1.2.2 (1621574293)"

        // Reads the shop code from the config preferences and shows the app name when the key is
        // absent.
        requireView()
            .findViewById<TextView>(R.id.textview_system_tray_detail_about_section_shop_code_value)
            .text = ConfigManager.configPref.getString(getString(R.string.pref_shop_code_key), getString(R.string.app_name))

        // The battery row is hidden by setting both its title and its value to GONE.
        requireView()
            .findViewById<TextView>(R.id.textview_system_tray_detail_about_section_battery_title).visibility =
            View.GONE

        requireView()
            .findViewById<TextView>(R.id.textview_system_tray_detail_about_section_battery_value).visibility =
            View.GONE

        // Network Section
        var networkStatus = getString(R.string.network_connection_noNetwork)
        var networkType = getString(R.string.statusDialog_not_available)
        // The IP address comes from Device, not from the connectivity lookup below, so it is shown
        // even when that lookup fails or finds no network.
        var ipAddress = Device.ipAddress ?: getString(R.string.statusDialog_not_available)
        var ssid = getString(R.string.statusDialog_not_available)
        var wifiChannel = getString(R.string.statusDialog_not_available)
        var wifiSignal = getString(R.string.statusDialog_not_available)

        // A failure partway through keeps every value already assigned. For example, if reading
        // the channel array throws after the SSID is set, the SSID is shown but the channel and
        // signal stay "not available".
        try {
            // When the fragment has no context, the block is skipped and all network fields keep
            // their placeholders.
            context?.let { context ->

                var hasEthernet = false
                var hasWifi = false

                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // On API 23 and above the active network's capabilities are read. Older versions
                // use the deprecated activeNetworkInfo type instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val network = connectivityManager.activeNetwork
                    if (network != null) {
                        networkStatus = getString(R.string.network_connection_connected)

                        val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                        // Ethernet is tested first, so a network that reports both transports
                        // counts as Ethernet.
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            hasEthernet = true
                        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            hasWifi = true
                        }
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val networkInfo = connectivityManager.activeNetworkInfo
                    networkInfo?.let {
                        if (it.type == ConnectivityManager.TYPE_WIFI) {
                            hasWifi = true
                        } else if (it.type == ConnectivityManager.TYPE_ETHERNET) {
                            hasEthernet = true
                        }
                    }
                }

                // Ethernet takes priority, and the SSID, channel and signal are filled in only for
                // Wi-Fi.
                if (hasEthernet) {
                    networkType = getString(R.string.connection_type_ethernet)
                } else if (hasWifi) {
                    networkType = getString(R.string.connection_type_wifi)

                    val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val connectionInfo = wifiManager.connectionInfo
                    // The SSID is reported wrapped in double quotes, so the first and last
                    // characters are dropped. For example, "\"Shop\"" becomes Shop.
                    ssid = connectionInfo.ssid.substring(1, connectionInfo.ssid.length - 1)

                    // Each array entry has the form "frequency:description" and is turned into a
                    // map keyed by frequency in MHz. A malformed entry throws and ends up in the
                    // catch. With duplicate frequencies, toMap keeps the last one.
                    val channels = context.resources
                        .getStringArray(R.array.wifiChannels)
                        .map {
                            val components = it.split(":")
                            val freq = components[0].toInt()
                            val desc = components[1]
                            freq to desc
                        }.toMap()
                    // Finds the scan result whose BSSID matches the connected access point and
                    // looks up its frequency. If there is no match, or the frequency is not in the
                    // map, the placeholder stays.
                    for (scanResult in wifiManager.scanResults) {
                        if (scanResult.BSSID == connectionInfo.bssid) {
                            wifiChannel = channels[scanResult.frequency] ?: wifiChannel
                            break
                        }
                    }

                    // With five levels, calculateSignalLevel returns 0 to 4. An RSSI at the
                    // weakest level gives 0, which falls to the else branch and shows level 0.
                    wifiSignal = when (WifiManager.calculateSignalLevel(connectionInfo.rssi, 5)) {
                        1 -> getString(R.string.wifi_level_1)
                        2 -> getString(R.string.wifi_level_2)
                        3 -> getString(R.string.wifi_level_3)
                        4 -> getString(R.string.wifi_level_4)
                        else -> getString(R.string.wifi_level_0)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(e, "Unexpected Error")
        }

        requireView()
            .findViewById<TextView>(R.id.textview_system_tray_detail_network_section_network_status_value)
            .text = networkStatus

        requireView()
            .findViewById<TextView>(R.id.textview_system_tray_detail_network_section_network_type_value)
            .text = networkType

        requireView()
            .findViewById<TextView>(R.id.textview_system_tray_detail_network_section_ip_address_value)
            .text = ipAddress

        requireView()
            .findViewById<TextView>(R.id.textview_system_tray_detail_network_section_ssid_value)
            .text = ssid

        requireView()
            .findViewById<TextView>(R.id.textview_system_tray_detail_network_section_wifi_channel_value)
            .text = wifiChannel

        requireView()
            .findViewById<TextView>(R.id.textview_system_tray_detail_network_section_wifi_signal_value)
            .text = wifiSignal

        // The MQTT connection flag is read once here, so the label is not updated if the
        // connection changes while the dialog is open.
        val connectionStatus = MQTTManager.shared.isConnected

        requireView()
            .findViewById<TextView>(R.id.textview_system_tray_detail_network_section_server_connection_value)
            .text =
            getString(
                if (connectionStatus) R.string.connection_status_succeeded
                else R.string.connection_status_failed
            )

        // System Section
        val isMqttServiceRunning = PaperCupPhone.isRunning()

        // The service row reflects PaperCupPhone.isRunning() at the moment the dialog is built.
        requireView()
            .findViewById<TextView>(R.id.textview_system_tray_detail_system_section_matt_service_status_value)
            .text =
            getString(
                if (isMqttServiceRunning) R.string.service_is_running_positive
                else R.string.service_is_running_negative
            )

        requireView()
            .findViewById<ImageView>(R.id.imageView_system_tray_close)
            .setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // If the fragment has already been collected, get() returns null and the click
                    // does nothing.
                    weakThis.get()?.dismiss()
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()

        view?.removeCallbacks(null)
    }

    override fun getTheme(): Int {
        // DialogFragment applies this style when it creates the dialog, which makes the dialog
        // full screen.
        return R.style.FullScreenDialog
    }
}
