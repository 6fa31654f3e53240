/*
 * Checks GodotGetFile's calendar, keyboard and foreground-service jobs under Robolectric. Each
 * test calls a plugin method, then reads what reached the Godot object's signals list or what the
 * shadow activity, application and system services recorded. Each test instance builds one plugin
 * on a set-up Activity and a second on a Godot that holds no activity. Both plugins are registered
 * first, because GodotPlugin.emitSignal rejects any name not registered. Activity results come
 * back only through direct onMainActivityResult calls, and the names helper empties the list so
 * later checks see only new signals.
 */
package com.gmail.mhh83.godotgetfile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CALENDAR
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.graphics.Insets
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.view.WindowInsets
import java.time.Duration
import java.util.TimeZone
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DeviceProvider

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    /**
     * setup() takes the activity through create, start and resume, so the plugin can start
     * activities and request permissions from it.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val godot = Godot(activity)
    private val plugin = GodotGetFile(godot).apply { onRegisterPluginWithGodotNative() }
    /**
     * A Godot built with null makes getActivity return null, which exercises the paths where the
     * plugin has no activity.
     */
    private val noActivity = Godot(null)
    private val pluginWithoutActivity = GodotGetFile(noActivity).apply { onRegisterPluginWithGodotNative() }

    /**
     * Returns the signal names in emission order, then clears the list, so the next call sees only
     * signals emitted after this one.
     */
    private fun names(godot: Godot) = godot.signals.map { it.first }.also { godot.signals.clear() }

    @Test
    fun addCalendarEventOpensInsertScreenAndItsAnswerEmitsClosed() {
        plugin.addCalendarEvent("Dentist", "Checkup", 1000L, 2000L, 30)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The test expects the insert screen to be started for a result with request code 2001.
        assertEquals(2001, request.requestCode)
        assertEquals(Intent.ACTION_INSERT, request.intent.action)
        assertEquals(Events.CONTENT_URI, request.intent.data)
        val extras = request.intent.extras!!
        // Compares the extras key by key in one list: title, description, begin and end as Long
        // milliseconds, the default time zone id, the minutes as an Int and the alert method. A
        // value of the wrong boxed type would fail the equality.
        assertEquals(listOf("Dentist", "Checkup", 1000L, 2000L, TimeZone.getDefault().id, 30, Reminders.METHOD_ALERT),
            listOf(Events.TITLE, Events.DESCRIPTION, CalendarContract.EXTRA_EVENT_BEGIN_TIME, CalendarContract.EXTRA_EVENT_END_TIME,
                Events.EVENT_TIMEZONE, Reminders.MINUTES, Reminders.METHOD).map { extras.get(it) })
        // Both an OK result and a cancelled result with code 2001 must emit the same closed
        // signal, and neither needs intent data.
        plugin.onMainActivityResult(2001, Activity.RESULT_OK, null)
        plugin.onMainActivityResult(2001, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("calendar_event_activity_closed", "calendar_event_activity_closed"), names(godot))

        // checkActivities(true) makes startActivity throw when nothing resolves the intent. The
        // call must therefore report an error whose message starts with the fixed prefix instead
        // of throwing.
        shadowOf(activity.application).checkActivities(true)
        plugin.addCalendarEvent("Dentist", "Checkup", 1000L, 2000L, 30)
        // single() also proves that exactly one signal followed, since names() cleared the list.
        val (name, args) = godot.signals.single()
        assertTrue(name == "error" && (args[0] as String).startsWith("Failed to add calendar event"))
        pluginWithoutActivity.addCalendarEvent("Dentist", "Checkup", 1000L, 2000L, 30)
        assertEquals(listOf("error" to listOf("Activity is null")), noActivity.signals)
    }

    @Test
    fun getCalendarEventsReturnsEventsWhollyInsideRangeInStartOrder() {
        shadowOf(activity.application).grantPermissions(READ_CALENDAR)
        // Rows get _id values 1 to 4 in insertion order: 2000–3000 is 1, 500–2000 is 2, 1500–1800
        // is 3 and 4000–6000 is 4.
        val calendar = Robolectric.setupContentProvider(DeviceProvider::class.java, CalendarContract.AUTHORITY)
        for ((start, end) in listOf(2000L to 3000L, 500L to 2000L, 1500L to 1800L, 4000L to 6000L)) {
            calendar.insert(Events.CONTENT_URI, ContentValues().apply {
                put(Events.TITLE, "t$start"); put(Events.DESCRIPTION, "d$start"); put(Events.DTSTART, start); put(Events.DTEND, end)
            })
        }
        // Within 1000..5000 only rows 3 and 1 lie wholly inside. Row 2 starts before 1000, and row
        // 4 ends after 5000.
        val events = plugin.getCalendarEvents(1000L, 5000L)
        // Row 3 comes first because it starts at 1500, even though row 1 was inserted earlier. Ids
        // are expected as Long.
        assertEquals(listOf(mapOf("id" to 3L, "title" to "t1500", "description" to "d1500", "start" to 1500L, "end" to 1800L),
            mapOf("id" to 1L, "title" to "t2000", "description" to "d2000", "start" to 2000L, "end" to 3000L)), events.toList())
        assertEquals(emptyList<String>(), names(godot))
    }

    @Test
    fun getCalendarEventsWithoutPermissionOrActivityReturnsNothing() {
        // Without READ_CALENDAR the call returns an empty result at once, requests the permission
        // with code 1001 and emits the not-granted signal.
        assertEquals(0, plugin.getCalendarEvents(1000L, 5000L).size)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertEquals(listOf(READ_CALENDAR), request.requestedPermissions.toList())
        assertEquals(listOf("permission_not_granted_by_user"), names(godot))
        assertEquals(0, pluginWithoutActivity.getCalendarEvents(1000L, 5000L).size)
        assertEquals(listOf("error"), names(noActivity))
    }

    @Test
    fun listenKeyboardEmitsImeHeightOnEachDispatch() {
        // The second call is deliberate. Two dispatches must yield exactly two signals, so
        // repeated calls must not leave two listeners emitting.
        plugin.listenKeyboard()
        plugin.listenKeyboard()
        val insets = WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build()
        activity.window.decorView.dispatchApplyWindowInsets(insets)
        activity.window.decorView.dispatchApplyWindowInsets(insets)
        assertEquals(listOf("keyboard_height_changed", "keyboard_height_changed"), godot.signals.map { it.first })
        // Each signal carries a single argument, an array that holds the IME bottom inset of 300.
        assertTrue(godot.signals.all { (it.second.single() as Array<*>).toList() == listOf(300) })
    }

    @Test
    fun startServiceAsksForNotificationsThenStartsItOnce() {
        // Without POST_NOTIFICATIONS the first call only requests that permission and emits
        // not-granted, and no service is started.
        plugin.startMyForegroundServiceIfNotRunning()
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(listOf("permission_not_granted_by_user"), names(godot))
        assertNull(shadowOf(activity.application).nextStartedService)

        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        plugin.startMyForegroundServiceIfNotRunning()
        // nextStartedService removes the started service from the shadow queue, so the later
        // assertNull sees only starts that come after this one.
        assertEquals(MyForegroundService::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)

        // Listing MyForegroundService as running in the shadow ActivityManager makes the third
        // call start nothing.
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(activity, MyForegroundService::class.java) }
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        plugin.startMyForegroundServiceIfNotRunning()
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun serviceNotifiesAtStartAndEveryMinuteUntilDestroyed() {
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1.
        val service = Robolectric.buildService(MyForegroundService::class.java, Intent(activity, MyForegroundService::class.java))
            .create().startCommand(0, 1)
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        assertTrue(notifications.notificationChannels.any { it.id == "MyForegroundServiceChannel" })
        assertEquals(1, shadowOf(service.get()).lastForegroundNotificationId)
        fun ids() = notifications.activeNotifications.map { it.id }.sorted()
        // Right after start, ids 1 and 2 are active, id 1 being the foreground notification; 60
        // seconds of main-looper time then add id 3.
        assertEquals(listOf(1, 2), ids())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(listOf(1, 2, 3), ids())
        service.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        // After destroy, another 120 seconds post no higher id, so the once-a-minute posting stops
        // with the service.
        assertEquals(3, ids().last())
    }
}
