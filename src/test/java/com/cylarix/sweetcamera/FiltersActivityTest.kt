package com.cylarix.sweetcamera

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FiltersActivityTest {

    /** Writes a small PNG and starts the editor on it, as MainActivity does with "ImageUri". */
    private fun openEditor(): FiltersActivity {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "picture.png")
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLUE)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(RuntimeEnvironment.getApplication(), FiltersActivity::class.java)
                .putExtra("ImageUri", Uri.fromFile(file).toString())
        return Robolectric.buildActivity(FiltersActivity::class.java, intent).setup().get()
    }

    /** Glide decodes on its own threads: idles the main looper until the picture arrives. */
    private fun awaitPicture(view: ImageView) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (view.drawable != null) return
            Thread.sleep(50)
        }
    }

    @Test
    fun opensThePassedPicture() {
        val activity = openEditor()
        val source = activity.findViewById<ja.burhanrashid52.photoeditor.PhotoEditorView>(R.id.photoEditorView).source
        awaitPicture(source)

        assertNotNull(source.drawable)
        assertEquals(40, source.drawable.intrinsicWidth)
    }

    @Test
    fun withoutExtrasSaysNothingToDo() {
        Robolectric.buildActivity(FiltersActivity::class.java).setup()

        assertEquals("Nothing to be done here", ShadowToast.getTextOfLatestToast())
    }
}
