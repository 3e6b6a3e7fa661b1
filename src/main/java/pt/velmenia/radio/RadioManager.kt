/*
 * Keeps the state of one radio session for the UI: connection flags, admin status, microphone
 * state and alerts, each held in a MutableStateFlow. A listener joins with a token from the public
 * endpoint. An admin joins with a token obtained in exchange for a Google ID token, which is
 * stored with a 12-hour expiry in SharedPreferences. Both paths end in connectWithToken, which
 * joins the LiveKit room, starts or stops the foreground RadioService and begins alert polling.
 * Polling replaces alertHistory every 3 seconds and shows any new last alert through latestAlert
 * for 5 seconds; disconnect stops polling, leaves the room and stops the service.
 */
package pt.velmenia.radio

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RadioManager : ViewModel() {
    /**
     * Replaced only after a new Room has connected, and set to null by disconnect;
     * toggleMicrophone does nothing while it is null.
     */
    private var room: Room? = null

    val isConnected = MutableStateFlow(false)
    val isConnecting = MutableStateFlow(false)
    val isAdmin = MutableStateFlow(false)
    /**
     * Starts true and is changed only by toggleMicrophone; connecting or disconnecting does not
     * reset it.
     */
    val isMicrophoneMuted = MutableStateFlow(true)

    /**
     * Replaced as a whole by each successful poll, in server order; the last item is treated as
     * the newest.
     */
    val alertHistory = MutableStateFlow<List<AlertItem>>(emptyList())
    /**
     * Text of the newest alert while it is on show, set back to null 5 seconds after it appears.
     */
    val latestAlert = MutableStateFlow<String?>(null)

    /**
     * Only one polling loop is kept: startAlertPolling cancels any earlier job before storing a
     * new one.
     */
    private var pollJob: Job? = null
    /**
     * Cancelled when a newer alert arrives, so the newer text gets its full 5 seconds.
     */
    private var hideAlertJob: Job? = null

    /**
     * These keys are shared by the session helpers and connectAsListener.
     */
    private val PREFS_NAME = "RadioPrefs"
    private val TOKEN_KEY = "savedAdminToken"
    private val EXPIRY_KEY = "savedAdminTokenExpiry"

    // Endereço do servidor da rádio; a sala LiveKit está no mesmo endereço com o esquema ws
    private val SERVER = System.getProperty("radio.server", "https://radio.example")

    // Método para verificar se o Administrador já fez login e a sessão ainda não caducou
    fun checkExistingAdminSession(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedToken = prefs.getString(TOKEN_KEY, null)
        // A missing expiry reads as 0, so a token with no stored expiry counts as expired.
        val expiry = prefs.getLong(EXPIRY_KEY, 0L)

        // A token saved at time T is accepted until T + 43,200,000 ms.
        if (savedToken != null && System.currentTimeMillis() < expiry) {
            // O token é válido e não expirou
            isAdmin.value = true
        } else {
            // Any other case wipes both keys, so connectAsListener cannot pick up stale data
            // later.
            clearAdminSession(context)
        }
    }

    private fun saveAdminSession(context: Context, token: String) {
        // Define a expiração para daqui a 12 horas (43.200.000 milissegundos)
        val expiryTime = System.currentTimeMillis() + (12 * 60 * 60 * 1000)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        prefs.edit()
            .putString(TOKEN_KEY, token)
            .putLong(EXPIRY_KEY, expiryTime)
            .apply()

        // Admin status is set here, before any connection, so it stays true even if the following
        // connectWithToken fails.
        isAdmin.value = true
    }

    /**
     * Only clears the stored session and admin status; leaving the room is done separately, as
     * logoutAdmin does by calling disconnect.
     */
    fun clearAdminSession(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(TOKEN_KEY)
            .remove(EXPIRY_KEY)
            .apply()

        isAdmin.value = false
    }

    fun connectAsListener(context: Context) {
        // A call made while a connection is open or in progress is ignored.
        if (isConnected.value || isConnecting.value) return

        isConnecting.value = true

        viewModelScope.launch {
            try {
                // Um Administrador com sessão guardada volta à sala com o seu token
                val savedToken = if (isAdmin.value) context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(TOKEN_KEY, null) else null
                // Without an admin session, or if the stored token is gone, a public token is
                // fetched and the join is made as a listener.
                val token = savedToken ?: fetchPublicToken()
                connectWithToken(context, token, isAdminMode = savedToken != null)
            } catch (e: Exception) {
                // connectWithToken catches its own failures, so this mainly handles a failed token
                // fetch.
                isConnecting.value = false
            }
        }
    }

    fun connectAsAdminWithGoogleToken(context: Context, idToken: String) {
        isConnecting.value = true

        viewModelScope.launch {
            try {
                val token = fetchAdminTokenWithGoogle(idToken)
                // The session is saved before joining, so a later connectAsListener finds isAdmin
                // true and reuses this token.
                saveAdminSession(context, token)
                connectWithToken(context, token, isAdminMode = true)
            } catch (e: Exception) {
                isConnecting.value = false
            }
        }
    }

    private suspend fun connectWithToken(
        context: Context,
        token: String,
        isAdminMode: Boolean
    ) {
        // A new Room is created for each attempt, so a failed attempt never touches the Room
        // already held in room.
        val liveKitRoom = LiveKit.create(context)
        try {
            liveKitRoom.connect(url = SERVER.replaceFirst("http", "ws"), token = token)

            // The old room is left only after the new one has connected.
            room?.disconnect()
            room = liveKitRoom

            isAdmin.value = isAdminMode
            isConnected.value = true
            isConnecting.value = false

            // Admin mode stops the listener notification; the admin's service starts only when the
            // microphone is opened.
            if (isAdminMode) {
                stopRadioService(context)
            } else {
                startRadioService(
                    context,
                    "📻 Onda Exemplo",
                    "A ouvir em direto"
                )
            }

            // Polling starts only after a successful join.
            startAlertPolling()
        } catch (e: Exception) {
            // On failure the new Room is dropped and the flags and service are reset; isAdmin
            // keeps its value.
            liveKitRoom.disconnect()
            isConnected.value = false
            isConnecting.value = false
            stopRadioService(context)
        }
    }

    fun toggleMicrophone(context: Context) {
        // Both a joined room and admin status are required; otherwise the call does nothing.
        if (room == null) return

        if (!isAdmin.value) return

        viewModelScope.launch {
            val newMutedValue = !isMicrophoneMuted.value
            room?.localParticipant?.setMicrophoneEnabled(!newMutedValue)
            // The flag is stored only after setMicrophoneEnabled returns.
            isMicrophoneMuted.value = newMutedValue

            // Muting stops the foreground service; unmuting starts it with the live-microphone
            // notification.
            if (newMutedValue) {
                stopRadioService(context)
            } else {
                startRadioService(
                    context,
                    "🔴 EM DIRETO (Microfone ABERTO)",
                    "Direção de Prova - Onda Exemplo"
                )
            }
        }
    }

    fun disconnect(context: Context) {
        viewModelScope.launch {
            stopAlertPolling()

            room?.disconnect()
            // isAdmin is left untouched, so a stored admin session survives a plain disconnect.
            room = null

            isConnected.value = false
            isConnecting.value = false

            stopRadioService(context)
        }
    }

    fun logoutAdmin(context: Context) {
        viewModelScope.launch {
            // The session is cleared first, so isAdmin is already false when disconnect's own
            // coroutine runs.
            clearAdminSession(context)
            disconnect(context)
        }
    }

    private fun startRadioService(context: Context, title: String, subtitle: String) {
        val serviceIntent = Intent(context, RadioService::class.java).apply {
            // The notification title and subtitle travel as extras with this start action.
            action = "ACTION_START"
            putExtra("EXTRA_TITLE", title)
            putExtra("EXTRA_SUBTITLE", subtitle)
        }

        ContextCompat.startForegroundService(context, serviceIntent)
    }

    private fun stopRadioService(context: Context) {
        val serviceIntent = Intent(context, RadioService::class.java).apply {
            action = "ACTION_STOP"
        }

        // Stopping is sent as an ordinary start with the stop action, not as stopService.
        context.startService(serviceIntent)
    }

    /**
     * A plain GET; an error response or a JSON body without "token" throws to the caller.
     */
    private suspend fun fetchPublicToken(): String = withContext(Dispatchers.IO) {
        val url = URL("$SERVER/api/public/token")
        val connection = url.openConnection() as HttpURLConnection

        return@withContext try {
            val responseText = connection.inputStream
                .bufferedReader(Charsets.UTF_8)
                .readText()

            val response = JSONObject(responseText)
            response.getString("token")
        } finally {
            // The connection is closed whether the read succeeds or throws.
            connection.disconnect()
        }
    }

    private suspend fun fetchAdminTokenWithGoogle(googleIdToken: String): String =
        withContext(Dispatchers.IO) {
            val url = URL("$SERVER/api/admin/google-token")
            val connection = url.openConnection() as HttpURLConnection

            // Sends {"googleIdToken": ...} as a UTF-8 JSON body and expects JSON back.
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.doOutput = true

            val body = JSONObject().apply {
                put("googleIdToken", googleIdToken)
            }

            connection.outputStream.use { os ->
                os.write(body.toString().toByteArray(Charsets.UTF_8))
            }

            return@withContext try {
                // Reading responseCode completes the request; only 2xx bodies are parsed.
                val responseText = if (connection.responseCode in 200..299) {
                    connection.inputStream
                        .bufferedReader(Charsets.UTF_8)
                        .readText()
                } else {
                    // When the server sends no error body, a fixed text is used; the thrown
                    // exception ends up in connectAsAdminWithGoogleToken's catch.
                    val errorText = connection.errorStream
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.readText()
                        ?: "Unknown server error"

                    throw Exception("Google admin token error: $errorText")
                }

                val response = JSONObject(responseText)
                response.getString("token")
            } finally {
                connection.disconnect()
            }
        }

    private fun startAlertPolling() {
        stopAlertPolling()

        pollJob = viewModelScope.launch {
            // Runs until pollJob is cancelled; delay is where cancellation takes effect.
            while (true) {
                // Failures are swallowed inside, so one failed poll does not end the loop.
                fetchAlertsFromServer()
                delay(3000)
            }
        }
    }

    private fun stopAlertPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun fetchAlertsFromServer() {
        withContext(Dispatchers.IO) {
            try {
                val url = URL("$SERVER/api/alerts")
                val connection = url.openConnection() as HttpURLConnection

                val responseText = connection.inputStream
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }

                val jsonArray = JSONObject(responseText).getJSONArray("alerts")
                val newList = mutableListOf<AlertItem>()

                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    newList.add(
                        AlertItem(
                            id = obj.optString("id", i.toString()),
                            text = obj.getString("text")
                        )
                    )
                }

                // State is updated on the main thread.
                withContext(Dispatchers.Main) {
                    // Compares last ids before and after, e.g. old "7" and new "8" shows alert
                    // "8". An unchanged list shows nothing. The first non-empty poll always shows
                    // its last alert, since the old id is null.
                    val oldTopId = alertHistory.value.lastOrNull()?.id
                    alertHistory.value = newList

                    if (newList.isNotEmpty() && newList.last().id != oldTopId) {
                        latestAlert.value = newList.last().text

                        // Esconde o alerta mais recente ao fim de 5 segundos
                        hideAlertJob?.cancel()
                        // Launched in viewModelScope rather than inside pollJob, so it still fires
                        // after polling stops.
                        hideAlertJob = viewModelScope.launch {
                            delay(5000)
                            latestAlert.value = null
                        }
                    }

                }
            } catch (e: Exception) {
                // Background polling failure, fail silently
            }
        }
    }

    fun sendAlertMessage(message: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val url = URL("$SERVER/api/send-alert")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true

                val jsonObject = JSONObject().apply {
                    put("message", message)
                }

                connection.outputStream.use { os ->
                    os.write(jsonObject.toString().toByteArray(Charsets.UTF_8))
                }

                // Only a 200 reply triggers an immediate refresh, so the sender sees the alert
                // without waiting up to 3 seconds for the next poll.
                if (connection.responseCode == 200) {
                    fetchAlertsFromServer()
                }
                connection.disconnect()
            } catch (e: Exception) {
                // Ignore background errors
            }
        }
    }
}
