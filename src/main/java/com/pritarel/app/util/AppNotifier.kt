/*
 * Posts a high-priority notification on one fixed channel that reopens the app's launch activity
 * when tapped. Each call recreates the channel and builds a PendingIntent whose request code is
 * the notification id. A notification with the same id replaces the earlier one along with its
 * intent.
 */
package com.pritarel.app.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/** 系统通知（订单提醒），点击打开应用。 */
object AppNotifier {
    private const val CHANNEL_ID = "order_alert"

    fun notify(ctx: Context, id: Int, title: String, text: String) {
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not reset its importance, so this runs on
        // every call.
        mgr.createNotificationChannel(NotificationChannel(CHANNEL_ID, "订单通知", NotificationManager.IMPORTANCE_HIGH))
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        // The id doubles as the request code, so different ids keep separate intents.
        // FLAG_IMMUTABLE is required from Android 12.
        val pi = PendingIntent.getActivity(ctx, id, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(ctx.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The same id updates an existing notification instead of adding a new one.
        mgr.notify(id, n)
    }
}
