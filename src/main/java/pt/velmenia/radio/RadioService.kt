/*
 * Shows the radio's ongoing, low-importance notification as a foreground service, driven only by
 * start intents since onBind returns null. ACTION_START creates the channel and enters the
 * foreground with the EXTRA_TITLE and EXTRA_SUBTITLE extras; ACTION_STOP removes the notification
 * and stops the service, and any other action does nothing.
 */
package pt.velmenia.radio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent

class RadioService : Service() {
    private val CHANNEL_ID = "radio"
    private val NOTIFICATION_ID = 1

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "ACTION_START") {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
            val notification = Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(intent.getStringExtra("EXTRA_TITLE"))
                .setContentText(intent.getStringExtra("EXTRA_SUBTITLE"))
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setOngoing(true)
                .build()
            startForeground(NOTIFICATION_ID, notification)
        } else if (intent?.action == "ACTION_STOP") {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY
    }
}
