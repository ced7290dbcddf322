/*
 * Robolectric tests at SDK 28 of saving a PDF through the bridge and of page downloads, both of
 * which first ask for WRITE_EXTERNAL_STORAGE. Each action opens the system permission request, and
 * answerStoragePermission answers it. A denial leaves nothing written or queued; a grant writes
 * the file straight into the public Downloads folder or queues the DownloadManager request. The
 * backend is seeded with a stored session so the dashboard opens at start.
 */
package com.ap.autoproshno

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Below Android 10 saving and downloading first ask for WRITE_EXTERNAL_STORAGE. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [28])
class StorageBelowAndroid10Test {
    // Google sign-in has no provider on this SDK here, so the dashboard opens from a stored session.
    private val backend = TestBackend.fresh().apply {
        // The cookie's sid maps to rahim and rahim to an account, so the session check at start
        // reports a signed-in user.
        accounts[rahim.subject] = "Rahim Uddin" to "Dhaka School"
        sessions["stored"] = rahim.subject
        CookieManager.getInstance().setCookie(baseUrl, "sid=stored")
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private val pdf = "%PDF-1.4 test".toByteArray()
    /**
     * At this SDK the saved file is expected here, checked as a plain file rather than through
     * MediaStore.
     */
    private val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /** Answers the system's permission dialog that the app has opened. */
    private fun answerStoragePermission(granted: Boolean) {
        // The permission request shows up as an activity started for result, and its intent must
        // ask for the storage permission alone.
        val dialog = shadowOf(app.activity).nextStartedActivityForResult.intent
        val asked = dialog.getStringArrayExtra(PERMISSION_NAMES)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), asked)
        // The grant is recorded before the result arrives, so any permission check made on the
        // result already sees it.
        if (granted) shadowOf(app.activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result code is RESULT_OK for either answer; the grant or denial sits in the results
        // array.
        shadowOf(app.activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
            .putExtra(PERMISSION_NAMES, asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    private companion object {
        // The extra of the system's permission dialog that lists the permissions asked for.
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    }

    @Test
    fun savePdfWritesIntoDownloadsOnceAllowed() {
        app.waitForDashboard()
        val bridge = app.bridge()
        val base64 = Base64.encodeToString(pdf, Base64.DEFAULT)
        bridge.savePdfBase64(base64, "report")
        answerStoragePermission(granted = false)
        // This runs any work queued after the denial before the check that no file appeared.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(File(downloadsDir, "report.pdf").exists())

        // The second save opens the permission request again, so a denial is not kept as a final
        // answer.
        bridge.savePdfBase64(base64, "report")
        answerStoragePermission(granted = true)
        app.waitForToast("Saved report.pdf to Downloads")
        assertArrayEquals(pdf, File(downloadsDir, "report.pdf").readBytes())

        // The name gets .pdf and is then refused as invalid; the toast carries that message and
        // nothing lands one folder up.
        bridge.savePdfBase64(base64, "../x")
        app.waitForToast("Download failed: Invalid file name: ../x.pdf")
        assertFalse(File(downloadsDir.parentFile, "x.pdf").exists())
    }

    @Test
    fun downloadIsQueuedOnceAllowed() {
        val listener = shadowOf(app.waitForDashboard()).downloadListener
        val downloads = shadowOf(app.activity.getSystemService(DownloadManager::class.java))
        val url = "${backend.baseUrl}/files/paper-1"
        // A null content disposition gives no file name, so the request falls back to paper.pdf.
        listener.onDownloadStart(url, "", null, "application/pdf", 10)
        answerStoragePermission(granted = false)
        // A denial queues nothing, and the next download asks again.
        assertEquals(0, downloads.requestCount)

        listener.onDownloadStart(url, "", null, "application/pdf", 10)
        answerStoragePermission(granted = true)
        assertEquals(1, downloads.requestCount)
        assertEquals("paper.pdf", shadowOf(downloads.getRequest(0)).destination.lastPathSegment)
    }
}
