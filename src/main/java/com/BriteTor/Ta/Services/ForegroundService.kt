/*
 * Runs a foreground service that keeps an ongoing notification for the current session and swaps
 * it for a message notification on request. onCreate registers the channel, then promotes the
 * service with the ongoing notification. onStartCommand reposts under the same id, so the new
 * notification replaces the old one. Both builders read the session name from Main.instance and
 * open MainActivity when tapped. Removing the task or destroying the service takes the
 * notification down and stops the service.
 */
package com.BriteTor.Ta.Services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.BriteTor.Ta.Extensions.notificationManager
import com.BriteTor.Ta.Main
import com.BriteTor.Ta.MainActivity
import com.BriteTor.Ta.R

class ForegroundService : Service() {
    /**
     * Returned from onBind so a bound client can reach this service instance directly.
     */
    inner class ForegroundServiceBinder : Binder() {
        val service get() = this@ForegroundService
    }

    private val foregroundServiceBinder = ForegroundServiceBinder()

    override fun onBind(intent: Intent?): IBinder {
        return foregroundServiceBinder
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on CHANNEL_ID, so
        // this runs first.
        createChannel(this)

        // Up to API 33 no service type is passed; on newer releases the media playback and
        // microphone types are declared with the call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            startForeground(
                NotificationObjects.ON_GOING_KEY.toInt(),
                showOnGoingNotification(this@ForegroundService)
            )
        } else {
            startForeground(
                NotificationObjects.ON_GOING_KEY.toInt(),
                showOnGoingNotification(this@ForegroundService),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // Only the show-message action makes the service sticky; any other action returns
            // START_NOT_STICKY, and a null intent returns START_STICKY_COMPATIBILITY.
            var retCode = START_NOT_STICKY
            // When the extra is absent, the message notification gets an empty title.
            val msg = it.extras?.getString(NotificationObjects.EXTRA_MESSAGE) ?: ""
            when (it.action) {
                NotificationObjects.NOTIFICATION_ACTION_SHOW_MSG -> {
                    startForeground(
                        NotificationObjects.ON_GOING_KEY.toInt(),
                        showDisconnectedNotification(this, msg)
                    )
                    retCode = START_STICKY
                }
            }
            return retCode
        } ?: return START_STICKY_COMPATIBILITY

    }

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // Runs when the app's task is removed; application.onTerminate is invoked directly here
        // after the service stops itself.
        application.onTerminate()
    }

    private fun createChannel(context: Context) {
        val notificationChannel = NotificationChannel(
            NotificationObjects.CHANNEL_ID, context.getString(R.string.ids_app_title), NotificationManager.IMPORTANCE_LOW
        )

        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
        notificationChannel.enableVibration(false)

        this.notificationManager.createNotificationChannel(notificationChannel)
    }

    fun showOnGoingNotification(context: Context): Notification {
        val msgString = context.getString(R.string.ids_background_alert_0001)

        val intent = Intent(context, MainActivity::class.java)
        // Request code 1 and the same intent appear in both builders, so they resolve to the same
        // PendingIntent; FLAG_IMMUTABLE gives the explicit mutability newer Android releases
        // require.
        val pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(context, NotificationObjects.CHANNEL_ID)
            .setSmallIcon(R.drawable.anim_background_notification)
            .setContentTitle(msgString)
            .setContentText(Main.instance.sessionInfo.sessionName)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(true)
            .build()

        return notification
    }

    fun showDisconnectedNotification(context: Context?, title: String?): Notification {
        val intent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE)

        // context must be non-null; the !! throws before a notification is built.
        val notification = NotificationCompat.Builder(context!!, NotificationObjects.CHANNEL_ID)
            .setSmallIcon(R.drawable.anim_background_notification)
            .setContentTitle(title)
            .setContentText(Main.instance.sessionInfo.sessionName)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(true)
            .build()

        return notification
    }

    fun cancelNotification(context: Context) {
        // Uses the same id as startForeground, so it targets the notification this service
        // currently shows.
        this.notificationManager.cancel(NotificationObjects.ON_GOING_KEY.toInt())
    }
}
