/*
 * Stand-in for Google sign-in, for tests and tries on this machine: a Robolectric shadow of the
 * framework CredentialManager (registered in robolectric.properties). Its account picker answers
 * with a Google ID token credential for the account a run sets, or, with no account set, as a user
 * who dismissed the picker. The ID token is an unsigned JWT whose claims BackendStub reads.
 */
package com.ap.autoproshno.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Base64
import java.util.concurrent.Executor

@Implements(className = "android.credentials.CredentialManager", minSdk = 34)
class ShadowCredentialManager {
    data class GoogleAccount(val subject: String, val email: String, val displayName: String)

    companion object {
        /** The account the picker offers; null stands for a user who dismisses the picker. */
        @JvmStatic var account: GoogleAccount? = null

        fun idToken(account: GoogleAccount): String {
            val claims = JSONObject().put("sub", account.subject).put("email", account.email)
                .put("name", account.displayName)
            return "${encode(JSONObject().put("alg", "none"))}.${encode(claims)}."
        }

        /** The claims of an ID token made by [idToken], or null for one that cannot be read. */
        fun readIdToken(idToken: String): JSONObject? = try {
            JSONObject(String(Base64.getUrlDecoder().decode(idToken.split('.')[1]), Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }

        private fun encode(json: JSONObject) =
            Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
    }

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val chosen = account
        executor.execute {
            if (chosen == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Picker dismissed."))
            } else {
                val data = GoogleIdTokenCredential.Builder().setId(chosen.email).setIdToken(idToken(chosen))
                    .setDisplayName(chosen.displayName).build().data
                callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
            }
        }
    }
}
