/*
 * Runs the start-up as a chain of callbacks. checkPermission leads to checkNetwork, which asks
 * WebServiceTaskChain for the device info. A 404 answer goes to registerDevice, and device info
 * from either request goes to checkDevice. checkDevice saves the shop code, may start the update
 * download and switches to MainActivity. A failure stops the chain in showError, whose button
 * restarts it from checkPermission, so a retry runs every check again.
 */
package com.fenletor.gopick.ui.activity.splash

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat

import com.fenletor.gopick.R
import com.fenletor.gopick.common.Device
import com.fenletor.gopick.common.core.ConfigManager
import com.fenletor.gopick.common.core.ErrorCode
import com.fenletor.gopick.common.model.DeviceInfoModel
import com.fenletor.gopick.common.model.RegisterDevice
import com.fenletor.gopick.utils.ActivityUtils
import com.fenletor.gopick.utils.CommonUtils
import com.fenletor.gopick.webservice.WebServiceListener
import com.fenletor.gopick.webservice.WebServiceTaskChain
import com.fenletor.gopick.widget.OptionMenu

import zlc.season.rxdownload3.core.Mission

/**
 * The start: checks permission and network, checks the device in with the web portal (registering
 * it when unknown), starts an app update when the portal has another version, then goes on to
 * MainActivity. Each failure shows its ErrorCode, and the dialog's button tries again.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<ImageView>(R.id.imageview_splash_option).setOnClickListener { OptionMenu(this, it) }
        checkPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        WebServiceTaskChain.cancelInitRequest()
    }

    /**
     * The storage permission comes first; when it is not yet granted, the chain waits for
     * onRequestPermissionsResult.
     */
    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            checkNetwork()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request gives an empty grantResults array, so firstOrNull yields null,
        // which counts as a refusal.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) checkNetwork()
        else showError(ErrorCode.CHECK_PERMISSION_ERROR, getString(R.string.splash_error_permission))
    }

    @Suppress("DEPRECATION")
    private fun checkNetwork() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network and a network that is not connected both fail here, before any
        // request is sent.
        if (connectivityManager.activeNetworkInfo?.isConnected != true) {
            showError(ErrorCode.CHECK_NETWORK_ERROR, getString(R.string.splash_error_network))
            return
        }
        WebServiceTaskChain.fetchDeviceInfo(object : WebServiceListener<DeviceInfoModel>() {
            override fun run(content: DeviceInfoModel?, status: Boolean, statusCode: Int, msg: String) {
                // The cases are tried in this order: any device info wins, status 0 is taken as no
                // connection, 404 leads to registering the device, and any other code is
                // unexpected.
                when {
                    content != null -> checkDevice(content)
                    statusCode == 0 -> showError(ErrorCode.CONNECTION_ERROR, getString(R.string.splash_error_connection))
                    statusCode == 404 -> registerDevice()
                    else -> showError(ErrorCode.GET_DEVICE_INFO_ERROR, getString(R.string.splash_error_unexpected))
                }
            }
        })
    }

    private fun registerDevice() {
        // Without an IPv4 address the device registers with an empty IP string.
        val model = RegisterDevice(Device.androidId, Build.MODEL, Device.ipAddress ?: "", getString(R.string.app_name))
        WebServiceTaskChain.registerDevice(object : WebServiceListener<DeviceInfoModel>() {
            override fun run(content: DeviceInfoModel?, status: Boolean, statusCode: Int, msg: String) {
                // When registration returns no device info, the dialog shows the server's message,
                // or the fixed text when that message is empty.
                if (content != null) checkDevice(content)
                else showError(ErrorCode.DEVICE_NOT_REGISTERED, msg.ifEmpty { getString(R.string.splash_error_not_registered) })
            }
        }, model)
    }

    private fun checkDevice(info: DeviceInfoModel) {
        val product: String? = info.device.product
        // A missing or empty product counts as a failed registration. A product other than this
        // app's name is refused. Only a match goes on.
        when {
            product.isNullOrEmpty() -> showError(ErrorCode.DEVICE_REGISTER_FAILED, getString(R.string.splash_error_register_failed))
            product != getString(R.string.app_name) -> showError(ErrorCode.CHECK_PRODUCT_NAME_ERROR, getString(R.string.splash_error_product))
            else -> {
                // Putting a null shop code removes the key from the preferences.
                ConfigManager.configPref.edit().putString(getString(R.string.pref_shop_code_key), info.device.shop?.code).apply()
                val versionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
                // Any difference starts a download, not only a newer version. With versionCode 12,
                // a code of "12" is equal and skips it, while "11" and "13" both set up apkMission
                // and start it.
                if (info.appVersion.code != versionCode.toString()) {
                    ConfigManager.apkMission = Mission(info.appVersion.filePath, info.appVersion.file.filename, ConfigManager.apkFilePath, true)
                    ConfigManager.start()
                }
                // Reached whether or not a download was started; the splash does not wait for it.
                ActivityUtils.switchMainActivity(this)
            }
        }
    }

    private fun showError(code: ErrorCode, message: String) {
        // The error code goes in brackets on a new line after the message. The button reruns the
        // whole chain from checkPermission.
        CommonUtils.openDialog(this, R.string.dialog_title_error, "$message\n(${code.code})", false,
            DialogInterface.OnClickListener { _, _ -> checkPermission() })
    }

    companion object {
        private const val REQUEST_PERMISSION = 1
    }
}
