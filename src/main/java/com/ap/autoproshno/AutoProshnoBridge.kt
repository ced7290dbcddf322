/*
 * Exposes two methods to JavaScript running in a WebView. One forwards a logout request to the
 * host callback. The other decodes a Base64 PDF and writes it to the public Downloads folder.
 * savePdfBase64 cleans the file name and decodes the data on the calling thread. It then waits for
 * the ensureStorageAccess callback before writing on a new background thread. Results are reported
 * by toasts posted to the UI thread; both UI hops need the context to be a ComponentActivity, or
 * they are silently skipped.
 */
package com.ap.autoproshno

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class AutoProshnoBridge(
    private val context: Context,
    private val onLogoutRequested: () -> Unit,
) {
    @JavascriptInterface
    fun onWebLogout() {
        (context as? ComponentActivity)?.runOnUiThread {
            onLogoutRequested()
        }
    }

    @JavascriptInterface
    fun savePdfBase64(base64Data: String, fileName: String) {
        // A blank name becomes "paper.pdf", "report" becomes "report.pdf", and "Report.PDF" is
        // kept as is.
        val cleanName = fileName.ifBlank { "paper.pdf" }.let {
            if (it.endsWith(".pdf", ignoreCase = true)) it else "$it.pdf"
        }

        val bytes = try {
            // A decode failure returns before any storage access is requested.
            Base64.decode(base64Data, Base64.DEFAULT)
        } catch (e: Exception) {
            showToast("Download failed: ${e.message}", Toast.LENGTH_LONG)
            return
        }

        ensureStorageAccess(context) { granted ->
            if (!granted) return@ensureStorageAccess
            // The disk write runs on a new thread so that it stays off the thread that delivers
            // the callback.
            Thread {
                try {
                    writePdfToDownloads(bytes, cleanName)
                    showToast("Saved $cleanName to Downloads", Toast.LENGTH_SHORT)
                } catch (e: Exception) {
                    showToast("Download failed: ${e.message}", Toast.LENGTH_LONG)
                }
            }.start()
        }
    }

    private fun writePdfToDownloads(bytes: ByteArray, cleanName: String) {
        // From Android Q the file goes through MediaStore with a relative path; older versions
        // write straight to the directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, cleanName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // While IS_PENDING is 1, the entry stays hidden from other apps until the bytes
                // are written and the flag is cleared below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            // If insert or openOutputStream returns null, nothing is written and the save fails.
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)?.let { uri ->
                (resolver.openOutputStream(uri) ?: throw IOException("could not open $cleanName")).use { it.write(bytes) }
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } ?: throw IOException("could not create $cleanName in Downloads")
        } else {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            val target = File(dir, cleanName)
            // The trailing separator stops a sibling folder such as "Downloads2" from passing the
            // prefix check, so a name that resolves outside the folder is rejected.
            val basePath = dir.canonicalPath + File.separator
            if (!target.canonicalPath.startsWith(basePath)) {
                throw IllegalArgumentException("Invalid file name: $cleanName")
            }
            FileOutputStream(target).use { it.write(bytes) }
        }
    }

    private fun showToast(message: String, duration: Int) {
        (context as? ComponentActivity)?.runOnUiThread {
            Toast.makeText(context, message, duration).show()
        }
    }
}
