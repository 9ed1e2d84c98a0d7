package com.cylarix.sweetcamera

import android.Manifest
import android.widget.Button
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsBothButtonsAndAsksForStorage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("Add image", activity.findViewById<Button>(R.id.addImageBt).text.toString())
        assertEquals("Take a picture", activity.findViewById<Button>(R.id.takeAPictureBt).text.toString())
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
