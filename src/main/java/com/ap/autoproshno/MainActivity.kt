/*
 * Runs the app's sign-in flow in Compose and ends in a full-screen WebView dashboard. At startup
 * it asks the server whether the cookies already in the WebView cookie store form a live session.
 * If not, it shows a native welcome screen, where a Google ID token is posted to the server, and
 * new accounts then fill in a name and institution form. Every success produces a dashboard URL,
 * and that one state value swaps the native screens for the WebView. All HTTP helpers read from
 * and write to the same CookieManager entry for BASE_URL, so the WebView opens the dashboard under
 * the session the native calls set up.
 */
package com.ap.autoproshno

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.res.painterResource
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Origin for every API call and for the dashboard page, and the URL under which cookies are stored
 * and read back. The system property app.baseUrl overrides it.
 */
private val BASE_URL                   = System.getProperty("app.baseUrl", "https://papermaker.example")
/**
 * Passed as the server client ID on the Google ID option, so the ID token the picker returns is
 * issued for this client.
 */
private const val WEB_CLIENT_ID        = "YOUR_WEB_CLIENT_ID"
private const val YOUTUBE_TUTORIAL_URL = "https://www.youtube.com"

/**
 * The same font file is registered under three weights, so Normal, Medium and Bold requests all
 * resolve to this one file.
 */
private val AdorshoLipiFontFamily = FontFamily(
    Font(R.font.adorsholipi, FontWeight.Normal),
    Font(R.font.adorsholipi, FontWeight.Medium),
    Font(R.font.adorsholipi, FontWeight.Bold)
)
/**
 * Used only for the ASCII letter and digit runs that buildMixedScriptText picks out of otherwise
 * Bengali strings.
 */
private val EnglishSerifFontFamily = FontFamily.Serif

/**
 * Walks the regex matches in order and builds one AnnotatedString with alternating spans: the text
 * between matches gets the Bengali family and each match gets the English family.
 */
internal fun buildMixedScriptText(
    rawText: String,
    banglaFontFamily: FontFamily = AdorshoLipiFontFamily,
    englishFontFamily: FontFamily = EnglishSerifFontFamily
): AnnotatedString {
    // Matches ASCII alphanumerics that may be joined to further alphanumerics by a single space,
    // dot, underscore or hyphen. For "Class 6-10 পরীক্ষা" it matches "Class 6-10", and the
    // following space and Bengali word go to the Bengali span. Bengali digits such as ৬ are
    // outside [0-9], so they stay in the Bengali font.
    val englishRun = Regex("[A-Za-z0-9]+(?:[\\s._-][A-Za-z0-9]+)*")
    return buildAnnotatedString {
        // index is the first character not yet appended, so each character is emitted exactly
        // once.
        var index = 0
        englishRun.findAll(rawText).forEach { match ->
            if (match.range.first > index) {
                withStyle(SpanStyle(fontFamily = banglaFontFamily)) {
                    append(rawText.substring(index, match.range.first))
                }
            }
            withStyle(SpanStyle(fontFamily = englishFontFamily)) {
                append(match.value)
            }
            // range.last is inclusive, so adding 1 moves past the match. A match over 0..3 sets
            // index to 4.
            index = match.range.last + 1
        }
        // Appends whatever follows the last match. For empty input nothing is appended and the
        // result is an empty AnnotatedString.
        if (index < rawText.length) {
            withStyle(SpanStyle(fontFamily = banglaFontFamily)) {
                append(rawText.substring(index))
            }
        }
    }
}

/**
 * On API 29 and above this returns true without checking any permission. Below that, the result is
 * whether WRITE_EXTERNAL_STORAGE has been granted at runtime.
 */
fun hasStorageAccess(context: Context) =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) true
    else ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED

/**
 * Calls onResult(true) immediately when access already exists. Otherwise it hands the same
 * callback to MainActivity.requestStoragePermission, which decides when and how the outcome is
 * reported.
 */
fun ensureStorageAccess(context: Context, onResult: (Boolean) -> Unit) {
    if (hasStorageAccess(context)) {
        onResult(true)
        return
    }
    // The cast needs the context itself to be a MainActivity. Any other Context, including a
    // wrapper around the activity, reports false and the caller's action does not run.
    val activity = context as? MainActivity ?: run {
        onResult(false)
        return
    }
    activity.requestStoragePermission(onResult)
}

class MainActivity : ComponentActivity() {
    // The callback of the storage request under way; it is handed the user's answer.
    private var storagePermissionResult: ((Boolean) -> Unit)? = null
    private val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            storagePermissionResult?.invoke(granted)
            storagePermissionResult = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = ComposableSingletonsMainActivityKt.appContent)
    }

    fun requestStoragePermission(onResult: (Boolean) -> Unit) {
        storagePermissionResult = onResult
        storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}

/** What native-check answers: an existing account's name and institution, or a suggested name. */
data class NativeAuthCheckResult(
    val exists:        Boolean,
    val username:      String = "",
    val schoolName:    String = "",
    val suggestedName: String = ""
)

/**
 * Uri.encode percent-encodes both query values, so spaces, ampersands and Bengali characters
 * cannot break the query. For example, "A & B" becomes "A%20%26%20B".
 */
private fun buildDashboardUrl(username: String, schoolName: String): String =
    "$BASE_URL/dashboard.html" +
            "?username=${Uri.encode(username)}" +
            "&schoolName=${Uri.encode(schoolName)}"

/**
 * Holds all auth state for the screen and picks what to show. Order of precedence: the WebView
 * once a dashboard URL exists, then the startup spinner, then the registration form, then the
 * welcome screen.
 */
@Composable
fun AppAuthFlowScreen(modifier: Modifier = Modifier) {
    val context                     = LocalContext.current
    // The unchecked cast requires this composable to be hosted directly in a ComponentActivity.
    // The credential picker is shown from that activity.
    val activity                    = context as ComponentActivity
    val coroutineScope              = rememberCoroutineScope()
    // Remembered so one CredentialManager instance survives recompositions.
    val credentialManager           = remember { CredentialManager.create(activity) }
    // A non-null value is the only switch into the WebView; setting it back to null returns to the
    // native screens.
    var dashboardUrl                by remember { mutableStateOf<String?>(null) }
    var showRegistration            by remember { mutableStateOf(false) }
    // Starts true so a spinner shows instead of the welcome screen until the startup session check
    // finishes.
    var checkingExistingSession     by remember { mutableStateOf(true) }
    // Guards both network actions against running twice at once, and disables the buttons and text
    // fields while set.
    var isLoading                   by remember { mutableStateOf(false) }
    var errorMessage                by remember { mutableStateOf<String?>(null) }
    var registerName                by remember { mutableStateOf("") }
    var registerInstitution         by remember { mutableStateOf("") }

    // Only sets state; the next recomposition takes the early-return branch that composes
    // WebAppScreen.
    fun openDashboard(name: String, inst: String) {
        dashboardUrl = buildDashboardUrl(name, inst)
    }

    // Typed registration text is kept, but all cookies are removed. The next startup check
    // therefore finds an empty cookie string and returns without a network call. flush writes the
    // cleared cookie store to persistent storage.
    fun returnToNativeLandingPage() {
        dashboardUrl                = null
        showRegistration            = false
        errorMessage                = null
        CookieManager.getInstance().apply {
            removeAllCookies(null)
            flush()
        }
    }

    // ── Launch Google account picker ──────────────────────────────────────────
    fun launchAccountPicker() {
        // Returning early makes repeated taps harmless while a request is in flight.
        if (isLoading) return
        errorMessage = null
        // The coroutine runs in the composition's scope; each server helper switches to
        // Dispatchers.IO on its own.
        coroutineScope.launch {
            isLoading = true
            try {
                // setFilterByAuthorizedAccounts(false) offers every Google account on the device,
                // not only ones used before with this client. With auto-select disabled, the user
                // must always tap an account.
                val googleIdOption = GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(WEB_CLIENT_ID)
                    .setAutoSelectEnabled(false)
                    .build()

                // Suspends until the user picks an account or the request fails. Dismissal and
                // failures arrive as the exceptions caught below.
                val credResponse = credentialManager.getCredential(
                    context = activity,
                    request = GetCredentialRequest.Builder()
                        .addCredentialOption(googleIdOption)
                        .build()
                )

                val credential = credResponse.credential
                // Only a Google ID token credential carries an idToken. Anything else sets a
                // message and leaves the coroutine, and finally still clears isLoading.
                if (credential !is CustomCredential ||
                    credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    errorMessage = "Unsupported Google credential returned."
                    return@launch
                }

                // createFrom reads the ID token out of the credential's data bundle.
                val googleCred = GoogleIdTokenCredential.createFrom(credential.data)
                // The server decides whether this Google account already has an account. A non-2xx
                // reply throws, carrying the server's error text.
                val authCheckResult = checkAccountWithServer(googleCred.idToken)
                if (authCheckResult.exists) {
                    // Existing user → go to dashboard via WebView
                    openDashboard(
                        name = authCheckResult.username,
                        inst = authCheckResult.schoolName
                    )
                } else {
                    // New account → show name + institution fields on native screen
                    if (registerName.isBlank() && authCheckResult.suggestedName.isNotBlank()) {
                        // The Google-suggested name is filled in only when the field is blank, so
                        // a second sign-in attempt does not overwrite a name the user typed.
                        registerName = authCheckResult.suggestedName
                    }
                    // Nothing is sent yet; registration waits for submitRegistration with the
                    // institution filled in.
                    showRegistration = true
                }
            } catch (_: GetCredentialCancellationException) {
                // User dismissed picker, do nothing
            } catch (error: GetCredentialException) {
                // When the exception has no message, error.type from the credentials library is
                // shown instead.
                errorMessage = error.message ?: "Sign-in failed (${error.type})."
            } catch (error: Exception) {
                // Also catches network and JSON failures and the IllegalStateException from
                // checkAccountWithServer, whose message is the server's "error" field.
                errorMessage = error.message ?: "Failed to verify account."
            } finally {
                // Runs on every exit path, including the early return for an unsupported
                // credential, so the buttons always re-enable.
                isLoading = false
            }
        }
    }

    // ── Submit new registration (name + institution) ──────────────────────────
    fun submitRegistration() {
        if (isLoading) return
        // Both values are trimmed before checking and sending, so whitespace-only input counts as
        // empty and is never sent.
        val name = registerName.trim()
        val inst = registerInstitution.trim()
        if (name.isEmpty() || inst.isEmpty()) {
            errorMessage = "Please enter both your name and school name."
            return
        }
        errorMessage = null
        coroutineScope.launch {
            isLoading = true
            try {
                // first and second are the server's stored name and institution; when the reply
                // omits them, the submitted values are used.
                val registered = registerAccountOnServer(name, inst)
                openDashboard(registered.first, registered.second)
            } catch (error: Exception) {
                // Any failure leaves the form on screen with the typed values intact, so the user
                // can resubmit.
                errorMessage = error.message ?: "Registration failed."
            } finally {
                isLoading = false
            }
        }
    }

    // ── Check existing session silently on startup ────────────────────────────
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once while this composable stays in composition, and every
        // failure here is swallowed.
        try {
            // Null means there is no usable session, so the landing screen stays.
            checkExistingSessionWithServer()?.let { (name, inst) ->
                openDashboard(name, inst)
            }
        } catch (_: Exception) {
            // A failed session check leaves the user on the landing screen
        } finally {
            // Cleared in finally so the spinner always gives way to the welcome screen, even after
            // an exception.
            checkingExistingSession = false
        }
    }

    // Once a URL exists only the WebView is composed, and the return keeps the native Box out of
    // composition.
    if (dashboardUrl != null) {
        WebAppScreen(
            url         = dashboardUrl!!,
            onLoggedOut = { returnToNativeLandingPage() },
            modifier    = modifier
        )
        return
    }

    // ── Native landing screen ─────────────────────────────────────────────────
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(horizontal = 24.dp, vertical = 28.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The branch order sets precedence: the startup spinner hides both forms until the session
        // check ends.
        when {
            checkingExistingSession -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.Black
                )
            }
            showRegistration -> {
                RegistrationScreenContent(
                    nameInput          = registerName,
                    onNameChange       = { registerName = it },
                    schoolInput = registerInstitution,
                    onSchoolChange = { registerInstitution = it },
                    isLoading          = isLoading,
                    errorMessage       = errorMessage,
                    onSubmit           = { submitRegistration() }
                )
            }
            else -> {
                // The tutorial link opens through ACTION_VIEW, so whichever installed app handles
                // the URL shows it.
                WelcomeScreenContent(
                    isLoading       = isLoading,
                    errorMessage    = errorMessage,
                    onGoogleSignIn  = { launchAccountPicker() },
                    onYoutubeTutorial = {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE_TUTORIAL_URL))
                        )
                    }
                )
            }
        }
    }
}

// ── WELCOME SCREEN CONTENT ────────────────────────────────────────────────────
@Composable
private fun WelcomeScreenContent(
    isLoading:          Boolean,
    errorMessage:       String?,
    onGoogleSignIn:     () -> Unit,
    onYoutubeTutorial:  () -> Unit
) {
    // Fixed spacers set the top and bottom gaps. The weighted spacers split the remaining height
    // 0.75 to 1.1, so the text sits above centre with a larger gap before the buttons.
    Column(
        modifier            = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(24.dp))

        Image(
            painter             = painterResource(R.drawable.ap_logo),
            contentDescription  = "PaperMaker",
            modifier            = Modifier
                .fillMaxWidth(0.72f)
                .height(88.dp),
            contentScale        = ContentScale.Fit
        )

        Spacer(modifier = Modifier.weight(0.75f))

        // Every character here is Bengali, so the regex finds no match and the whole string takes
        // the Bengali family.
        Text(
            text          = buildMixedScriptText("স্কুল পরীক্ষার প্রশ্নপত্র তৈরী করুন মিনিটে"),
            modifier      = Modifier.fillMaxWidth(),
            color         = Color.Black,
            fontSize      = 32.sp,
            fontWeight    = FontWeight.Bold,
            textAlign     = TextAlign.Center,
            lineHeight    = 42.sp
        )

        Spacer(modifier = Modifier.height(20.dp))

        // Here the leading Latin word gets the serif family and the rest the Bengali family. The
        // Bengali numerals stay Bengali because the regex accepts only ASCII digits.
        Text(
            text          = buildMixedScriptText(
                "PaperMaker অ্যাপ এ ৬ষ্ঠ থেকে ১০ম শ্রেণি পর্যন্ত সকল বিভাগের স্কুল ভিত্তিক সকল পরীক্ষার প্রশ্নপত্র তৈরি করুন খুব সহজেই।"
            ),
            modifier      = Modifier.fillMaxWidth(),
            color         = Color.Black,
            fontSize      = 16.sp,
            fontWeight    = FontWeight.Normal,
            textAlign     = TextAlign.Center,
            lineHeight    = 26.sp
        )

        Spacer(modifier = Modifier.weight(1.1f))

        // RoundedCornerShape(50) is a 50 percent corner, giving pill-shaped ends. The disabled
        // colors keep the button dark and readable while a request runs.
        Button(
            onClick        = onGoogleSignIn,
            enabled        = !isLoading,
            shape          = RoundedCornerShape(50),
            colors         = ButtonDefaults.buttonColors(
                containerColor        = Color.Black,
                contentColor          = Color.White,
                disabledContainerColor = Color.Black.copy(alpha = 0.6f),
                disabledContentColor  = Color.White
            ),
            contentPadding = PaddingValues(horizontal = 42.dp, vertical = 12.dp)
        ) {
            // The inline spinner appears beside the label only while isLoading is set.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier    = Modifier.size(18.dp),
                    color       = Color.White,
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text       = buildMixedScriptText("লগ ইন"),
                fontSize   = 18.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Disabled during loading as well, so leaving the app cannot interrupt a sign-in that is
        // in flight.
        OutlinedButton(
            onClick        = onYoutubeTutorial,
            modifier       = Modifier.fillMaxWidth(),
            enabled        = !isLoading,
            shape          = RoundedCornerShape(50),
            colors         = ButtonDefaults.outlinedButtonColors(
                containerColor = Color.White,
                contentColor   = Color.Black
            ),
            border         = BorderStroke(
                1.dp,
                Color(0xFFE5E5E5)
            ),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp)
        ) {
            BlackYouTubeIcon(
                modifier = Modifier
                    .width(28.dp)
                    .height(20.dp)
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text       = "Watch Tutorial on YouTube",
                fontSize   = 15.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // Errors from either sign-in or session handling are shown under the buttons. The welcome
        // and registration screens share the same errorMessage.
        if (errorMessage != null) {
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text      = errorMessage,
                color     = MaterialTheme.colorScheme.error,
                fontSize  = 13.sp,
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
    }
}

// ── YOUTUBE ICON ──────────────────────────────────────────────────────────────
@Composable
internal fun BlackYouTubeIcon(modifier: Modifier = Modifier) {
    // All coordinates are fractions of the canvas size, so the icon scales with whatever width and
    // height the caller gives it.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Rounded rectangle body
        drawRoundRect(
            color        = Color.Black,
            topLeft      = Offset.Zero,
            size         = Size(w, h),
            cornerRadius = CornerRadius(h * 0.28f)
        )
        // White play triangle
        val path = Path().apply {
            // The triangle runs from 39 to 69 percent of the width and is centred vertically
            // between 28 and 72 percent. At 28 by 20 dp its tip lands at (19.32, 10) dp, and the
            // corner radius is 0.28 × 20 = 5.6 dp.
            moveTo(w * 0.39f, h * 0.28f)
            lineTo(w * 0.69f, h * 0.50f)
            lineTo(w * 0.39f, h * 0.72f)
            close()
        }
        drawPath(path, Color.White)
    }
}

// ── REGISTRATION SCREEN CONTENT ───────────────────────────────────────────────
@Composable
private fun RegistrationScreenContent(
    nameInput:      String,
    onNameChange:   (String) -> Unit,
    schoolInput: String,
    onSchoolChange: (String) -> Unit,
    isLoading:      Boolean,
    errorMessage:   String?,
    onSubmit:       () -> Unit
) {
    // Scrolling plus imePadding keeps both fields and the submit button reachable when the
    // keyboard takes up the lower screen.
    Column(
        modifier            = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding(),
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(32.dp))
        Text(
            text          = buildMixedScriptText("অ্যাকাউন্ট তৈরি করুন"),
            modifier      = Modifier.fillMaxWidth(),
            color         = Color.Black,
            fontSize      = 32.sp,
            fontWeight    = FontWeight.Bold,
            textAlign     = TextAlign.Center,
            lineHeight    = 42.sp
        )

        Spacer(modifier = Modifier.height(36.dp))

        // ── Name field ───────────────────────────────────────────────────────
        Text(
            text       = buildMixedScriptText("নাম:"),
            color      = Color.Black,
            fontSize   = 18.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Disabled while loading so the values cannot change during a submit. Typed text uses the
        // Bengali font family.
        OutlinedTextField(
            value         = nameInput,
            onValueChange = onNameChange,
            modifier      = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled      = !isLoading,
            readOnly      = false,
            textStyle     = MaterialTheme.typography.bodyLarge.copy(
                fontFamily = AdorshoLipiFontFamily,
                fontSize   = 16.sp
            ),
            placeholder   = { Text("আপনার পূর্ণ নাম লিখুন") },
            singleLine    = true,
            shape         = RoundedCornerShape(12.dp)
        )

        Spacer(modifier = Modifier.height(24.dp))

        // ── Institution field ─────────────────────────────────────────────────
        Text(
            text       = buildMixedScriptText("প্রতিষ্ঠানের নাম:"),
            color      = Color.Black,
            fontSize   = 18.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Edits go through onSchoolChange into registerInstitution in the parent; this composable
        // holds no state of its own.
        OutlinedTextField(
            value         = schoolInput,
            onValueChange = onSchoolChange,
            modifier      = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled      = !isLoading,
            readOnly      = false,
            textStyle     = MaterialTheme.typography.bodyLarge.copy(
                fontFamily = AdorshoLipiFontFamily,
                fontSize   = 16.sp
            ),
            placeholder   = { Text("আপনার প্রতিষ্ঠানের নাম লিখুন") },
            singleLine    = true,
            shape         = RoundedCornerShape(12.dp)
        )

        Spacer(modifier = Modifier.height(36.dp))

        Box(
            modifier          = Modifier.fillMaxWidth(),
            contentAlignment  = Alignment.Center
        ) {
            // onSubmit does its own validation and sets errorMessage; the button only reflects
            // isLoading.
            Button(
                onClick        = onSubmit,
                modifier       = Modifier.height(54.dp),
                enabled        = !isLoading,
                shape          = RoundedCornerShape(50),
                colors         = ButtonDefaults.buttonColors(
                    containerColor        = Color.Black,
                    contentColor          = Color.White,
                    disabledContainerColor = Color.Black.copy(alpha = 0.6f),
                    disabledContentColor  = Color.White
                ),
                contentPadding = PaddingValues(horizontal = 42.dp, vertical = 14.dp)
            ) {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier    = Modifier.size(18.dp),
                        color       = Color.White,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text       = buildMixedScriptText("অ্যাকাউন্ট খুলুন"),
                    fontSize   = 18.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        // Shows validation messages and server registration errors from submitRegistration.
        if (errorMessage != null) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text      = errorMessage,
                modifier  = Modifier.fillMaxWidth(),
                color     = MaterialTheme.colorScheme.error,
                fontSize  = 13.sp,
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(24.dp))
    }
}

// ── HELPERS ───────────────────────────────────────────────────────────────────

private fun syncCookiesToWebView(conn: HttpURLConnection) {
    // Reading headerFields makes HttpURLConnection send the request if it has not been sent yet.
    // Every Set-Cookie value is stored against BASE_URL, and flush persists it so the WebView and
    // later runs see it.
    val cm          = CookieManager.getInstance()
    cm.setAcceptCookie(true)
    conn.headerFields["Set-Cookie"]?.forEach { cookieHeader ->
        cm.setCookie(BASE_URL, cookieHeader)
    }
    cm.flush()
}

/**
 * getCookie returns null when nothing is stored; orEmpty turns that into "", which the callers
 * test for.
 */
private fun currentWebViewCookies(): String =
    CookieManager.getInstance().getCookie(BASE_URL).orEmpty()

// Checks if a session cookie already exists on the server → returns (name, inst) or null
private suspend fun checkExistingSessionWithServer(): Pair<String, String>? =
    withContext(Dispatchers.IO) {
        // With no stored cookies there can be no session, so this returns null without any network
        // call.
        val cookies = currentWebViewCookies()
        if (cookies.isEmpty()) return@withContext null
        val conn = (URL("$BASE_URL/api/auth/session-check")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Cookie", cookies)
        }
        // The response headers, and with them any refreshed session cookie, are copied into the
        // cookie store before the status is read.
        syncCookiesToWebView(conn)
        val code   = conn.responseCode
        // Non-2xx replies are read from errorStream, which may be null; the chain then falls back
        // to an empty body.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body   = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        if (code !in 200..299 || body.isBlank()) return@withContext null
        val json = JSONObject(body)
        // For {"loggedIn":true,"user":{"name":"A"}} the result is ("A", ""). A user whose name and
        // instName are both blank yields null, and malformed JSON throws to the caller.
        if (!json.optBoolean("loggedIn", false)) return@withContext null
        val userObj = json.optJSONObject("user") ?: return@withContext null
        val name    = userObj.optString("name", "")
        val inst    = userObj.optString("instName", "")
        if (name.isBlank() && inst.isBlank()) null else Pair(name, inst)
    }

// Verifies Google ID token with server → returns next step (register or go to dashboard)
private suspend fun checkAccountWithServer(idToken: String): NativeAuthCheckResult =
    withContext(Dispatchers.IO) {
        // Any existing cookies are sent with the request, and the Set-Cookie headers from the
        // reply are copied back so the WebView shares the resulting session.
        val conn = (URL("$BASE_URL/api/auth/google/native-check")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput      = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val cookies = currentWebViewCookies()
            if (cookies.isNotEmpty()) setRequestProperty("Cookie", cookies)
        }
        val body = JSONObject().apply { put("idToken", idToken) }.toString()
        // The body must be written before responseCode is read; use closes the stream, which
        // completes the request body.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
        syncCookiesToWebView(conn)
        val code    = conn.responseCode
        val stream  = if (code in 200..299) conn.inputStream else conn.errorStream
        val rawBody = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        // A blank body becomes an empty object, so the error path still produces a message. For
        // example, a 500 with no body throws "Auth check failed (500)".
        val json = if (rawBody.isBlank()) JSONObject() else JSONObject(rawBody)
        if (code !in 200..299) {
            throw IllegalStateException(json.optString("error", "Auth check failed ($code)"))
        }
        // A missing "exists" key counts as false, which sends the user to registration.
        if (json.optBoolean("exists", false)) {
            // Existing user → skip name/inst input, go directly to dashboard
            val userObj = json.optJSONObject("user") ?: JSONObject()
            NativeAuthCheckResult(
                exists        = true,
                username      = userObj.optString("name", ""),
                schoolName    = userObj.optString("instName", "")
            )
        } else {
            // New account → prefill suggested name from Google, user will add inst
            NativeAuthCheckResult(
                exists        = false,
                suggestedName = json.optString("name", "")
            )
        }
    }

// Registers new account (name + institution) → returns (name, inst) to navigate to dashboard
private suspend fun registerAccountOnServer(name: String, instName: String): Pair<String, String> =
    withContext(Dispatchers.IO) {
        // The body carries only name and instName, with no token. The request depends on the
        // cookies from the store, which the earlier native-check response may have set.
        val conn = (URL("$BASE_URL/api/auth/google/register")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput      = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val cookies = currentWebViewCookies()
            if (cookies.isNotEmpty()) setRequestProperty("Cookie", cookies)
        }
        val body = JSONObject().apply {
            put("name", name)
            put("instName", instName)
        }.toString()
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
        syncCookiesToWebView(conn)
        val code    = conn.responseCode
        val stream  = if (code in 200..299) conn.inputStream else conn.errorStream
        val rawBody = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        val json = if (rawBody.isBlank()) JSONObject() else JSONObject(rawBody)
        if (code !in 200..299) {
            throw IllegalStateException(json.optString("error", "Registration failed ($code)"))
        }
        val userObj = json.optJSONObject("user") ?: JSONObject()
        // Absent keys fall back to the submitted values, so a 2xx reply of {} returns the trimmed
        // input unchanged.
        val finalName = userObj.optString("name", name)
        val finalInst = userObj.optString("instName", instName)
        Pair(finalName, finalInst)
    }


// ── WEB APP SCREEN ────────────────────────────────────────────────────────────
@Composable
fun WebAppScreen(url: String, onLoggedOut: () -> Unit, modifier: Modifier = Modifier) {
    // The ref lets BackHandler reach the WebView created inside the AndroidView factory; it stays
    // null until the factory runs.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val canGoBack  = remember { mutableStateOf(false) }

    // Enabled only when the WebView has history. Otherwise back presses go to the activity's
    // default handling, not to page history.
    BackHandler(enabled = canGoBack.value) { webViewRef.value?.goBack() }

    // The factory runs once per entry into composition, and there is no update block. A later
    // change to url does not reload the view, whereas a null dashboardUrl removes it entirely.
    AndroidView(factory = { context ->
        CookieManager.getInstance().apply { setAcceptCookie(true) }
        WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Third-party cookies are allowed for this WebView in addition to first-party ones.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            // A fixed textZoom of 100 means the page ignores the system font scale, and all pinch
            // and button zoom is turned off.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                useWideViewPort   = true
                loadWithOverviewMode = true
                textZoom          = 100
                minimumFontSize   = 1
                minimumLogicalFontSize = 1
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
            }
            // Page JavaScript reaches the bridge as window.Android. The bridge receives
            // onLoggedOut, which is the page's route back to the native landing screen.
            addJavascriptInterface(
                AutoProshnoBridge(context, onLoggedOut),
                "Android"
            )
            // Downloads are handed to the system DownloadManager instead of being shown in the
            // WebView.
            setDownloadListener { dlUrl, _, contentDisposition, mimeType, _ ->
                val dm           = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // Used whenever Content-Disposition is missing or yields no usable name.
                var fileName     = "paper.pdf"
                if (contentDisposition != null) {
                    // Example: for attachment; filename="dir/paper 1.pdf"; size=10 the text after
                    // "filename=" ends at its closing quote (at the next ";" when unquoted), is
                    // trimmed of quotes, semicolons and spaces, then cut after the last slash or
                    // backslash, leaving paper 1.pdf.
                    val sub = contentDisposition.substringAfter("filename=", "")
                        .let { if (it.startsWith('"')) it.drop(1).substringBefore('"') else it.substringBefore(';') }
                        .trim('"', ';', ' ')
                        .substringAfterLast('/')
                        .substringAfterLast('\\')
                        .trim('"', ';', ' ')
                    // A blank name, ".", or ".." keeps the default name.
                    if (sub.isNotBlank() && sub != "." && sub != "..") fileName = sub
                }
                // Nothing is queued until storage access is confirmed; on denial the download is
                // dropped without a message.
                ensureStorageAccess(context) { granted ->
                    if (!granted) return@ensureStorageAccess
                    try {
                        val request = DownloadManager.Request(Uri.parse(dlUrl)).apply {
                            if (!mimeType.isNullOrBlank()) setMimeType(mimeType)
                            // DownloadManager makes its own HTTP request outside the WebView, so
                            // the session cookies for the URL are attached by hand.
                            val cookie = CookieManager.getInstance()
                                .getCookie(dlUrl)
                            if (!cookie.isNullOrBlank()) {
                                addRequestHeader("Cookie", cookie)
                            }
                            // The file lands in the public Downloads directory under the name
                            // chosen above.
                            setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS,
                                fileName
                            )
                            setNotificationVisibility(
                                DownloadManager.Request
                                    .VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                            )
                        }
                        dm.enqueue(request)
                    } catch (e: Exception) {
                        Toast.makeText(context, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
            // canGoBack is refreshed at both page start and page finish, so the BackHandler
            // follows the WebView's history.
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, pageUrl: String?, favicon: android.graphics.Bitmap?) { canGoBack.value = view?.canGoBack() == true }
                override fun onPageFinished(view: WebView?, pageUrl: String?) { canGoBack.value = view?.canGoBack() == true }
            }
            // The initial URL loads inside the factory. The ref is set right after, once the view
            // is configured.
            loadUrl(url)
            webViewRef.value = this
        }
    }, modifier = modifier.fillMaxSize())
}
