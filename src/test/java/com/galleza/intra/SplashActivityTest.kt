/*
 * Covers the permission gate in front of the app. With location granted, SplashActivity opens
 * MainActivity after three seconds and passes actionUri on. Without it, both screens show the
 * need-permissions dialog, where OK requests App.allPermissions and Cancel finishes.
 * PermissionHelper is also driven on a bare AppCompatActivity, and a denial is followed to the app
 * settings screen. permissionDialog asserts that the latest dialog shows that message, and press
 * clicks a button and drains the main looper so its effects have run.
 */
package com.galleza.intra

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.galleza.intra.ui.MainActivity
import com.galleza.intra.ui.SplashActivity
import com.galleza.intra.utils.PermissionHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private fun permissionDialog(): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.msg_need_permissions), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        return dialog
    }

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    @Test
    fun withPermissionOpensMainAfterThreeSeconds() {
        grantLocation()
        val uri = "https://www.intra.example/m/notice.asp?id=7"
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            Intent(app, SplashActivity::class.java).putExtra("actionUri", uri)).setup().get()
        // After 2900 ms nothing has started, and the next 100 ms reach the 3000 ms delay.
        idleFor(2900)
        assertNull(shadowOf(splash).nextStartedActivity)
        idleFor(100)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(uri, next.getStringExtra("actionUri"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun withoutPermissionOkAsksForItAndCancelFinishes() {
        for (screen in listOf(SplashActivity::class.java, MainActivity::class.java)) {
            val activity: Activity = Robolectric.buildActivity(screen).setup().get()
            press(permissionDialog(), DialogInterface.BUTTON_POSITIVE)
            // The shadow grants nothing until a test does, so the dialog appears and OK requests
            // the whole set of permissions.
            assertArrayEquals(App.allPermissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)
            assertFalse(activity.isFinishing)

            val again: Activity = Robolectric.buildActivity(screen).setup().get()
            press(permissionDialog(), DialogInterface.BUTTON_NEGATIVE)
            assertTrue(again.isFinishing)
        }
    }

    @Test
    fun helperIgnoresAnInterruptedRequestAndAsksAgainAfterACancel() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var acquired = 0
        val helper = PermissionHelper(activity, App.allPermissions) { acquired++ }
        // Empty arrays, as the system reports an interrupted request, must not count as an
        // acquisition.
        helper.onRequestPermissionsResult(1, arrayOf(), IntArray(0))
        assertEquals(0, acquired)

        helper.assertPermissions(false)
        val first = permissionDialog()
        press(first, DialogInterface.BUTTON_NEGATIVE)
        // With this helper, Cancel leaves the activity open. The finishing in the previous test
        // comes from the two screens.
        assertFalse(activity.isFinishing)
        helper.assertPermissions(false)
        // Asking again builds a new dialog rather than reshowing the old one.
        assertNotSame(first, permissionDialog())

        grantLocation()
        // IntArray fills with zeros, and PERMISSION_GRANTED is 0, so this reports every permission
        // as granted.
        helper.onRequestPermissionsResult(1, App.allPermissions, IntArray(App.allPermissions.size))
        assertEquals(1, acquired)
    }

    @Test
    fun onceTheSystemStopsAskingOkOpensTheAppSettings() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        press(permissionDialog(), DialogInterface.BUTTON_POSITIVE)
        val denied = IntArray(App.allPermissions.size) { PackageManager.PERMISSION_DENIED }
        // Once every permission is denied, OK on the dialog opens the app details settings for
        // this package instead of asking again.
        splash.onRequestPermissionsResult(1, App.allPermissions, denied)
        press(permissionDialog(), DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(splash).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals(Uri.parse("package:com.galleza.intra"), settings.data)
    }
}
