/*
 * Wraps a Google Sign-In client that requests an ID token for the web client id held in string
 * resources. A caller starts the intent from getSignInIntent for a result, then passes the
 * returned Intent to handleSignInResult to get the token.
 */
package pt.velmenia.radio

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

class GoogleAuthHelper(context: Context) {
    private val client = GoogleSignIn.getClient(
        context,
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .build()
    )

    fun getSignInIntent(): Intent = client.signInIntent

    // O ID token da conta escolhida, ou null se o login foi cancelado ou falhou
    fun handleSignInResult(data: Intent?): String? = try {
        GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java).idToken
    } catch (e: ApiException) {
        null
    }
}
