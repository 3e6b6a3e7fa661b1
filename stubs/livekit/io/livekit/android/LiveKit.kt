// Stand-in for the LiveKit Android client (io.livekit:livekit-android), whose WebRTC native
// libraries do not load on the JVM that hosts Robolectric. Only the members the app calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /**
     * appContext is ignored here.
     */
    fun create(appContext: Context): Room = Room()
}
