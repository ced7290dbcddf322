/*
 * Robolectric tests of Google sign-in from the welcome screen, where ShadowCredentialManager
 * answers the picker with whatever account a test sets. The backend's native-check then either
 * opens the dashboard for a known account or leads to the registration form. The tests also cover
 * form checks and backend errors during registration, the session check at start from a stored
 * cookie, and a dismissed picker or an unreadable token.
 */
package com.ap.autoproshno

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.ap.autoproshno.stubs.ShadowCredentialManager.GoogleAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val backend = TestBackend.fresh()
    /**
     * fresh() clears the backend's accounts, so this account is new and signing in leads to
     * registration.
     */
    private val karim = GoogleAccount("google-karim", "karim@example.com", "Karim Mia")

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * The text fields are taken in semantics order: index 0 is the name and index 1 the school
     * name.
     */
    private fun field(index: Int) = app.onAllNodes(hasSetTextAction())[index]

    private fun dashboardUrl(query: String) = "${backend.baseUrl}/dashboard.html?$query"

    @Test
    fun existingAccountOpensTheDashboard() {
        val webView = app.openDashboard(backend)
        // Name and school come from the account openDashboard stores, with spaces encoded as %20
        // in the query.
        assertEquals(dashboardUrl("username=Rahim%20Uddin&schoolName=Dhaka%20School"), shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun newAccountRegistersAndKeepsTheTypedName() {
        app.tapLogIn(karim)
        app.waitForText("অ্যাকাউন্ট তৈরি করুন")
        // The name field starts with the display name the backend returned from the token's name
        // claim.
        field(0).assert(hasText("Karim Mia"))
        field(0).performTextReplacement("Karim Uddin")
        app.onNodeWithText("অ্যাকাউন্ট খুলুন").performClick()
        // With the school empty, the form stops the click itself: its own message shows, and no
        // register request reaches the backend.
        app.waitForText("Please enter both your name and school name.")
        assertFalse(backend.requests.contains("POST /api/auth/google/register"))

        field(1).performTextReplacement("Chittagong College")
        app.onNodeWithText("অ্যাকাউন্ট খুলুন").performClick()
        assertEquals(dashboardUrl("username=Karim%20Uddin&schoolName=Chittagong%20College"), shadowOf(app.waitForDashboard()).lastLoadedUrl)
        // The backend stored the edited name, not the suggested one.
        assertEquals("Karim Uddin" to "Chittagong College", backend.accounts[karim.subject])

        // Back on the welcome screen, another new account's suggested name does not replace it.
        app.bridge().onWebLogout()
        app.tapLogIn(GoogleAccount("google-salma", "salma@example.com", "Salma Begum"))
        app.waitForText("অ্যাকাউন্ট তৈরি করুন")
        field(0).assert(hasText("Karim Uddin"))
    }

    @Test
    fun registrationErrorShowsTheBackendTextAndKeepsTheInput() {
        app.tapLogIn(karim)
        app.waitForText("অ্যাকাউন্ট তৈরি করুন")
        // Without a session, the register call's cookie maps to no subject, so the backend answers
        // 401 with the text checked next.
        backend.sessions.clear()
        field(1).performTextReplacement("Chittagong College")
        app.onNodeWithText("অ্যাকাউন্ট খুলুন").performClick()
        app.waitForText("Session expired. Please sign in again.")
        // A failed register keeps both inputs and enables the button again for a retry.
        field(0).assert(hasText("Karim Mia"))
        field(1).assert(hasText("Chittagong College"))
        app.onNodeWithText("অ্যাকাউন্ট খুলুন").assertIsEnabled()
    }

    @Test
    fun storedSessionOpensTheDashboardAtStart() {
        app.openDashboard(backend)
        backend.requests.clear()
        // While the backend is held the session check is under way, and the spinner shows.
        synchronized(backend) {
            // serve is synchronized on the backend, so holding its lock keeps the session check
            // waiting while the spinner is checked.
            app.activityRule.scenario.recreate()
            app.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        }
        val webView = app.waitForDashboard()
        // The sid cookie from the earlier sign-in survives the recreate, so the start needs only
        // the session check and no picker.
        assertEquals(listOf("GET /api/auth/session-check"), backend.requests)
        assertEquals(dashboardUrl("username=Rahim%20Uddin&schoolName=Dhaka%20School"), shadowOf(webView).lastLoadedUrl)

        // With no accounts, the session check answers loggedIn false, so the start falls back to
        // the welcome screen.
        backend.accounts.clear()
        app.activityRule.scenario.recreate()
        app.waitForText("লগ ইন")
        assertNull(app.webView())
    }

    @Test
    fun signInErrorsLeaveTheWelcomeScreenUsable() {
        // A null account means the picker is dismissed: its message is not shown, nothing is sent,
        // and the button stays usable.
        app.tapLogIn(null)
        app.waitForIdle()
        app.onNodeWithText("লগ ইন").assertIsEnabled()
        assertTrue(app.onAllNodesWithText("Picker dismissed.").fetchSemanticsNodes().isEmpty())
        assertTrue(backend.requests.isEmpty())

        // A blank subject makes native-check reject the token with 401; the backend's text is
        // shown and both buttons still work.
        app.tapLogIn(GoogleAccount("", "nobody@example.com", "Nobody"))
        app.waitForText("Invalid Google ID token.")
        app.onNodeWithText("লগ ইন").assertIsEnabled()
        app.onNodeWithText("Watch Tutorial on YouTube").assertIsEnabled()
    }
}
