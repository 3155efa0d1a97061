/*
 * Launches the app in landscape and in portrait against one portal process shared by the class.
 * Each run checks that MainActivity holds a single LandscapeHomeFragment, then types through the
 * numeric pad and the letter keyboard. Each test uses its own androidId and closes the app
 * afterwards.
 */
package com.fenletor.gopick

import android.view.View
import android.widget.EditText
import com.fenletor.gopick.portal.PortalProcess
import device.Host
import com.fenletor.gopick.ui.activity.main.MainActivity
import com.fenletor.gopick.ui.fragment.home.LandscapeHomeFragment
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app opens from its launcher and both keyboards type into the display field. */
@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    companion object {
        private lateinit var portal: PortalProcess
        @BeforeClass @JvmStatic fun startPortal() { portal = PortalProcess() }
        @AfterClass @JvmStatic fun stopPortal() = portal.close()
    }

    @After fun close() = Host.close()

    @Test @Config(qualifiers = "land")
    fun opensInLandscapeAndTypes() = opensAndTypes("launch-land")

    @Test @Config(qualifiers = "port")
    fun opensInPortraitAndTypes() = opensAndTypes("launch-port")

    private fun opensAndTypes(androidId: String) {
        Host.launch(androidId, portal.url())
        Host.waitFor("main screen") { Host.top is MainActivity }
        val main = Host.top
        // The same home fragment class is expected in portrait too, and it must be the only
        // fragment.
        assertTrue(main.supportFragmentManager().fragments.single() is LandscapeHomeFragment)
        val display = main.findViewById<EditText>(R.id.edittext_home_display_number_view)
        fun tap(id: Int) = main.findViewById<View>(id).performClick()

        tap(R.id.button_home_numpad_1)      // A
        tap(R.id.button_home_numpad_5)      // 1
        tap(R.id.button_home_numpad_8)      // -
        // Delete removes the last character, "-", which leaves "A1".
        tap(R.id.button_home_numpad_delete)
        assertEquals("A1", display.text.toString())

        tap(R.id.imagebutton_home_keyboard)
        // Lets the keyboard switch take effect before its keys are tapped.
        Host.pump()
        tap(R.id.button_home_keyboard_11)   // Q
        tap(R.id.button_home_keyboard_10)   // 0
        tap(R.id.button_home_delete)
        // The keyboard adds to what the pad typed, and delete removes the "0".
        assertEquals("A1Q", display.text.toString())
    }

    private fun android.app.Activity.supportFragmentManager() =
        (this as androidx.fragment.app.FragmentActivity).supportFragmentManager
}
