/*
 * Runs as a foreground service that checks usage events every 200 ms on a background thread to
 * find the most recently resumed app. When that app is in the blocked set during the block window,
 * the service posts to the main thread to add a full-screen overlay and, 350 ms later, launch the
 * home screen. The blocked set and the window are read from the "app_settings" preferences in
 * onStartCommand. onCreate loads only the set, so until a start command arrives the zeroed window
 * fields make isInBlockTime return false. The monitor thread reads isOverlayShowing, while the
 * main thread sets and clears it. A repeating alarm broadcasts to ServiceRestartReceiver every 10
 * seconds.
 */
package com.example.app_limiter

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class AppBlockingService : Service() {
    companion object {
        const val EXTRA_ENABLE_BLOCK = "enable_block"
        const val NOTIFICATION_ID = 1111
        const val TAG = "AppBlockingService"
        const val CHANNEL_ID = "AppBlockingServiceChannel"
        /**
         * This is the delay between the end of one monitor pass and the start of the next
         * (scheduleWithFixedDelay), not a fixed rate.
         */
        const val MONITOR_INTERVAL_MS = 200L
        const val FORCE_HOME_DELAY_MS = 350L
        const val DEBOUNCE_INTERVAL_MS = 200L
    }

    private lateinit var windowManager: WindowManager
    private lateinit var usm: UsageStatsManager
    private lateinit var mainHandler: Handler

    private var blockOverlayView: View? = null
    private var sideIndicatorView: View? = null
    private var monitorExecutor: ScheduledExecutorService? = null
    private var overlayLayoutParams: WindowManager.LayoutParams? = null

    /**
     * The main thread writes this flag, but the monitor thread also reads it as an early exit, so
     * showBlockingOverlay checks it again on the main thread.
     */
    private var isOverlayShowing = false
    /**
     * Limits each overlay to one scheduled home launch. resetOverlayState clears it.
     */
    private var hasForceHomeTriggered = false
    private var currentBlockedPackage: String? = null
    private var lastForegroundPackage: String? = null

    /**
     * Wall-clock time of the monitor's last overlay request, used by the debounce check.
     */
    private var lastTriggerTime = 0L

    private var blockedApps: Set<String> = mutableSetOf()
    private var startHour = 0
    private var startMinute = 0
    private var endHour = 0
    private var endMinute = 0
    /**
     * Absolute epoch-millisecond window. When both ends are non-zero and now falls inside,
     * blocking applies whatever the daily hour/minute window says.
     */
    private var startInMills = 0L
    private var endInMills = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        Log.e("TAG", "AppBLockingService onCreate")
        // The blocked set is loaded before the monitor starts, but the time window is not loaded
        // until onStartCommand.
        loadBlockedApps()

        mainHandler = Handler(mainLooper)
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

        initOverlayLayoutParams()
        setupGuardAlarm()

        startMonitor()
        showSideIndicator()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        loadBlockedApps()
        loadConfig()
        startForegroundServiceInternal()

        // A missing intent, as on a sticky restart, counts as disabled.
        val enable = intent?.getBooleanExtra(EXTRA_ENABLE_BLOCK, false) ?: false
        // START_STICKY asks the system to recreate the service after it is killed;
        // START_NOT_STICKY leaves it stopped.
        return if (enable) START_STICKY else START_NOT_STICKY
    }

    override fun onDestroy() {
        // The executor is stopped first so that no new overlay posts arrive after the handler
        // queue is cleared.
        stopMonitor()
        // Drops a show-overlay post still queued by the monitor, and the pending force-home.
        mainHandler.removeCallbacksAndMessages(null)
        removeSideIndicator()
        dismissOverlay()
        super.onDestroy()
    }

    // ============================================================
    // 配置
    // ============================================================

    private fun loadConfig() {
        val sp = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Zero defaults turn off the absolute window. All-zero hours and minutes make start equal
        // end, which isInBlockTime treats as no daily window.
        startInMills = sp.getLong("startInMills", 0L)
        endInMills = sp.getLong("endInMills", 0L)
        startHour = sp.getInt("startHour", 0)
        startMinute = sp.getInt("startMinute", 0)
        endHour = sp.getInt("endHour", 0)
        endMinute = sp.getInt("endMinute", 0)
    }

    private fun loadBlockedApps() {
        val sp = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val str = sp.getString("blockedApps", null)
        // With no stored value the set is empty and nothing is blocked.
        blockedApps = str?.split(",")?.toSet() ?: mutableSetOf()
    }

    // ============================================================
    // Notification
    // ============================================================

    private fun createNotificationChannel() {
        val ch = NotificationChannel(CHANNEL_ID, "App Blocking Service",
            NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    private fun startForegroundServiceInternal() {
        // Re-creating a channel with the same ID does not add a duplicate, so repeated start
        // commands can call this.
        createNotificationChannel()
        val text = if (blockedApps.isEmpty()) "未锁定任何应用" else "已锁定${blockedApps.size}个应用"
        val n = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("恋上健康")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(Notification.PRIORITY_MIN)
            .build()
        // This runs on every start command, so the notification text follows the latest blocked
        // count.
        startForeground(NOTIFICATION_ID, n)
    }

    // ============================================================
    // Overlay
    // ============================================================

    private fun initOverlayLayoutParams() {
        // The overlay fills the screen but is not focusable, so key input goes to the window
        // beneath it.
        overlayLayoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.CENTER
        }
    }

    private fun startMonitor() {
        // A single thread means monitor passes never overlap.
        monitorExecutor = Executors.newSingleThreadScheduledExecutor()
        monitorExecutor?.scheduleWithFixedDelay({
            monitorForegroundApp()
        }, 0, MONITOR_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    private fun stopMonitor() {
        // shutdownNow interrupts a running pass and cancels all future ones.
        monitorExecutor?.shutdownNow()
        monitorExecutor = null
    }

    private fun monitorForegroundApp() {
        try {
            // If no resume event happened in the last second, this pass makes no decision.
            val pkg = getForegroundApp() ?: return
            val now = System.currentTimeMillis()


            val isBlocked = blockedApps.contains(pkg)
            val inTime = isInBlockTime()
            Log.e(TAG, "AppBlockingService monitorForegroundApp  " + pkg + "  " + isOverlayShowing + "  " + isBlocked + "  inBlockTime:" + inTime)
            if (pkg != lastForegroundPackage) {
                lastForegroundPackage = pkg
                Log.e(TAG, "Foreground: $pkg blocked=$isBlocked")
            }

            // Checks run in this order: the app is blocked and inside the window, no overlay is
            // up, and 200 ms have passed since the last request. For example, a request at t=1000
            // holds off another until t=1200.
            if (!isBlocked || !inTime) return
            if (isOverlayShowing) return
            if (now - lastTriggerTime < DEBOUNCE_INTERVAL_MS) return

            lastTriggerTime = now
            // Written here on the monitor thread and cleared by resetOverlayState.
            currentBlockedPackage = pkg
            // The view is added on the main thread through mainHandler, so the overlay is posted
            // there.
            mainHandler.post { showBlockingOverlay() }
        } catch (e: Exception) {
            Log.e(TAG, "Monitor error", e)
        }
    }

    private fun getForegroundApp(): String? {
        return try {
            val now = System.currentTimeMillis()
            // Only the last 1000 ms of events are scanned, so an app resumed earlier is not seen
            // until it resumes again.
            val events = usm.queryEvents(now - 1000, now)
            val ev = UsageEvents.Event()
            var last: String? = null
            while (events.hasNextEvent()) {
                events.getNextEvent(ev)
                // Events are read in time order, so the last ACTIVITY_RESUMED seen is the one
                // returned.
                if (ev.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                    last = ev.packageName
                }
            }
            last
        } catch (e: Exception) {
            // A failed query reads as no foreground app.
            null
        }
    }

    private fun showBlockingOverlay() {
        // Both checks are repeated on the main thread. Several posts can be queued before the
        // first one sets the flag, and the window may have closed in the meantime.
        if (isOverlayShowing) return
        if (!isInBlockTime()) return

        try {
            val inflater = LayoutInflater.from(this)
            blockOverlayView = inflater.inflate(R.layout.app_blocking_overlay, null)
            bindOverlayUI(blockOverlayView!!)

            windowManager.addView(blockOverlayView, overlayLayoutParams)
            // The flag is set only after addView succeeds. On failure, resetOverlayState clears
            // the partly set state.
            isOverlayShowing = true
            // The home screen opens behind the overlay after FORCE_HOME_DELAY_MS, and the overlay
            // stays up until confirmed.
            triggerForceHome()
        } catch (e: Exception) {
            Log.e(TAG, "Show overlay failed", e)
            resetOverlayState()
        }
    }

    /**
     * For example, (7, 5) gives "07:05".
     */
    private fun formatTime(hour: Int, minute: Int): String = "%02d:%02d".format(hour, minute)

    private fun bindOverlayUI(view: View) {
        val titleText = view.findViewById<TextView>(R.id.title_text)
        val subtitleText = view.findViewById<TextView>(R.id.subtitle_text)
        val timeText = view.findViewById<TextView>(R.id.time_text)
        val confirmButton = view.findViewById<TextView>(R.id.confirm_button)

        // 提醒状态文字
        val currentTimeMs = System.currentTimeMillis()
        val sp = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Preferences are read again here into locals that shadow the fields of the same names.
        val startInMills = sp.getLong("startInMills", 0L)
        val endInMills = sp.getLong("endInMills", 0L)
        val startHour = sp.getInt("startHour", 0)
        val startMinute = sp.getInt("startMinute", 0)
        val endHour = sp.getInt("endHour", 0)
        val endMinute = sp.getInt("endMinute", 0)
        // For example, a window of 22:00–07:00 gives 1320 > 420, so the window crosses midnight.
        val isCrossDays = startHour * 60 + startMinute > endHour * 60 + endMinute
        // In the early-morning part of a cross-day window the end is still today.
        val nowTotalMinutes = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        // Inside the absolute window, the text names tomorrow's end time if the daily window
        // crosses midnight, and tomorrow 00:00 otherwise.
        if (startInMills != 0L && endInMills != 0L && startInMills <= currentTimeMs && currentTimeMs <= endInMills) {
            timeText.text = if(isCrossDays) "预计明天${formatTime(endHour, endMinute)}解锁" else "预计明天00:00解锁"
        } else {
            // With a window of 22:00–07:00 at 23:00, 1380 ≥ 420, so the text says tomorrow 07:00.
            // A same-day window always shows today's end time.
            timeText.text = if(isCrossDays && nowTotalMinutes >= endHour * 60 + endMinute) "预计明天${formatTime(endHour, endMinute)}解锁" else "预计${formatTime(endHour, endMinute)}解锁"
        }


        confirmButton.setOnClickListener {
            // After the overlay is dismissed, the next monitor pass can show it again if a blocked
            // app resumes inside the window.
            dismissOverlay()
        }
    }

    private fun dismissOverlay() {
        if (!isOverlayShowing) return
        try {
            // The home screen is launched before the view is removed.
            forceReturnHome()
            windowManager.removeViewImmediate(blockOverlayView)
        } catch (_: Exception) {} finally {
            // The finally block clears the state even when removal throws.
            resetOverlayState()
        }
    }

    private fun resetOverlayState() {
        blockOverlayView = null
        isOverlayShowing = false
        hasForceHomeTriggered = false
        currentBlockedPackage = null
    }

    private fun triggerForceHome() {
        // Repeated calls while an overlay is up schedule only one delayed home launch.
        if (hasForceHomeTriggered) return
        hasForceHomeTriggered = true
        mainHandler.postDelayed({ forceReturnHome() }, FORCE_HOME_DELAY_MS)
    }

    private fun forceReturnHome() {
        try {
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                // NEW_TASK is required to start an activity from a service context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Force home failed", e)
        }
    }

    private fun showSideIndicator() {
        try {
            sideIndicatorView = View(this)
            sideIndicatorView?.background = GradientDrawable().apply {
                setColor(0x80000000.toInt())
                cornerRadius = 1f
            }
            val p = WindowManager.LayoutParams(
                1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                // The window sits dp(1) in from the left edge, centered vertically.
                x = dp(1)
            }
            windowManager.addView(sideIndicatorView, p)
        } catch (e: Exception) {
            Log.e(TAG, "Side indicator failed", e)
        }
    }

    private fun removeSideIndicator() {
        try {
            if (sideIndicatorView != null) {
                windowManager.removeView(sideIndicatorView)
                // The reference is cleared only after the view has been removed.
                sideIndicatorView = null
            }
        } catch (_: Exception) {}
    }

    private fun setupGuardAlarm() {
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        val pi = PendingIntent.getBroadcast(
            this, 0, Intent(this, ServiceRestartReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // ELAPSED_REALTIME does not wake the device. Using the same PendingIntent, each onCreate
        // replaces the earlier repeating alarm rather than adding a second one.
        am?.setRepeating(AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 10000, 10000, pi)
    }

    private fun sendRestartBroadcast() {
        val intent = Intent(this, ServiceRestartReceiver::class.java)
        sendBroadcast(intent)
    }

    private fun isInBlockTime(): Boolean {
        val now = System.currentTimeMillis()
        Log.e(TAG, "nowTotalMinutes:" + now + "  " +  startInMills + "  " + endInMills  + "  " +  startHour + ":" + startMinute+ "  " +  endHour + ":" + endMinute)
        // The absolute window includes both of its ends and wins over the daily window.
        if (startInMills != 0L && endInMills != 0L && now <= endInMills && startInMills <= now) {
            return true
        }
        // Equal daily start and end mean there is no daily window.
        if (startHour == endHour && startMinute == endMinute) {
            return false
        } else {
            val cal = Calendar.getInstance()
            val nowTotalMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            val startTotal = startHour * 60 + startMinute
            val endTotal = endHour * 60 + endMinute
            Log.e(TAG, "nowTotalMinutes:" + nowTotalMinutes+ "  " + startTotal+ "  " + endTotal)

            return if (startTotal == endTotal) true
            else if (startTotal < endTotal) !(nowTotalMinutes < startTotal || nowTotalMinutes >= endTotal)
            else !(nowTotalMinutes < startTotal && nowTotalMinutes >= endTotal)
        }
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(1) = (2.75 + 0.5).toInt() = 3.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
}
