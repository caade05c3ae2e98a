/*
 * Restarts AppBlockingService as a foreground service with blocking enabled whenever the broadcast
 * from the service's repeating guard alarm arrives.
 */
package com.example.app_limiter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ServiceRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Woken by the service's guard alarm. The service calls startForeground on every start
        // command, so it may be started as a foreground service.
        val service = Intent(context, AppBlockingService::class.java)
            .putExtra(AppBlockingService.EXTRA_ENABLE_BLOCK, true)
        context.startForegroundService(service)
    }
}
