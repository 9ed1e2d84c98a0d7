/*
 * Checks MainActivity's two routes into the editor under Robolectric, the gallery picker and the
 * camera, by answering the launch it made with a faked result and reading the FiltersActivity
 * intent it then starts. GalleryProvider is registered per test under whatever authority the
 * picked URI names and shapes what the content resolver returns; FiltersActivityTest also borrows
 * it. FileProvider's static folder cache is cleared before each test, because every test has a new
 * cacheDir and cached folders would otherwise outlive it.
 */
package com.cylarix.sweetcamera

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.support.v4.content.FileProvider
import android.widget.Button
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The host's gallery: answers a query with the picked picture's DATA path. Under "cloud" it
     * stands for a provider with no DATA column. A new entry's file can't be written.
     */
    class GalleryProvider : ContentProvider() {
        /**
         * Returning true tells the framework the provider started.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                           selectionArgs: Array<String>?, sortOrder: String?): Cursor {
            // Under "cloud" the only column is DISPLAY_NAME, so no DATA column is found; otherwise
            // the cursor has exactly the columns asked for.
            val cursor = MatrixCursor(if (uri.authority == "cloud") arrayOf(OpenableColumns.DISPLAY_NAME) else projection)
            cursor.addRow(arrayOf("/sdcard/DCIM" + uri.path))
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        /**
         * Every insert reports a row 1 under the given URI.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = Uri.withAppendedPath(uri, "1")
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }

    /**
     * A fresh activity for each test, taken through resume, when the storage permission request is
     * made.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** FileProvider caches its folders statically, but each test has its own cacheDir. */
    @Before
    fun forgetFileProviderFolders() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun startShowsBothButtonsAndAsksForStorage() {
        assertEquals("Add image", activity.findViewById<Button>(R.id.addImageBt).text.toString())
        assertEquals("Take a picture", activity.findViewById<Button>(R.id.takeAPictureBt).text.toString())
        // Only write access to external storage is requested.
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun permissionAnswerIsLoggedOnlyWhenGranted() {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Empty grant results count as not granted, so nothing is logged.
        activity.onRequestPermissionsResult(1, permissions, IntArray(0))
        assertFalse(ShadowLog.getLogsForTag("Permission").any { it.msg.startsWith("Permission: ") })

        activity.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(ShadowLog.getLogsForTag("Permission").any { it.msg.startsWith("Permission: " + permissions[0]) })
    }

    @Test
    fun galleryPickOpensTheEditorWithPathAndUri() {
        Robolectric.setupContentProvider(GalleryProvider::class.java, "gallery")
        activity.findViewById<Button>(R.id.addImageBt).performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        val picker = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)

        val picked = Uri.parse("content://gallery/picked.jpg")
        // Answers the chooser as the picker would, with the picked URI as data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))

        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(FiltersActivity::class.java.name, editor.component!!.className)
        // The "Image" path is read from the provider's DATA column.
        assertEquals("/sdcard/DCIM/picked.jpg", editor.getStringExtra("Image"))
        assertEquals(picked.toString(), editor.getStringExtra("ImageUri"))

        // A provider without the DATA column gives no path; the editor still gets the URI.
        Robolectric.setupContentProvider(GalleryProvider::class.java, "cloud")
        val cloud = Uri.parse("content://cloud/picked.jpg")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(cloud))
        val fromCloud = shadowOf(activity).nextStartedActivity
        assertEquals(cloud.toString(), fromCloud.getStringExtra("ImageUri"))
        // Without a DATA column the "Image" extra is absent, not empty.
        assertNull(fromCloud.getStringExtra("Image"))
    }

    @Test
    fun cameraPictureOpensTheEditorWithItsUri() {
        activity.findViewById<Button>(R.id.takeAPictureBt).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)

        val taken = Uri.parse("content://camera/taken.jpg")
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent().setData(taken))

        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(FiltersActivity::class.java.name, editor.component!!.className)
        assertEquals(taken.toString(), editor.getStringExtra("ImageUri"))
        // A camera result carries only the URI; no file path is looked up.
        assertNull(editor.getStringExtra("Image"))

        // A camera that wrote the picture to EXTRA_OUTPUT returns no URI of its own.
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes one byte so a picture exists at the output URI the activity chose.
        activity.contentResolver.openOutputStream(output)!!.use { it.write(1) }
        // An empty result with no data stands for a camera that wrote straight to EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        assertEquals(output.toString(), shadowOf(activity).nextStartedActivity.getStringExtra("ImageUri"))
    }

    @Test
    fun cancelShowsCancelledAndOtherResultsAreIgnored() {
        activity.findViewById<Button>(R.id.takeAPictureBt).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult.intent

        // RESULT_FIRST_USER is neither OK nor cancelled, so it starts nothing and shows no toast.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_FIRST_USER, null)
        assertNull(ShadowToast.getLatestToast())

        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null)
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast())
    }
}
