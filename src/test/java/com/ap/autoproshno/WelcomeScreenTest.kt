/*
 * Robolectric tests of the welcome screen shown at a start with no stored session. Its logo, texts
 * and buttons appear without any backend request, the tutorial button opens YouTube, and
 * buildMixedScriptText gives each script run its own font family.
 */
package com.ap.autoproshno

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.font.ResourceFont
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeScreenTest {
    private val backend = TestBackend.fresh()

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsWelcomeScreenWithoutAskingTheBackend() {
        app.waitForText("লগ ইন")
        app.onNodeWithContentDescription("PaperMaker").assertIsDisplayed()
        app.onNodeWithText("স্কুল পরীক্ষার প্রশ্নপত্র তৈরী করুন মিনিটে").assertIsDisplayed()
        app.onNodeWithText("PaperMaker অ্যাপ এ", substring = true).assertIsDisplayed()
        app.onNodeWithText("লগ ইন").assertIsDisplayed()
        app.onNodeWithText("Watch Tutorial on YouTube").assertIsDisplayed()
        // With no cookie, the start makes no request, not even the session check.
        assertTrue(backend.requests.isEmpty())
    }

    @Test
    fun tutorialButtonOpensYouTube() {
        app.onNodeWithText("Watch Tutorial on YouTube").performClick()
        // The tutorial button starts an ACTION_VIEW intent for the YouTube address.
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://www.youtube.com"), intent.data)
    }

    @Test
    fun mixedScriptTextGivesLatinRunsTheSerifFamily() {
        // The Latin run keeps its inner space, digits and hyphen, while the space before the
        // Bangla word goes into the Bangla run.
        val text = buildMixedScriptText("Class 6-10 পরীক্ষা")
        assertEquals(listOf("Class 6-10", " পরীক্ষা"), text.spanStyles.map { text.text.substring(it.start, it.end) })
        assertEquals(FontFamily.Serif, text.spanStyles[0].item.fontFamily)
        val bangla = text.spanStyles[1].item.fontFamily as FontListFontFamily
        // The Bangla run's family lists the adorsholipi resource first, and an empty input yields
        // empty text.
        assertEquals(R.font.adorsholipi, (bangla.fonts[0] as ResourceFont).resId)
        assertEquals("", buildMixedScriptText("").text)
    }
}
