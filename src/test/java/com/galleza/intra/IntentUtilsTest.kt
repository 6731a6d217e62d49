/*
 * Tests the intent launchers against one Robolectric activity, reading each started intent back
 * from its shadow. Documents are written under Documents/Intra on external storage, and the
 * @Before hook empties FileProvider's cached roots before each test. onlyResolvable turns on
 * activity checking and registers a single target, so only that one intent can be started.
 */
package com.galleza.intra

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import com.galleza.intra.utils.IntentUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class IntentUtilsTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val docs = File(Environment.getExternalStorageDirectory(), "Documents/Intra").apply { mkdirs() }

    @Before
    fun forgetStorageRoots() {
        // FileProvider keeps its roots for the process; each Robolectric test has new storage folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    private fun onlyResolvable(intent: Intent) {
        // With checkActivities on, starting an intent that no registered activity can take fails;
        // the no-app cases depend on this.
        shadowOf(app).checkActivities(true)
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
    }

    @Test
    fun archiveIsExtractedNextToTheFileElseOpenedThroughTheDocProvider() {
        val zip = File(docs, "forms.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("leave.txt")); it.write("form".toByteArray()) }
        // A zip is expected to be unpacked beside itself, so leave.txt appears next to forms.zip
        // and a toast names the Intra folder.
        assertTrue(IntentUtils.launchDocument(activity, zip))
        assertEquals("form", File(docs, "leave.txt").readText())
        assertEquals(app.getString(R.string.msg_extracted_to, "Intra"), ShadowToast.getTextOfLatestToast())
        // A file that is not a valid zip is still accepted, but it is handed to a viewer through
        // the DocProvider authority instead.
        assertTrue(IntentUtils.launchDocument(activity, File(docs, "broken.zip").apply { writeText("not a zip") }))
        assertEquals("com.galleza.intra.DocProvider", started().data!!.authority)
    }

    @Test
    fun documentOpensInAViewerThroughTheDocProvider() {
        val pdf = File(docs, "Report.PDF").apply { writeText("%PDF") }
        assertTrue(IntentUtils.launchDocument(activity, pdf))
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The upper-case .PDF extension is expected to map to application/pdf.
        assertEquals("application/pdf", view.type)
        assertEquals("com.galleza.intra.DocProvider", view.data!!.authority)
        // The viewer gets read permission on the content URI, and reading that URI must return the
        // file's bytes.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("%PDF", app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test
    fun noViewerOpensTheStorePageAndUnknownTypesAreRefused() {
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tf.thinkdroid.viewer"))
        onlyResolvable(store)
        // No viewer resolves for the .hwp file, so the launcher is expected to open the store
        // page, which is the only intent made resolvable.
        assertTrue(IntentUtils.launchDocument(activity, File(docs, "memo.hwp").apply { writeText("hwp") }))
        assertEquals(store.data, started().data)

        // An unknown extension, or a name without one, gives false.
        assertFalse(IntentUtils.launchDocument(activity, File(docs, "data.qqq")))
        assertFalse(IntentUtils.launchDocument(activity, File(docs, "noextension")))
    }

    @Test
    fun shareMailDialWebAndSettingsIntents() {
        assertTrue(IntentUtils.launchSend(activity, "Share", "Subject", "Text"))
        // The send intent comes wrapped in a chooser whose EXTRA_INTENT holds the subject and the
        // text.
        val shared = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("Subject", "Text"), listOf(shared.getStringExtra(Intent.EXTRA_SUBJECT), shared.getStringExtra(Intent.EXTRA_TEXT)))

        // A blank subject (" ") is expected to be left out rather than sent.
        assertTrue(IntentUtils.launchEmail(activity, "kim@intra.example", " ", "Hi"))
        val mail = started()
        assertEquals("kim@intra.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertFalse(mail.hasExtra(Intent.EXTRA_SUBJECT))

        IntentUtils.launchDialer(activity, "0212345678")
        assertEquals(Uri.parse("tel:0212345678"), started().data)
        // A number already starting with tel: is expected not to get the prefix twice.
        IntentUtils.launchDialer(activity, "tel:0212345678")
        assertEquals(Uri.parse("tel:0212345678"), started().data)

        IntentUtils.launchWeb(activity, Uri.parse("https://example.org"))
        // launchWeb is expected to set the type text/html on its intent.
        assertEquals("text/html", started().type)
        IntentUtils.launchAppSettings(activity, "com.galleza.intra")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)
    }

    @Test
    fun noAppToTakeTheIntentShowsAToast() {
        shadowOf(app).checkActivities(true)
        // With checkActivities on and nothing registered, both email and dialer return false and
        // each shows its own toast.
        assertFalse(IntentUtils.launchEmail(activity, "kim@intra.example", "", ""))
        assertEquals(app.getString(R.string.intent_no_email_app), ShadowToast.getTextOfLatestToast())
        assertFalse(IntentUtils.launchDialer(activity, "0212345678"))
        assertEquals(app.getString(R.string.intent_no_phone), ShadowToast.getTextOfLatestToast())
    }
}
