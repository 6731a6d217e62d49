/*
 * Tests the dialog helpers against a Host activity that records which button of a
 * MyAlertDialogFragment was pressed, together with the fragment's argument Bundle. shown idles and
 * then takes the last fragment added to the host's fragment manager, so a dialog must be shown
 * before it is asked for. press clicks a button and idles again so that dismissal and callbacks
 * have run before the asserts.
 */
package com.galleza.intra

import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.galleza.intra.ui.dialogs.MyAlertDialogFragment
import com.galleza.intra.utils.DialogHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * The fragment is expected to find these listeners on its host activity, which is why Host
     * implements both interfaces.
     */
    class Host : AppCompatActivity(), MyAlertDialogFragment.OnAlertDialogFragmentPositiveListener,
        MyAlertDialogFragment.OnAlertDialogFragmentNegativeListener {
        val clicks = mutableListOf<String>()
        override fun onAlertDialogPositiveButtonClicked(dialog: AlertDialog, arguments: Bundle) {
            clicks += "ok:" + arguments.getString("item")
        }
        override fun onAlertDialogNegativeButtonClicked(dialog: AlertDialog, arguments: Bundle) {
            clicks += "cancel:" + arguments.getString("item")
        }
    }

    private val host = Robolectric.buildActivity(Host::class.java).setup().get()

    private fun shown(): AlertDialog {
        idle()
        val fragment = host.supportFragmentManager.fragments.last() as MyAlertDialogFragment
        return fragment.dialog as AlertDialog
    }

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        idle()
    }

    @Test
    fun closeOnlyDialogsAndTheirKillActivityVariants() {
        DialogHelper.showAlertDialog(host, R.string.msg_need_permissions)
        val dialog = shown()
        assertEquals(app.getString(R.string.msg_need_permissions), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // A plain alert has only a positive button, so the negative button's text is empty.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.isNullOrEmpty())
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing || host.isFinishing)

        // Unlike the plain alert above, this variant must finish the host once its positive button
        // is pressed.
        DialogHelper.showAlertDialogAndKillActivity(host, "Session ended")
        val killer = shown()
        assertEquals("Session ended", killer.findViewById<TextView>(android.R.id.message)!!.text)
        killer.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(host.isFinishing)
    }

    @Test
    fun confirmDialogHandsItsArgumentsToTheHostActivity() {
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            MyAlertDialogFragment.newInstance(7, R.string.msg_need_permissions, Bundle().apply { putString("item", "n$button") })
                .show(host.supportFragmentManager, "Confirm")
            shown().press(button)
        }
        // BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2, so the loop stores the items n-1 and
        // n-2, and the clicks list echoes them in order.
        assertEquals(listOf("ok:n-1", "cancel:n-2"), host.clicks)
    }

    @Test
    fun okCancelBuilderHasACancelButtonOnlyWhenAsked() {
        // The boolean decides whether a cancel button is added; the click listener does nothing
        // here.
        val okOnly = DialogHelper.initOkCancelDialog(host, "Send?", { _, _ -> }, false).apply { show() }
        assertTrue(okOnly.getButton(DialogInterface.BUTTON_NEGATIVE).text.isNullOrEmpty())
        val okCancel = DialogHelper.initOkCancelDialog(host, "Send?", { _, _ -> }, true).apply { show() }
        assertEquals(app.getString(R.string.action_cancel), okCancel.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        okCancel.press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(okCancel.isShowing)
    }
}
