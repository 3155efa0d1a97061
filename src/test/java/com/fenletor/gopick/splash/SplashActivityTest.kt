/*
 * Drives the splash start-up end to end under Robolectric against a running portal process. Each
 * test registers a device id over HTTP, or leaves it unregistered, then launches the app through
 * Host with that id and a server URL. It then waits for the main screen, an error dialog or an
 * installer intent. One PortalProcess serves the whole class, so every test uses a device id of
 * its own. Host.close after each test ends the activities and clears the handed-on intents, so
 * nothing leaks into the next test.
 */
package com.fenletor.gopick.splash

import android.content.Intent
import android.widget.TextView
import com.fenletor.gopick.R
import com.fenletor.gopick.common.core.ConfigManager
import com.fenletor.gopick.portal.Gateway
import com.fenletor.gopick.portal.PortalProcess
import com.fenletor.gopick.ui.activity.main.MainActivity
import device.Host
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The start-up checks the device in with the portal and goes on to the main screen. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    companion object {
        /**
         * Started once before the first test and closed after the last, so every test shares this
         * portal's device records.
         */
        private lateinit var portal: PortalProcess
        @BeforeClass @JvmStatic fun startPortal() { portal = PortalProcess() }
        @AfterClass @JvmStatic fun stopPortal() = portal.close()
    }

    @After fun close() = Host.close()

    /**
     * Posts a device record as JSON so the portal knows the id before the app starts. The product
     * defaults to GoPick, and only the product test overrides it.
     */
    private fun register(portal: PortalProcess, id: String, product: String = "GoPick") = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI(portal.url() + "api/devices")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("""{"deviceId":"$id","name":"t","ipAddress":"","product":"$product"}""")).build(),
        HttpResponse.BodyHandlers.ofString())

    /**
     * Waits through Host.waitFor, which fails the test after its default 15 s timeout. It then
     * returns the message text of the newest dialog.
     */
    private fun errorShown(): String {
        Host.waitFor("error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test
    fun registeredDeviceReachesMainScreenAndSavesShopCode() {
        register(portal, "splash-known")
        Host.launch("splash-known", portal.url())
        Host.waitFor("main screen") { Host.top is MainActivity }
        // The shop code stored in preferences comes from the portal's answer for the registered
        // device.
        assertEquals("S001", ConfigManager.configPref.getString(Host.app.getString(R.string.pref_shop_code_key), null))
    }

    @Test
    fun unknownDeviceIsRegisteredAndGoesOn() {
        Host.launch("splash-new", portal.url())
        Host.waitFor("main screen") { Host.top is MainActivity }
        // The device was never registered by the test, so a 200 for its id and the GoPick product
        // show that the app registered it itself.
        val device = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(portal.url() + "api/devices/splash-new")).build(),
            HttpResponse.BodyHandlers.ofString())
        assertEquals(200, device.statusCode())
        assertTrue(device.body().contains("\"product\":\"GoPick\""))
    }

    @Test
    fun portalDownGivesConnectionError() {
        // Binding port 0 takes a free ephemeral port, and use closes the socket at once, so the
        // launch points at a port that likely has no listener.
        val closedPort = ServerSocket(0).use { it.localPort }
        Host.launch("splash-down", "http://127.0.0.1:$closedPort/")
        assertTrue(errorShown().endsWith("(E1001-B)"))
    }

    @Test
    fun aRegisterErrorPageGivesNotRegistered() {
        // The app is pointed at the Gateway's url instead of the portal; the expected dialog code
        // differs from the closed-port case.
        Gateway().use { gateway ->
            Host.launch("splash-gateway", gateway.url)
            assertTrue(errorShown().endsWith("(E1002-B)"))
        }
    }

    @Test
    fun otherProductGivesProductError() {
        register(portal, "splash-other", product = "OtherProduct")
        Host.launch("splash-other", portal.url())
        assertTrue(errorShown().endsWith("(E1003)"))
    }

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        // A second portal reporting the given version code and name; the expected APK file name is
        // built from the name 1.2.3.
        PortalProcess("--version-code", "1621574294", "--version-name", "1.2.3").use { newer ->
            Host.launch("splash-update", newer.url())
            Host.waitFor("installer intent") { Host.handedOn.isNotEmpty() }
            // single fails the test if more than one intent was handed to other apps.
            val install = Host.handedOn.single()
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals(File(ConfigManager.apkFilePath, "GoPick-1.2.3.apk").path, install.data!!.path)
            assertTrue(File(install.data!!.path!!).length() > 0)
            assertTrue(Host.top is MainActivity)
        }
    }
}
