package com.ap.autoproshno

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.ap.autoproshno.stubs.BackendStub
import com.ap.autoproshno.stubs.ShadowCredentialManager
import com.ap.autoproshno.stubs.ShadowCredentialManager.GoogleAccount
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val rahim = GoogleAccount("google-rahim", "rahim@example.com", "Rahim Uddin")

/** The backend stand-in the app is pointed at, emptied, with no cookies and no Google account set. */
object TestBackend {
    private val server by lazy {
        BackendStub().apply {
            start()
            System.setProperty("app.baseUrl", baseUrl)
        }
    }

    fun fresh(): BackendStub = server.apply {
        accounts.clear()
        sessions.clear()
        requests.clear()
        ShadowCredentialManager.account = null
        CookieManager.getInstance().removeAllCookies(null)
    }
}

fun AppRule.webView(): WebView? = findWebView(activity.window.decorView)

private fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

fun AppRule.waitForDashboard(): WebView {
    waitUntil(5_000) { webView() != null }
    return webView()!!
}

fun AppRule.waitForText(text: String) =
    waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.waitForToast(text: String) =
    waitUntil(5_000) {
        // The bridge posts its toasts to the main looper from a thread of its own.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

/** The object the dashboard page reaches as window.Android. */
fun AppRule.bridge() = shadowOf(webView()).getJavascriptInterface("Android") as AutoProshnoBridge

/** Taps "লগ ইন", once the startup check has shown it, with [account] in the picker. */
fun AppRule.tapLogIn(account: GoogleAccount?) {
    ShadowCredentialManager.account = account
    waitForText("লগ ইন")
    onNodeWithText("লগ ইন").performClick()
}

/** Signs in with an account the backend knows, and waits for the dashboard. */
fun AppRule.openDashboard(backend: BackendStub): WebView {
    backend.accounts[rahim.subject] = "Rahim Uddin" to "Dhaka School"
    tapLogIn(rahim)
    return waitForDashboard()
}
