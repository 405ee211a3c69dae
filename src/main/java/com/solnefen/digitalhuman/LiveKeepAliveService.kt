/*
 * Keeps the app running as a foreground service with an ongoing, low-importance notification while
 * a live session is active. Callers use start and stop from the companion object. On each start,
 * onStartCommand creates the notification channel if it is missing, builds the notification and
 * promotes the service with startForeground. Returning START_STICKY asks the system to recreate
 * the service after it kills the process.
 */
package com.solnefen.digitalhuman

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class LiveKeepAliveService : Service() {
    companion object {
        private const val CHANNEL_ID = "solnefen_live_keepalive"
        /**
         * The same id is used on every startForeground call, so repeated starts replace the one
         * notification instead of adding another.
         */
        private const val NOTIF_ID = 10086
        fun start(context: Context) {
            val intent = Intent(context, LiveKeepAliveService::class.java)
            try {
                // startForegroundService requires the service to call startForeground shortly
                // after it starts, and onStartCommand does this on every start. Exceptions are
                // swallowed, so the caller is never told that a start was refused.
                context.startForegroundService(intent)
            } catch (e: Exception) { }
        }
        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, LiveKeepAliveService::class.java))
            } catch (e: Exception) { }
        }
    }
    /**
     * Binding is not supported; the service is only driven by start and stop intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel must exist before a notification is posted on it.
        ensureChannel()
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("原野数字人直播运行中")
            .setContentText("24h 直播保活已开启，支持抖音/B站录屏内录")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build()
        try {
            // From Q onward, the three-argument overload declares the media-playback service type;
            // older releases only offer the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(NOTIF_ID, notification)
            }
        } catch (e: Exception) {
            // If the typed call throws, it is retried once without a service type.
            startForeground(NOTIF_ID, notification)
        }
        return START_STICKY
    }
    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        // The existence check keeps repeated starts from recreating the channel.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "数字人直播保活", NotificationManager.IMPORTANCE_LOW))
        }
    }
}
