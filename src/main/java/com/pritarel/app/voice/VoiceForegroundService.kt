/*
 * Keeps VoiceWatch.runWhileForeground running on a background coroutine while the service holds an
 * ongoing, low-importance notification in the foreground. Callers go through start(), which passes
 * the voice mode as an intent extra. onCreate sets up the channel and enters the foreground before
 * any work begins. onStartCommand reads the mode, defaulting to PHOTOGRAPHER, and launches the
 * watcher once per instance. onDestroy cancels that coroutine.
 */
package com.pritarel.app.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps [VoiceWatch] running while the app is in the background,
 * so new orders can still be announced by voice.
 */
class VoiceForegroundService : Service() {

    /**
     * Stops a repeated start() on a live instance from launching a second watcher; the mode in any
     * later intent is ignored.
     */
    private var started = false
    private var scope: CoroutineScope? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        val notification = buildNotification()
        // From Q onward, startForeground takes a service type, here media playback, which has to
        // match the type declared for the service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIF_ID, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!started) {
            started = true
            // The typed overload exists only from API 33. On older versions the `as?` cast turns a
            // missing or wrong-typed extra into null, which falls back to PHOTOGRAPHER.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent?.getSerializableExtra(EXTRA_MODE, VoiceWatch.Mode::class.java)
            } else {
                @Suppress("DEPRECATION") intent?.getSerializableExtra(EXTRA_MODE) as? VoiceWatch.Mode
            } ?: VoiceWatch.Mode.PHOTOGRAPHER
            // The scope is kept in a field so onDestroy can cancel the watcher launched here.
            val s = CoroutineScope(Dispatchers.Default + SupervisorJob())
            s.launch { VoiceWatch.runWhileForeground(mode) }
            scope = s
        }
        // Lets the system recreate the service after killing it, with a fresh instance, `started`
        // reset and the last intent redelivered, so the mode is kept.
        return START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelling stops runWhileForeground when the service goes away; without it the coroutine
        // would outlive the service.
        scope?.cancel()
        scope = null
        super.onDestroy()
    }

    private fun createChannel() {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "新订单提醒",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "保证 APP 在后台也能收到新订单语音提醒"
        }
        // Creating a channel whose ID already exists does not change its importance, so repeating
        // this on every onCreate is harmless.
        mgr.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12; tapping the notification
        // opens the app's launch activity.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val openPi = PendingIntent.getActivity(this, 0, launchIntent, piFlags)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("新订单提醒")
            .setContentText("后台待命中，收到新订单将语音播报")
            .setOngoing(true)
            .setContentIntent(openPi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "voice_watch"
        private const val NOTIF_ID = 1001
        private const val EXTRA_MODE = "voice_mode"

        fun start(context: Context, mode: VoiceWatch.Mode = VoiceWatch.Mode.PHOTOGRAPHER) {
            // On O and above this calls startForegroundService, which requires startForeground
            // soon after, and onCreate does that.
            ContextCompat.startForegroundService(
                context,
                Intent(context, VoiceForegroundService::class.java).putExtra(EXTRA_MODE, mode),
            )
        }
    }
}
