/*
 * Runs as a foreground service that posts a notification when started and then one every 60
 * seconds. onCreate creates the channel and schedules a main-thread Handler loop. onStartCommand
 * promotes the service with notification 1 and posts the first one. onDestroy cancels the loop.
 */
package com.gmail.mhh83.godotgetfile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

class MyForegroundService : Service() {

    private val CHANNEL_ID = "MyForegroundServiceChannel"
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starts at 2 so periodic notifications never reuse id 1, which the foreground notification
     * holds; incrementing on each post makes them stack instead of replacing one another.
     */
    private var notificationId = 2

    private val notificationRunnable = object : Runnable {
        override fun run() {
            sendTestNotification()
            // Reschedules itself, so the loop runs until onDestroy removes it.
            handler.postDelayed(this, 60000) // هر 60 ثانیه
        }
    }

    override fun onCreate() {
        Log.d("MyForegroundService", "onCreate called")
        super.onCreate()
        createNotificationChannel()
        handler.postDelayed(notificationRunnable, 60000) // شروع با تأخیر 60 ثانیه
    }

    override fun onDestroy() {
        handler.removeCallbacks(notificationRunnable)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Foreground Service")
            .setContentText("Service is running...")
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .build()
        // On API 26 and later, this must be called shortly after startForegroundService.
        startForeground(1, notification)

        // ارسال اولین اعلان
        sendTestNotification()
        // The system will not recreate the service after killing it; a new start has to come from
        // the plugin.
        return START_NOT_STICKY
    }

    private fun sendTestNotification() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Test Notification")
            .setContentText("This is a test notification sent every minute.")
            .setSmallIcon(android.R.drawable.ic_dialog_info) // آیکون ساده برای تست
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(notificationId++, notification)
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; older releases ignore CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT // DEFAULT برای صدای پیش‌فرض
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
            Log.d("MyForegroundService", "Notification channel created")
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
