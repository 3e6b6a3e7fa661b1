// Plays, around MainActivity under Robolectric, the parts that are not the app's: the radio server
// (the stand-in in stubs/), the system that starts RadioService, and Google's sign-in screen.
package pt.velmenia.radio

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The URL goes into a JVM-wide system property, so the server started last is the one named there.
 */
fun startRadioServer(vararg adminIdTokens: String) =
    RadioServer(adminIdTokens.toSet()).also { System.setProperty("radio.server", it.url) }

class RadioHost {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private var service: ServiceController<RadioService>? = null

    /** Each service start that the app asked for reaches the one RadioService, as the system does. */
    private fun deliverServiceStarts() {
        // Drains every queued start, stopping at the first null.
        generateSequence { shadowOf(application).nextStartedService }.forEach { intent ->
            val controller = service ?: Robolectric.buildService(RadioService::class.java).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 0)
        }
    }

    /** The title and text of the notification that shows, or null when none does. */
    fun notification(): Pair<String?, String?>? {
        // Pending starts are delivered first, so their notification is counted.
        deliverServiceStarts()
        val manager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Also null when more than one notification shows.
        val notification = shadowOf(manager).allNotifications.singleOrNull() ?: return null
        return notification.extras.getString(Notification.EXTRA_TITLE) to notification.extras.getString(Notification.EXTRA_TEXT)
    }

    /** Google's sign-in screen: the chosen account with its ID token, or cancelled when idToken is null. */
    fun answerGoogleSignIn(activity: Activity, idToken: String?) {
        // Must follow a tap that started sign-in; with no pending result request, this fails.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        val data = idToken?.let {
            Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(null, it, null, null, null, null, null, 0L, "admin", emptySet<Scope>()))
        }
        // A cancel carries no data, which handleSignInResult turns into null.
        shadowOf(activity).receiveResult(started, if (idToken == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }
}
