/*
 * Checks how GodotGetFile picks files, turns picked URIs into paths, requests media permissions
 * and shares files through its FileProvider, all under Robolectric. Picker answers reach
 * onMainActivityResult with code 103 through the pick helpers. signalsOf clears the Godot object's
 * signals list before each action, so its result holds only what that action emitted. The activity
 * reports a second storage volume, and document and media URIs are answered by DeviceProvider or
 * by a ResolveInfo added to the shadow package manager.
 */
package com.gmail.mhh83.godotgetfile

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import java.io.File
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DeviceProvider

@RunWith(RobolectricTestRunner::class)
class FileJobsTest {
    class VolumeActivity : Activity() {
        /**
         * Returns a null entry, as Android does for storage that is not available, beside one
         * directory on volume 1A2B-3C4D.
         */
        override fun getExternalFilesDirs(type: String?) = arrayOf(null, File("/storage/1A2B-3C4D/Android/data/com.gmail.mhh83.godotgetfile/files"))
    }

    private val activity: Activity = Robolectric.buildActivity(VolumeActivity::class.java).setup().get()
    private val godot = Godot(activity)
    private val plugin = GodotGetFile(godot).apply { onRegisterPluginWithGodotNative() }
    private val authority = "com.gmail.mhh83.godotgetfile.ggifileprovider"

    /**
     * Clearing before the action and copying afterwards keeps each result independent of earlier
     * signals and of later ones.
     */
    private fun signalsOf(action: () -> Unit): List<Pair<String, List<Any?>>> {
        godot.signals.clear()
        action()
        return godot.signals.toList()
    }

    private fun pick(resultCode: Int, data: Intent?) = signalsOf { plugin.onMainActivityResult(103, resultCode, data) }

    /**
     * Wraps the URI as the data of a RESULT_OK intent, the shape a picker answer takes.
     */
    private fun pick(uri: Uri) = pick(Activity.RESULT_OK, Intent().setData(uri))

    @Test
    fun openFileDialogStartsPickerAndFileUriGivesItsPath() {
        plugin.openFileDialog()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("*/*", request.intent.type)
        assertTrue(request.intent.hasCategory(Intent.CATEGORY_OPENABLE))
        // A file URI needs no lookup: its path, /sdcard/a.mp3, is emitted unchanged.
        val signals = signalsOf { plugin.onMainActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///sdcard/a.mp3"))) }
        assertEquals(listOf("file_selected" to listOf("/sdcard/a.mp3")), signals)
    }

    @Test
    fun documentAndMediaUrisResolveToPaths() {
        val documents = "com.android.externalstorage.documents"
        // The ResolveInfo makes the package manager report a documents provider under this
        // authority for the PROVIDER_INTERFACE intent.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
            ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = documents; packageName = "docs"; name = "Docs" } })
        // The document id primary:Download/a.pdf splits at the colon. primary maps to the external
        // storage directory, which gives that directory followed by /Download/a.pdf.
        assertEquals(listOf("file_selected" to listOf("${Environment.getExternalStorageDirectory()}/Download/a.pdf")),
            pick(DocumentsContract.buildDocumentUri(documents, "primary:Download/a.pdf")))
        // Any other volume id is expected to map under /storage, giving
        // /storage/1A2B-3C4D/Music/b.mp3 here.
        assertEquals(listOf("file_selected" to listOf("/storage/1A2B-3C4D/Music/b.mp3")),
            pick(DocumentsContract.buildDocumentUri(documents, "1A2B-3C4D:Music/b.mp3")))

        val media = Robolectric.setupContentProvider(DeviceProvider::class.java, "media")
        // Media URIs resolve through their _data column. The insert returns the row URI, ending in
        // id 1 for this first row.
        val row = media.insert(Uri.parse("content://media/external/files"), ContentValues().apply { put("_data", "/sdcard/Music/c.mp3") })
        assertEquals(listOf("file_selected" to listOf("/sdcard/Music/c.mp3")), pick(row))
    }

    @Test
    fun unresolvedPicksEmitOneError() {
        // A cancelled result, a null intent and an intent without data must each emit exactly one
        // error and nothing else.
        for (signals in listOf(pick(Activity.RESULT_CANCELED, null), pick(Activity.RESULT_OK, null),
                pick(Activity.RESULT_OK, Intent()))) {
            assertEquals(listOf("error"), signals.map { it.first })
        }
        shadowOf(activity.application).checkActivities(true)
        // With no picker able to resolve, the call must emit an error rather than throw.
        assertEquals(listOf("error"), signalsOf { plugin.openFileDialog() }.map { it.first })
        val noActivity = Godot(null)
        GodotGetFile(noActivity).apply { onRegisterPluginWithGodotNative() }.openFileDialog()
        assertEquals(listOf("error"), noActivity.signals.map { it.first })
    }

    @Test
    fun requestFilePermissionsAsksForMissingMediaPermissionsAndAnswerEmitsGranted() {
        // Neither media permission is granted yet, so both are requested together with code 1001,
        // images before audio.
        plugin.requestFilePermissions()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertEquals(listOf(READ_MEDIA_IMAGES, READ_MEDIA_AUDIO), request.requestedPermissions.toList())
        val signals = signalsOf { plugin.onMainRequestPermissionsResult(1001, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED)) }
        assertEquals(listOf("permission_granted"), signals.map { it.first })
    }

    @Test
    fun permissionRulesAndAnswers() {
        shadowOf(activity.application).grantPermissions(READ_MEDIA_IMAGES)
        plugin.requestFilePermissions()
        val request = shadowOf(activity).lastRequestedPermission
        // Only missing permissions are requested, so granting images beforehand leaves audio alone
        // in the request.
        assertEquals(listOf(READ_MEDIA_AUDIO), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(READ_MEDIA_AUDIO)
        assertEquals(listOf("permission_granted"), signalsOf { plugin.requestFilePermissions() }.map { it.first })
        // Once both permissions are held, the call emits permission_granted and requests nothing,
        // since the last request is still the same object.
        assertSame(request, shadowOf(activity).lastRequestedPermission)

        val perms = arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_AUDIO)
        // A single denial among the results is enough to emit not-granted.
        assertEquals(listOf("permission_not_granted_by_user"),
            signalsOf { plugin.onMainRequestPermissionsResult(1001, perms, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED)) }.map { it.first })
        // Empty arrays, which Android delivers when the request is interrupted, also count as not
        // granted.
        assertEquals(listOf("permission_not_granted_by_user"),
            signalsOf { plugin.onMainRequestPermissionsResult(1001, arrayOf(), intArrayOf()) }.map { it.first })
        // An answer carrying another request code emits nothing, even when every permission was
        // granted.
        assertEquals(emptyList<Any>(), signalsOf { plugin.onMainRequestPermissionsResult(2001, perms, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED)) })
    }

    @Test
    fun ggiFileProviderSharesAppFilesOnly() {
        val file = File(activity.filesDir, "notes.txt").apply { writeText("hello") }
        val uri = FileProvider.getUriForFile(activity, authority, file)
        assertEquals("content", uri.scheme)
        assertEquals("hello", activity.contentResolver.openInputStream(uri)!!.bufferedReader().readText())
        // FileProvider has no _data column, so a pick of its URI gives no path.
        assertEquals(listOf("error"), pick(uri).map { it.first })
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths.
        assertThrows(IllegalArgumentException::class.java) { FileProvider.getUriForFile(activity, authority, File("/data/other/x.txt")) }
    }
}
