// Stand-in for the LiveKit Android client's Room: connect asks the server's /rtc/validate whether
// it issued the token (same host, http scheme) and throws when refused; `state` tells whether it
// is in the room. The microphone is a device, so the local participant only holds its on/off state.
package io.livekit.android.room

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Room {
    val localParticipant = LocalParticipant()
    var state = State.DISCONNECTED
        private set

    suspend fun connect(url: String, token: String) = withContext(Dispatchers.IO) {
        val validate = URL(url.replaceFirst("ws", "http") + "/rtc/validate?access_token=" + URLEncoder.encode(token, "UTF-8"))
        val connection = validate.openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != 200) throw IOException("Room refused the token: ${connection.responseCode}")
            state = State.CONNECTED
        } finally {
            connection.disconnect()
        }
    }

    fun disconnect() {
        state = State.DISCONNECTED
        localParticipant.isMicrophoneEnabled = false
    }

    /**
     * Only two states here; LiveKit's Room also has CONNECTING and RECONNECTING.
     */
    enum class State { CONNECTED, DISCONNECTED }

    class LocalParticipant {
        var isMicrophoneEnabled = false
            internal set

        suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
            isMicrophoneEnabled = enabled
            return true
        }
    }
}
