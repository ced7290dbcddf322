package com.ap.autoproshno

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.ap.autoproshno.stubs.BackendStub
import com.ap.autoproshno.stubs.ShadowCredentialManager
import com.ap.autoproshno.stubs.ShadowCredentialManager.GoogleAccount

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

/** Taps "লগ ইন" with [account] in the picker. */
fun AppRule.tapLogIn(account: GoogleAccount?) {
    ShadowCredentialManager.account = account
    onNodeWithText("লগ ইন").performClick()
}

/** Signs in with an account the backend knows, and waits for the dashboard. */
fun AppRule.openDashboard(backend: BackendStub): WebView {
    backend.accounts[rahim.subject] = "Rahim Uddin" to "Dhaka School"
    tapLogIn(rahim)
    waitUntil(5_000) { webView() != null }
    return webView()!!
}
