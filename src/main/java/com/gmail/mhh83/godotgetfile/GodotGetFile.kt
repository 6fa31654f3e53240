/*
 * Exposes Android features to Godot scripts as a plugin: picking a file and resolving it to a
 * filesystem path, requesting storage, calendar and notification permissions, opening the calendar
 * editor, reading calendar events, reporting keyboard height, and starting MyForegroundService.
 * Most calls start an Android request and report back later through signals. Those signals are
 * emitted from onMainRequestPermissionsResult or onMainActivityResult, which route by request
 * code. Every permission request uses REQUEST_PERMISSION_ID, so one result handler serves them
 * all. Most calls emit an error signal when no activity is attached.
 */
package com.gmail.mhh83.godotgetfile

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.CalendarContract
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowInsets

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.util.TimeZone

import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

class GodotGetFile(godot: Godot) : GodotPlugin(godot) {

    private var resendPermission = false
    private var tempImage: File? = null
    private val TAG = "godot"
    private val REQUEST_GALLERY_IMAGE_ID = 101
    private val REQUEST_CAMERA_CAPTURE_ID = 102
    /**
     * Shared by the storage, calendar and notification permission requests, so
     * onMainRequestPermissionsResult cannot tell them apart and emits the same signals for each.
     */
    private val REQUEST_PERMISSION_ID = 1001
    private val REQUEST_FILE_PICKER_ID = 103

    /**
     * Names and argument types declared here must match the emitSignal calls below:
     * permission_granted and calendar_event_activity_closed carry no argument, and
     * keyboard_height_changed carries a one-element array holding the height in pixels.
     */
    override fun getPluginSignals(): MutableSet<SignalInfo> {
        val signals = mutableSetOf<SignalInfo>()
        signals.add(SignalInfo("file_selected", String::class.java))
        signals.add(SignalInfo("error", String::class.java))
        signals.add(SignalInfo("permission_not_granted_by_user", String::class.java))
        signals.add(SignalInfo("permission_granted"))
        signals.add(SignalInfo("calendar_event_activity_closed"))
        signals.add(SignalInfo("keyboard_height_changed", Array<Any>::class.java))
        return signals
    }

    @UsedByGodot
    fun openFileDialog() {
        Log.d(TAG, "Call - openFileDialog")
        // GET_CONTENT with any MIME type and CATEGORY_OPENABLE lets the user pick any file that
        // can be opened as a stream; the chosen URI arrives in onMainActivityResult under
        // REQUEST_FILE_PICKER_ID.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        val activity: Activity? = getActivity()
        if (activity != null) {
            try {
                activity.startActivityForResult(intent, REQUEST_FILE_PICKER_ID)
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "No activity found to handle file picker intent", e)
                emitSignal("error", "No activity found to handle file picker intent")
            }
        } else {
            emitSignal("error", "فعالیت یافت نشد")
        }
    }

    // متد listenKeyboard برای فراخوانی دستی setupKeyboardListener
    @UsedByGodot
    fun listenKeyboard() {
        setupKeyboardListener()
    }


    @UsedByGodot
    fun requestFilePermissions() {
        Log.d(TAG, "Call - requestFilePermissions")
        val activity: Activity? = getActivity()
        if (activity != null) {
            // From API 33, storage reads are split into per-media permissions, so only images and
            // audio are asked for there; older releases ask for the legacy read and write storage
            // permissions.
            val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO
                )
            } else {
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
            // Keeps only the permissions not yet held; for example, on API 33 with images already
            // granted, only READ_MEDIA_AUDIO is requested.
            val permissionsNeeded = permissions.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }.toTypedArray()
            if (permissionsNeeded.isNotEmpty()) {
                ActivityCompat.requestPermissions(activity, permissionsNeeded, REQUEST_PERMISSION_ID)
            } else {
                Log.d(TAG, "Permissions already granted")
                // Emitted synchronously when nothing needs asking, so callers receive
                // permission_granted on both paths.
                emitSignal("permission_granted")
            }
        } else {
            Log.e(TAG, "Activity is null")
            emitSignal("error", "فعالیت یافت نشد")
        }
    }

    override fun onMainRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION_ID) {
            // An empty result array, as when the request is interrupted, counts as denied; a
            // single denial among several also fails the whole request.
            val allPermissionsGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (allPermissionsGranted) {
                Log.d(TAG, "Permissions granted")
                emitSignal("permission_granted")
            } else {
                Log.e(TAG, "Permissions not granted by user")
                emitSignal("permission_not_granted_by_user", "File permissions not granted by user")
            }
        }
    }

    private val REQUEST_CALENDAR_INSERT = 2001
    override fun onMainActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each failure path emits error with its own message: no path resolved, no URI returned,
        // or the picker was cancelled or returned no intent.
        if (requestCode == REQUEST_FILE_PICKER_ID) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val uri = data.data
                if (uri != null) {
                    // The signal carries a filesystem path, not the content URI, so selections
                    // that cannot be mapped to a path end as errors.
                    val filePath = getFilePathFromUri(uri)
                    if (filePath != null) {
                        emitSignal("file_selected",filePath)
                    } else {
                        emitSignal("error", "مسیری پیدا نشد")
                    }
                } else {
                    emitSignal("error", "فایلی انتخاب نشد")
                }
            } else {
                emitSignal("error", "انتخاب فایل لغو شد")

            }
        } else if (requestCode == REQUEST_CALENDAR_INSERT) {
            emitSignal("calendar_event_activity_closed")
        }
    }

    private fun convertToMp3(filePath: String): ByteArray? {
        try {
            val inputFile = File(filePath)
            val outputFile = File(filePath.replaceAfterLast(".", "mp3"))
            FileInputStream(inputFile).use { input ->
                FileOutputStream(outputFile).use { output ->
                    input.copyTo(output)
                }
            }
            return Files.readAllBytes(Paths.get(outputFile.absolutePath))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to convert file to MP3", e)
            return null
        }
    }

    /**
     * Tries three strategies in order and returns the first hit: parse a storage document ID, read
     * the DATA column through the content resolver, or take the path of a file URI. Returns null
     * when all of them miss or any step throws.
     */
    private fun getFilePathFromUri(uri: Uri): String? {
        val activity: Activity? = getActivity()
        if (activity == null) {
            Log.e(TAG, "Activity is null, cannot resolve file path")
            return null
        }
        try {
            if (DocumentsContract.isDocumentUri(activity, uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":")
                // IDs look like volume:relative/path; an ID with no colon or with extra colons
                // skips this branch and falls through to the resolver query.
                if (split.size == 2) {
                    val type = split[0]
                    val path = split[1]
                    if (type.equals("primary", ignoreCase = true)) {
                        // Example: primary:Download/a.pdf resolves to the external storage root
                        // followed by /Download/a.pdf.
                        return "${Environment.getExternalStorageDirectory()}/$path"
                    }
                    // For other volumes, the base is the root of the first app-specific external
                    // dir whose path contains the volume name.
                    val externalDirs = activity.getExternalFilesDirs(null)
                    for (dir in externalDirs) {
                        if (dir?.absolutePath?.contains(type) == true) {
                            // Example: with the directory
                            // /storage/1234-ABCD/Android/data/pkg/files and the ID
                            // 1234-ABCD:Music/x.mp3, the result is /storage/1234-ABCD/Music/x.mp3.
                            return "${dir.absolutePath.substringBefore("/Android/")}/$path"
                        }
                    }
                }
            }
            // Also reached for document URIs that the branch above could not map; if the provider
            // lacks the DATA column, getColumnIndexOrThrow throws and the catch returns null.
            if (uri.scheme.equals("content", ignoreCase = true)) {
                val projection = arrayOf(MediaStore.Files.FileColumns.DATA)
                val cursor = activity.contentResolver.query(uri, projection, null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        return it.getString(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA))
                    }
                }
            }
            if (uri.scheme.equals("file", ignoreCase = true)) {
                return uri.path
            }
            return null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get file path from URI", e)
            return null
        }
    }

    private var lastHeight = -1
    private fun emitKeyboardSignal(height: Int) {
        if (height != lastHeight) {
            lastHeight = height
            Log.d(TAG, "Keyboard height changed: $height")
            emitSignal("keyboard_height_changed", arrayOf<Any>(height))
        }
    }

    private fun setupKeyboardListener() {
        val activity = getActivity() ?: return // اگر فعالیت null بود از تابع خارج شو
        val rootView: View? = activity.window?.decorView // گرفتن rootView با decorView در اکتیویتی
        if (rootView == null) {
            Log.e(TAG, "RootView is null in setupKeyboardListener")
            return
        }
        try {
            // Replaces any listener already set on the decor view, so calling listenKeyboard again
            // does not stack listeners. It fires on every insets dispatch, so the same height can
            // be emitted repeatedly.
            rootView.setOnApplyWindowInsetsListener { view, windowInsets ->
                try {
                    // From API 30 the IME inset is read directly and is 0 while the keyboard is
                    // hidden; earlier releases report the whole bottom system-window inset, which
                    // can include the navigation bar.
                    val imeHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        windowInsets.getInsets(WindowInsets.Type.ime()).bottom
                    } else {
                        @Suppress("DEPRECATION") windowInsets.systemWindowInsetBottom
                    }
                    Log.d(TAG, "Keyboard height changed: $imeHeight")
                    emitSignal("keyboard_height_changed", arrayOf<Any>(imeHeight))
                } catch (e: Exception) {
                    Log.e(TAG, "Exception in WindowInsetsListener", e) // لاگ استثناها
                }
                // Returned unconsumed, so child views still receive the insets.
                windowInsets
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set WindowInsetsListener", e) // لاگ خطای اصلی
        }
    }

    @UsedByGodot
    private fun resendPermission() {
        Log.d(TAG, "Call - resendPermission")
        resendPermission = true
    }

    /**
     * Opens the calendar app's insert screen prefilled with these values instead of writing the
     * event itself; the user confirms there. Times are epoch milliseconds and the time zone is the
     * device default. The reminder extras request an alert that many minutes before the event.
     */
    @UsedByGodot
    fun addCalendarEvent(title: String, description: String, startMillis: Long, endMillis: Long, reminderMinutes: Int = 60) {
        val activity: Activity? = getActivity()
        if (activity != null) {
            try {
                val intent = Intent(Intent.ACTION_INSERT).apply {
                    data = CalendarContract.Events.CONTENT_URI
                    putExtra(CalendarContract.Events.TITLE, title)
                    putExtra(CalendarContract.Events.DESCRIPTION, description)
                    putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
                    putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis)
                    putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                    putExtra(CalendarContract.Reminders.MINUTES, reminderMinutes)
                    putExtra(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                }
                activity.startActivityForResult(intent, REQUEST_CALENDAR_INSERT)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to add calendar event", e)
                emitSignal("error", "Failed to add calendar event: ${e.message}")
            }
        } else {
            emitSignal("error", "Activity is null")
        }
    }

    /**
     * Returns synchronously. Without READ_CALENDAR it starts the permission request, emits
     * permission_not_granted_by_user at once and returns an empty array, so the caller must call
     * again after permission_granted. On an exception it emits error and returns the events read
     * before the failure.
     */
    @UsedByGodot
    fun getCalendarEvents(startMillis: Long, endMillis: Long): Array<Dictionary> {
        val events = mutableListOf<Dictionary>()
        val activity: Activity? = getActivity()
        if (activity != null) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CALENDAR), REQUEST_PERMISSION_ID)
                emitSignal("permission_not_granted_by_user", "تقویم")
                return emptyArray()
            }
            try {
                val projection = arrayOf(
                    CalendarContract.Events._ID,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND
                )
                // Only events lying wholly inside the range match: with a range of 1000 to 5000,
                // an event from 2000 to 4000 matches, while events from 900 to 2000 or from 2000
                // to 6000 do not.
                val selection = "(${CalendarContract.Events.DTSTART} >= ?) AND (${CalendarContract.Events.DTEND} <= ?)"
                val selectionArgs = arrayOf(startMillis.toString(), endMillis.toString())
                val cursor: Cursor? = activity.contentResolver.query(
                    CalendarContract.Events.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    "${CalendarContract.Events.DTSTART} ASC"
                )
                cursor?.use {
                    while (it.moveToNext()) {
                        val event = Dictionary()
                        // Indexes 0 to 4 follow the projection order above, so reordering the
                        // projection must be mirrored here; a null title or description is stored
                        // as null.
                        event["id"] = it.getLong(0)
                        event["title"] = it.getString(1)
                        event["description"] = it.getString(2)
                        event["start"] = it.getLong(3)
                        event["end"] = it.getLong(4)
                        events.add(event)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get calendar events", e)
                emitSignal("error", "Failed to get calendar events: ${e.message}")
            }
        } else {
            emitSignal("error", "Activity is null")
        }
        return events.toTypedArray()
    }

    @UsedByGodot
    fun startMyForegroundServiceIfNotRunning() {
        // بررسی مجوز اعلان‌ها برای اندروید 13+
        val activity: Activity = getActivity() ?: return
        // From API 33, posting notifications needs runtime permission. The service starts only
        // when this is called again after granting. The request uses REQUEST_PERMISSION_ID, so the
        // outcome emits the shared permission signals.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = Manifest.permission.POST_NOTIFICATIONS
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // درخواست مجوز اعلان‌ها
                ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_PERMISSION_ID)
                emitSignal("permission_not_granted_by_user", "اعلان")
                return // منتظر نتیجه درخواست مجوز می‌مانیم
            }
        }

        // بررسی وضعیت اجرای سرویس پیش‌زمینه
        val activityManager = ContextCompat.getSystemService(activity, ActivityManager::class.java)
        // From API 26, getRunningServices lists only this app's own services, which is all this
        // check needs; services are matched by class name.
        val isRunning = activityManager?.getRunningServices(Int.MAX_VALUE)?.any {
            it.service.className == MyForegroundService::class.java.name
        } == true

        if (!isRunning) {
            val serviceIntent = Intent(activity, MyForegroundService::class.java)
            // From API 26 a background-started service must be started as a foreground service;
            // MyForegroundService calls startForeground in onStartCommand to meet that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(serviceIntent)
            } else {
                activity.startService(serviceIntent)
            }
            Log.d(TAG, "MyForegroundService started")
        } else {
            Log.d(TAG, "MyForegroundService is already running")
        }
    }

    /**
     * Godot exposes the plugin to scripts under this name, so it must match the name scripts look
     * up.
     */
    override fun getPluginName(): String {
        return "GodotGetFile"
    }
}
