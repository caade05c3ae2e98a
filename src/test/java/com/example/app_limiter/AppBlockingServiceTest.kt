/*
 * Exercises AppBlockingService under Robolectric. Each test writes its settings to the
 * app_settings preferences, starts the service through a ServiceController, then checks what the
 * service did: its foreground notification, the views added to the shadow WindowManager, the
 * activities it started and the alarms it scheduled. A foreground app is simulated by feeding
 * ACTIVITY_RESUMED events into the shadow UsageStatsManager while idling the main looper. These
 * polls run on real time because the service's monitor reads the real clock. Every start destroys
 * any earlier controller, and tearDown destroys the last one.
 */
package com.example.app_limiter

import android.app.AlarmManager
import android.app.Notification
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.Calendar

/** Drives AppBlockingService as Android does; its monitor runs on the real clock. */
@RunWith(RobolectricTestRunner::class)
class AppBlockingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ServiceController<AppBlockingService>? = null
    /**
     * Throws if read before start has built a controller.
     */
    private val service get() = controller!!.get()

    @After
    fun tearDown() {
        // Destroying here keeps one test's windows out of the next, which stopLeavesNoViews relies
        // on.
        controller?.destroy()
    }

    /** Stores the settings, then creates the service and sends it the start intent. */
    private fun start(apps: String?, enable: Boolean = true, settings: SharedPreferences.Editor.() -> Unit = {}): Int {
        // A second start within one test destroys the previous instance first, so the two
        // instances' views and monitors never overlap.
        controller?.destroy()
        val editor = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
        // A null apps leaves any earlier blockedApps value in place, which is why the stickiness
        // test clears the file before its second start.
        apps?.let { editor.putString("blockedApps", it) }
        editor.settings()
        // commit writes synchronously, so the settings exist before the service reads them on its
        // first start command.
        editor.commit()
        val intent = Intent(app, AppBlockingService::class.java)
        if (enable) intent.putExtra(AppBlockingService.EXTRA_ENABLE_BLOCK, true)
        // create runs only onCreate; onStartCommand is called directly below so its stickiness
        // result can be returned to the caller.
        controller = Robolectric.buildService(AppBlockingService::class.java, intent).create()
        return service.onStartCommand(intent, 0, 1)
    }

    private fun views(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * The overlay is told apart from the 1x1 side indicator by containing time_text.
     */
    private fun overlay(): View? = views().firstOrNull { it.findViewById<View>(R.id.time_text) != null }

    /** Brings pkg to the front and waits up to ms of real time for the overlay. */
    private fun awaitOverlay(pkg: String, ms: Long = 3000): View? {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // A fresh event is added on every 50 ms round, so pkg stays the most recent resumed
            // app whenever the monitor polls.
            usage.addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
            shadowOf(Looper.getMainLooper()).idle()
            overlay()?.let { return it }
            Thread.sleep(50)
        }
        // A null result after ms runs out is how tests assert that no overlay appeared.
        return null
    }

    private fun blockNow() = start("com.blocked,com.video") {
        // The absolute window runs from one minute ago to one minute ahead, so the current time
        // falls inside it.
        putLong("startInMills", System.currentTimeMillis() - 60_000)
        putLong("endInMills", System.currentTimeMillis() + 60_000)
    }

    private fun assertSentHome() {
        // nextStartedActivity consumes the intent, so each started activity can be checked only
        // once.
        val home = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun startShowsLockedCountAndStickiness() {
        fun notificationText() =
            shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertEquals(Service.START_STICKY, start("com.blocked,com.video"))
        assertEquals(AppBlockingService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals("已锁定2个应用", notificationText())

        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().clear().commit()
        // With the preferences cleared and no enable extra, the start result is START_NOT_STICKY
        // and the notification reports that no apps are locked.
        assertEquals(Service.START_NOT_STICKY, start(null, enable = false))
        assertEquals("未锁定任何应用", notificationText())
    }

    @Test
    fun blockedAppInAbsoluteWindowGetsOverlayThenGoesHome() {
        blockNow()
        // An unlisted package gets a shorter 1 s wait, during which no overlay may appear.
        assertNull(awaitOverlay("com.unlisted", 1000))

        val overlay = awaitOverlay("com.blocked")
        assertNotNull(overlay)
        assertEquals("预计明天00:00解锁", overlay!!.findViewById<TextView>(R.id.time_text).text.toString())
        // Home is not launched when the overlay first appears, only after FORCE_HOME_DELAY_MS of
        // looper time.
        assertNull(shadowOf(app).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppBlockingService.FORCE_HOME_DELAY_MS))
        assertSentHome()
    }

    /** Windows sit around the real time of day: one for the morning, one for the rest. */
    @Test
    fun dailyWindowBranches() {
        // For example, 13:45 gives 13*60+45 = 825.
        fun minuteOfDay() = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        // Windows end as late as 23:58, and the end is excluded; a few minutes cover the test's run.
        while (minuteOfDay() >= 23 * 60 + 55) Thread.sleep(1000)
        val morning = minuteOfDay() < 12 * 60
        fun daily(start: Int, end: Int, ms: Long = 3000): String? {
            start("com.blocked") {
                putInt("startHour", start / 60); putInt("startMinute", start % 60)
                putInt("endHour", end / 60); putInt("endMinute", end % 60)
            }
            return awaitOverlay("com.blocked", ms)?.findViewById<TextView>(R.id.time_text)?.text?.toString()
        }

        if (morning) {
            // A window ending at 13:00 covers a morning time whether it starts at midnight or
            // wraps from 23:00 the day before, while 14:00-15:00 is still ahead.
            assertEquals("预计13:00解锁", daily(0, 13 * 60))
            assertEquals("预计13:00解锁", daily(23 * 60, 13 * 60))
            assertNull(daily(14 * 60, 15 * 60, 1000))
        } else {
            // After noon, 11:00-23:59 covers now, 11:00-01:00 wraps past midnight so the unlock is
            // reported as tomorrow, and 23:59-23:58 wraps nearly the whole day.
            assertEquals("预计23:59解锁", daily(11 * 60, 23 * 60 + 59))
            assertEquals("预计明天01:00解锁", daily(11 * 60, 60))
            assertEquals("预计23:58解锁", daily(23 * 60 + 59, 23 * 60 + 58))
            // 01:00-02:00 has already passed in the afternoon, so no overlay appears.
            assertNull(daily(60, 2 * 60, 1000))
        }
        // Equal start and end give an empty window at any time of day.
        assertNull(daily(10 * 60, 10 * 60, 1000))
    }

    @Test
    fun confirmRemovesOverlayAndGoesHome() {
        blockNow()
        awaitOverlay("com.blocked")!!.findViewById<View>(R.id.confirm_button).performClick()
        // Confirm removes the overlay and sends the user home at once, without waiting for
        // FORCE_HOME_DELAY_MS.
        assertNull(overlay())
        assertSentHome()
    }

    @Test
    fun sideIndicatorIsShownWhileRunning() {
        start("com.blocked")
        // The side indicator is recognised by its 1x1 size, and exactly one exists per running
        // service.
        assertEquals(1, views().count { it.layoutParams.width == 1 && it.layoutParams.height == 1 })
    }

    @Test
    fun guardAlarmRestartsServiceThroughReceiver() {
        start("com.blocked")
        // single() fails if the start scheduled anything other than one alarm. ELAPSED_REALTIME
        // does not wake the device, and the alarm repeats every 10 s.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)
        assertEquals(10_000L, alarm.interval)
        assertEquals(ServiceRestartReceiver::class.java.name,
            shadowOf(alarm.operation).savedIntent.component!!.className)

        // Sending the PendingIntent broadcasts to ServiceRestartReceiver, and idling the looper
        // delivers it. The receiver's restart then shows up as the next started service, carrying
        // the enable extra.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val restart = shadowOf(app).nextStartedService
        assertEquals(AppBlockingService::class.java.name, restart.component!!.className)
        assertTrue(restart.getBooleanExtra(AppBlockingService.EXTRA_ENABLE_BLOCK, false))
    }

    @Test
    fun stopLeavesNoViews() {
        blockNow()
        assertNotNull(awaitOverlay("com.blocked"))
        // Destroying the service while its overlay is showing must remove both the overlay and the
        // indicator from the window manager.
        controller!!.destroy()
        assertEquals(emptyList<View>(), views())
    }
}
