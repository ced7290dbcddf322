/*
 * Robolectric tests of the dashboard that MainActivity shows once openDashboard signs in with an
 * account the backend knows. They check the WebView's settings and its "Android" bridge, and back
 * navigation through the page history. They also check logging out from the page, saving PDFs sent
 * through the bridge into MediaStore Downloads, and page downloads handed to DownloadManager with
 * the session cookie.
 */
package com.ap.autoproshno

import android.app.DownloadManager
import android.content.ContentUris
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * This field is built before the rule launches MainActivity, so the first fresh() call sets
     * app.baseUrl before the activity starts. Each test then begins with no accounts, sessions,
     * requests or cookies.
     */
    private val backend = TestBackend.fresh()

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun dashboardRunsThePageAndGoesBackInItsHistory() {
        val webView = app.openDashboard(backend)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // The page reaches this object as window.Android, and bridge() looks it up under the same
        // name.
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is AutoProshnoBridge)

        // The page moves on, as the engine would report it.
        val page = "${backend.baseUrl}/papers.html"
        // Two entries, the dashboard URL and then the papers page, give the WebView a page to go
        // back to.
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).pushEntryToHistory(page)
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        app.waitForIdle()
        // With history to go back through, the back press must call goBack once and leave the
        // activity open, as the two checks below require.
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(app.activity.isFinishing)
    }

    @Test
    fun webLogoutReturnsToWelcomeAndForgetsTheSession() {
        app.openDashboard(backend)
        // The test calls this directly, as the page would through window.Android.
        app.bridge().onWebLogout()
        app.waitForText("লগ ইন")
        assertNull(app.webView())
        // The sid cookie set by the backend at sign-in is removed along with the WebView.
        assertNull(CookieManager.getInstance().getCookie(backend.baseUrl))

        // After a recreate with no cookie, the welcome screen returns without any request, not
        // even the session check.
        backend.requests.clear()
        app.activityRule.scenario.recreate()
        app.waitForText("লগ ইন")
        assertTrue(backend.requests.isEmpty())
    }

    @Test
    fun savePdfWritesToDownloadsThroughMediaStore() {
        app.openDashboard(backend)
        val bridge = app.bridge()
        val resolver = shadowOf(app.activity.contentResolver)
        val pdf = "%PDF-1.4 test".toByteArray()
        // Each pair maps the given name to the saved name. An empty name becomes paper.pdf, a name
        // without the extension gets .pdf added, and one already ending in .PDF keeps its own
        // case.
        val names = listOf("" to "paper.pdf", "report" to "report.pdf", "Report.PDF" to "Report.PDF")
        for ((index, case) in names.withIndex()) {
            val (name, saved) = case
            // Robolectric numbers the inserted entries 1, 2, 3...
            val written = ByteArrayOutputStream()
            // The insert for case index 0 gets id 1, so this stream receives the bytes the bridge
            // writes for that case.
            resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, index + 1L), written)
            bridge.savePdfBase64(Base64.encodeToString(pdf, Base64.DEFAULT), name)
            app.waitForToast("Saved $saved to Downloads")
            // The last insert and update belong to this case. The row names the file, the type and
            // the Downloads folder, the stream holds the exact bytes, and the closing update sets
            // IS_PENDING to 0.
            val inserted = resolver.insertStatements.last().contentValues
            assertEquals(saved, inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            assertEquals("application/pdf", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE))
            assertEquals(Environment.DIRECTORY_DOWNLOADS, inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            assertArrayEquals(pdf, written.toByteArray())
            assertEquals(0, resolver.updateStatements.last().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        }

        val inserts = resolver.insertStatements.size
        // Bad input fails at decoding: the toast reports it and the insert count stays the same,
        // so no empty entry is added to Downloads.
        bridge.savePdfBase64("not base64!", "bad")
        app.waitForToast("Download failed: bad base-64")
        assertEquals(inserts, resolver.insertStatements.size)
    }

    @Test
    fun pageDownloadsGoToDownloadManagerWithTheSessionCookie() {
        // Downloads started by the page go through the WebView's download listener.
        val listener = shadowOf(app.openDashboard(backend)).downloadListener
        val url = "${backend.baseUrl}/files/paper-1"
        // A filename with a folder part keeps only its last segment, paper 1.pdf. A bare .. name
        // with no type falls back to paper.pdf, which is checked at the end.
        listener.onDownloadStart(url, "", "attachment; filename=\"dir/paper 1.pdf\";", "application/pdf", 10)
        listener.onDownloadStart(url, "", "attachment; filename=..", "", 10)

        val downloads = shadowOf(app.activity.getSystemService(DownloadManager::class.java))
        assertEquals(2, downloads.requestCount)
        val first = shadowOf(downloads.getRequest(0))
        assertEquals(url, first.uri.toString())
        assertEquals("application/pdf", first.mimeType)
        // This is the sid set by native-check during sign-in, and the request carries it as its
        // only header.
        val cookie = CookieManager.getInstance().getCookie(url)
        assertTrue(cookie.startsWith("sid="))
        assertEquals("Cookie" to cookie, first.requestHeaders.single().let { it.first to it.second })
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, first.notificationVisibility)
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The destination is the public Downloads folder plus the cleaned name; the concatenation
        // expects the folder's URI path to end with a slash.
        assertEquals("${downloadsDir.toURI().path}paper 1.pdf", first.destination.path)
        assertEquals("paper.pdf", shadowOf(downloads.getRequest(1)).destination.lastPathSegment)
    }
}
