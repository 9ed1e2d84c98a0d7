package com.cylarix.sweetcamera

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import ja.burhanrashid52.photoeditor.DrawingView
import ja.burhanrashid52.photoeditor.ImageFilterView
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.PhotoFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun FiltersActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun FiltersActivity.editorView() = findViewById<PhotoEditorView>(R.id.photoEditorView)

    /** The text or emoji that PhotoEditor last added to the picture, if any. */
    private fun FiltersActivity.addedText(): TextView? =
            editorView().findViewById(ja.burhanrashid52.photoeditor.R.id.tvPhotoEditorText)

    /** A private field of PhotoEditor's own view, for what the editor was handed. */
    private inline fun <reified T : View> FiltersActivity.editorState(field: String): Any? {
        val view = (0 until editorView().childCount).map { editorView().getChildAt(it) }.first { it is T }
        return T::class.java.getDeclaredField(field).apply { isAccessible = true }.get(view)
    }

    private fun FiltersActivity.typeText(text: String, action: Int) {
        click(R.id.textSelectButton)
        editText!!.setText(text)
        editText!!.onEditorAction(action)
    }

    @Test
    fun opensThePassedPicture() {
        val activity = openEditor()
        val source = activity.editorView().source
        awaitPicture(source)

        assertNotNull(source.drawable)
        assertEquals(40, source.drawable.intrinsicWidth)
    }

    @Test
    fun withoutExtrasSaysNothingToDo() {
        Robolectric.buildActivity(FiltersActivity::class.java).setup()

        assertEquals("Nothing to be done here", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun brushSheetTogglesDrawingAndSetsSizeOpacityAndColour() {
        val activity = openEditor()
        activity.click(R.id.brushSelectBt)
        val sheet = BrushFragment.getInstance()
        assertTrue(sheet.isAdded)
        assertTrue(activity.photoEditor!!.brushDrawableMode!!)

        sheet.view!!.findViewById<SeekBar>(R.id.brushSize_seekBar).progress = 30
        sheet.view!!.findViewById<SeekBar>(R.id.opacity_seekBar).progress = 40
        val colours = sheet.view!!.findViewById<RecyclerView>(R.id.recycler_color)
        assertEquals(9, colours.adapter!!.itemCount)
        colours.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(30f, activity.photoEditor!!.brushSize, 0f)
        assertEquals(Color.YELLOW, activity.photoEditor!!.brushColor)
        // PhotoEditor keeps opacity as an alpha: 40 % of 255.
        assertEquals(102, (activity.editorState<DrawingView>("currentShapeBuilder")
                as ja.burhanrashid52.photoeditor.shape.ShapeBuilder).shapeOpacity)

        activity.click(R.id.brushSelectBt)
        assertFalse(sheet.isAdded)
        assertFalse(activity.photoEditor!!.brushDrawableMode!!)
    }

    @Test
    fun eraserPutsTheEditorInEraserMode() {
        val activity = openEditor()
        activity.isDrawing = true
        activity.click(R.id.eraserSelectBt)

        assertEquals(true, activity.editorState<DrawingView>("isErasing"))
        assertFalse(activity.isDrawing)
    }

    @Test
    fun doneAddsTheTextInTheTappedColour() {
        val activity = openEditor()
        activity.click(R.id.textSelectButton)
        assertEquals(View.VISIBLE, activity.editText!!.visibility)
        assertEquals(View.VISIBLE, activity.colorScrollView!!.visibility)
        activity.colorScrollView!!.findViewWithTag<View>("red").performClick()
        activity.typeText("Hello", EditorInfo.IME_ACTION_DONE)

        assertEquals("Hello", activity.addedText()!!.text.toString())
        assertEquals(Color.RED, activity.addedText()!!.currentTextColor)
        assertEquals(View.INVISIBLE, activity.editText!!.visibility)
        assertEquals(View.INVISIBLE, activity.colorScrollView!!.visibility)
    }

    @Test
    fun otherEditorActionDiscardsTheText() {
        val activity = openEditor()
        activity.typeText("Hello", EditorInfo.IME_ACTION_GO)

        assertNull(activity.addedText())
        assertEquals("", activity.editText!!.text.toString())
        assertEquals(View.INVISIBLE, activity.editText!!.visibility)
    }

    @Test
    fun undoRemovesTheLastItemAndRedoBringsItBack() {
        val activity = openEditor()
        activity.typeText("Hello", EditorInfo.IME_ACTION_DONE)

        activity.click(R.id.undoBt)
        assertNull(activity.addedText())
        activity.click(R.id.redoBt)
        assertEquals("Hello", activity.addedText()!!.text.toString())
    }

    @Test
    fun filterStripHandsTheTappedFilterToTheEditor() {
        val activity = openEditor()
        activity.click(R.id.filterSelectBt)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.cardView).visibility)
        val strip = activity.findViewById<ViewGroup>(R.id.imageFiltersScrollView)
        assertEquals(View.VISIBLE, strip.visibility)

        strip.findViewWithTag<View>("sepia").performClick()
        assertEquals(PhotoFilter.SEPIA, activity.editorState<ImageFilterView>("mCurrentEffect"))
    }

    @Test
    fun unknownTagsFallBackToWhiteTextAndAutoFix() {
        val activity = openEditor()
        val unknown = View(activity).apply { tag = "purple" }
        activity.mColor = Color.RED
        activity.getColor(unknown)
        assertEquals(Color.WHITE, activity.mColor)

        activity.findViewById<ViewGroup>(R.id.imageFiltersScrollView).findViewWithTag<View>("sepia").performClick()
        activity.getFilter(unknown)
        assertEquals(PhotoFilter.AUTO_FIX, activity.editorState<ImageFilterView>("mCurrentEffect"))
    }

    @Test
    fun emojiSheetOffersAFiveColumnGridAndATapAddsTheEmoji() {
        val activity = openEditor()
        activity.click(R.id.emojisBt)
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<EmojiFragment>().single()
        val grid = sheet.view!!.findViewById<RecyclerView>(R.id.emoji_recycler)
        assertEquals(5, (grid.layoutManager as GridLayoutManager).spanCount)

        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(activity.resources.getStringArray(R.array.emojis)[0], activity.addedText()!!.text.toString())
    }

    @Test
    fun backClosesTheStripThenTextEntryThenTheScreen() {
        val activity = openEditor()
        activity.click(R.id.textSelectButton)
        activity.click(R.id.filterSelectBt)

        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardView).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.imageFiltersScrollView).visibility)
        assertEquals(View.VISIBLE, activity.editText!!.visibility)
        activity.onBackPressed()
        assertEquals(View.INVISIBLE, activity.editText!!.visibility)
        assertFalse(activity.isFinishing)
        // No interstitial ever loads here, so the screen closes without one.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
