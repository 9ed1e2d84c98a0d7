/*
 * Drives FiltersActivity under Robolectric as a user would: each test starts it with the URI of a
 * small picture written to the app's files folder, then clicks its buttons, menu items and sheets
 * and checks what PhotoEditor ended up with. Work posted to the main looper runs only when a test
 * idles it, so clicks idle straight after, and loading, saving and sharing are polled through
 * awaitMain before asserting. Where PhotoEditor offers no getter, editorState reads a private
 * field from its child view, so these tests depend on those field names. Results and failures are
 * read back from the latest toast's text.
 */
package com.cylarix.sweetcamera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.SeekBar
import android.widget.TextView
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import ja.burhanrashid52.photoeditor.DrawingView
import ja.burhanrashid52.photoeditor.ImageFilterView
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.PhotoFilter
import ja.burhanrashid52.photoeditor.shape.ShapeBuilder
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FiltersActivityTest {

    /**
     * Field initialisers run in order and writePicture reads app.filesDir, so app must come first;
     * JUnit builds a new instance per test, so each test gets a freshly written picture.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A 40 by 30 picture, so an intrinsic width of 40 shows this picture was loaded, and the 20 by
     * 10 crop result later is told apart by its width alone.
     */
    private val picture = writePicture("picture.png", 40, 30)

    private fun writePicture(name: String, width: Int, height: Int): File {
        val file = File(app.filesDir, name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLUE)
        // use closes the stream even if compress throws; PNG is lossless, so the quality of 100
        // has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Idles the main looper, in a short bounded loop, until PhotoEditor or Glide is done. */
    private fun awaitMain(done: () -> Boolean) {
        // At most 100 rounds of about 50 ms each, roughly five seconds; if done never holds, the
        // loop just ends without failing, and the caller's assertions report it.
        for (i in 0 until 100) {
            idle()
            if (done()) return
            // Sleeping gives work on other threads time to post its result to the main looper
            // before the next idle runs it.
            Thread.sleep(50)
        }
    }

    /** Starts the editor as MainActivity does, with "ImageUri", and waits for the picture. */
    private fun openEditor(): FiltersActivity {
        // The URI goes in as a string extra under "ImageUri", the same form MainActivityTest
        // expects MainActivity to send.
        val intent = Intent(app, FiltersActivity::class.java).putExtra("ImageUri", Uri.fromFile(picture).toString())
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before any click.
        val activity = Robolectric.buildActivity(FiltersActivity::class.java, intent).setup().get()
        // The picture loads asynchronously, so the source drawable stays null until the load's
        // posted work has run.
        awaitMain { activity.editorView().source.drawable != null }
        return activity
    }

    /**
     * Robolectric's main looper runs posted tasks only when idled, which is why click and the
     * waits call this.
     */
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
        // Only direct children of PhotoEditorView are searched; first throws
        // NoSuchElementException when none is a T.
        val view = (0 until editorView().childCount).map { editorView().getChildAt(it) }.first { it is T }
        // getDeclaredField sees only fields declared on T itself, not inherited ones, so a renamed
        // field in PhotoEditor makes this throw NoSuchFieldException.
        return T::class.java.getDeclaredField(field).apply { isAccessible = true }.get(view)
    }

    private fun FiltersActivity.typeText(text: String, action: Int) {
        click(R.id.textSelectButton)
        editText!!.setText(text)
        // onEditorAction hands the action id to the activity's editor-action listener, just as the
        // keyboard would.
        editText!!.onEditorAction(action)
    }

    @Test
    fun opensThePassedPicture() {
        val source = openEditor().editorView().source

        assertNotNull(source.drawable)
        // 40 is the width writePicture gave the passed picture.
        assertEquals(40, source.drawable.intrinsicWidth)
    }

    @Test
    fun withoutExtrasSaysNothingToDo() {
        // No extras at all, so the activity finds no "ImageUri" to open.
        Robolectric.buildActivity(FiltersActivity::class.java).setup()

        assertEquals("Nothing to be done here", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun brushSheetTogglesDrawingAndSetsSizeOpacityAndColour() {
        val activity = openEditor()
        activity.click(R.id.brushSelectBt)
        // The sheet shown by the activity is the one getInstance returns, so isAdded tells whether
        // it is open.
        val sheet = BrushFragment.getInstance()
        assertTrue(sheet.isAdded)
        assertTrue(activity.photoEditor!!.brushDrawableMode!!)

        sheet.view!!.findViewById<SeekBar>(R.id.brushSize_seekBar).progress = 30
        sheet.view!!.findViewById<SeekBar>(R.id.opacity_seekBar).progress = 40
        val colours = sheet.view!!.findViewById<RecyclerView>(R.id.recycler_color)
        // Nine colours in the sheet; the one at position 2 is expected to be yellow.
        assertEquals(9, colours.adapter!!.itemCount)
        colours.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(30f, activity.photoEditor!!.brushSize, 0f)
        assertEquals(Color.YELLOW, activity.photoEditor!!.brushColor)
        // PhotoEditor keeps opacity as an alpha: 40 % of 255.
        assertEquals(102, (activity.editorState<DrawingView>("currentShapeBuilder")
                as ShapeBuilder).shapeOpacity)

        // A second click on the same button closes the sheet and switches drawing off again.
        activity.click(R.id.brushSelectBt)
        assertFalse(sheet.isAdded)
        assertFalse(activity.photoEditor!!.brushDrawableMode!!)
    }

    @Test
    fun eraserPutsTheEditorInEraserMode() {
        val activity = openEditor()
        // Drawing is set first so the test can see the eraser switch it off.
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
        // Colour buttons are told apart by their tag string, here "red", before the text is typed.
        activity.colorScrollView!!.findViewWithTag<View>("red").performClick()
        activity.typeText("Hello", EditorInfo.IME_ACTION_DONE)

        assertEquals("Hello", activity.addedText()!!.text.toString())
        assertEquals(Color.RED, activity.addedText()!!.currentTextColor)
        // Finishing text entry hides the field and the colours as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.editText!!.visibility)
        assertEquals(View.INVISIBLE, activity.colorScrollView!!.visibility)
    }

    @Test
    fun otherEditorActionDiscardsTheText() {
        val activity = openEditor()
        // GO stands for any action other than DONE: the text is dropped and the field cleared and
        // hidden.
        activity.typeText("Hello", EditorInfo.IME_ACTION_GO)

        assertNull(activity.addedText())
        assertEquals("", activity.editText!!.text.toString())
        assertEquals(View.INVISIBLE, activity.editText!!.visibility)
    }

    @Test
    fun undoRemovesTheLastItemAndRedoBringsItBack() {
        val activity = openEditor()
        activity.typeText("Hello", EditorInfo.IME_ACTION_DONE)

        // Undo takes the just-added text off the picture; redo restores the same text.
        activity.click(R.id.undoBt)
        assertNull(activity.addedText())
        activity.click(R.id.redoBt)
        assertEquals("Hello", activity.addedText()!!.text.toString())
    }

    @Test
    fun filterStripHandsTheTappedFilterToTheEditor() {
        val activity = openEditor()
        activity.click(R.id.filterSelectBt)
        // The filter strip takes the place of cardView, which becomes INVISIBLE while the strip
        // shows.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.cardView).visibility)
        val strip = activity.findViewById<ViewGroup>(R.id.imageFiltersScrollView)
        assertEquals(View.VISIBLE, strip.visibility)

        strip.findViewWithTag<View>("sepia").performClick()
        // mCurrentEffect is ImageFilterView's private record of the filter it was last given.
        assertEquals(PhotoFilter.SEPIA, activity.editorState<ImageFilterView>("mCurrentEffect"))
    }

    @Test
    fun unknownTagsFallBackToWhiteTextAndAutoFix() {
        val activity = openEditor()
        // A tag matching none of the known colour or filter names, to reach the fallback branches.
        val unknown = View(activity).apply { tag = "purple" }
        // Starting from red makes the fallback to white a visible change.
        activity.mColor = Color.RED
        activity.getColor(unknown)
        assertEquals(Color.WHITE, activity.mColor)

        // Sepia is applied first so the fallback to AUTO_FIX is a visible change.
        activity.findViewById<ViewGroup>(R.id.imageFiltersScrollView).findViewWithTag<View>("sepia").performClick()
        activity.getFilter(unknown)
        assertEquals(PhotoFilter.AUTO_FIX, activity.editorState<ImageFilterView>("mCurrentEffect"))
    }

    @Test
    fun emojiSheetOffersAFiveColumnGridAndATapAddsTheEmoji() {
        val activity = openEditor()
        activity.click(R.id.emojisBt)
        // single() fails if no EmojiFragment, or more than one, is attached.
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<EmojiFragment>().single()
        val grid = sheet.view!!.findViewById<RecyclerView>(R.id.emoji_recycler)
        assertEquals(5, (grid.layoutManager as GridLayoutManager).spanCount)

        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping position 0 adds the first string of R.array.emojis as the editor's text.
        assertEquals(activity.resources.getStringArray(R.array.emojis)[0], activity.addedText()!!.text.toString())
    }

    @Test
    fun backClosesTheStripThenTextEntryThenTheScreen() {
        val activity = openEditor()
        activity.click(R.id.textSelectButton)
        // Text entry and then the strip are opened, giving back two layers to close before the
        // screen.
        activity.click(R.id.filterSelectBt)

        // The first back closes only the strip, restoring cardView and leaving text entry open.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardView).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.imageFiltersScrollView).visibility)
        assertEquals(View.VISIBLE, activity.editText!!.visibility)
        // The second back closes text entry while the activity stays open.
        activity.onBackPressed()
        assertEquals(View.INVISIBLE, activity.editText!!.visibility)
        assertFalse(activity.isFinishing)
        // No interstitial ever loads here, so the screen closes without one.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** ImageView.setImageURI decodes through ImageDecoder, which needs Robolectric's native graphics. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun cropOpensUCropOnThePictureAndShowsItsResult() {
        val activity = openEditor()
        activity.click(R.id.cropBt)
        // Pops the intent and request code of the crop launch the click started.
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UCropActivity::class.java.name, crop.intent.component!!.className)
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode)
        assertEquals(Uri.fromFile(picture), crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI))
        val destination = File(crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!.path!!)
        // The crop writes to a .jpg directly inside the activity's cacheDir.
        assertEquals(activity.cacheDir, destination.parentFile)
        assertTrue(destination.name.endsWith(".jpg"))
        // Running UCropActivity's setup on that intent makes the test fail if UCrop cannot start
        // from it.
        Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup()

        val cropped = Uri.fromFile(writePicture("cropped.png", 20, 10))
        // Delivers the result as UCrop would, naming the 20-wide picture as output; a width of 20
        // then shows the editor swapped pictures.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped))
        assertEquals(20, activity.editorView().source.drawable.intrinsicWidth)
    }

    @Test
    fun cropErrorsAreShown() {
        val activity = openEditor()
        activity.click(R.id.cropBt)
        val crop = shadowOf(activity).nextStartedActivityForResult.intent

        // OK without an output URI gives the retry message.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent())
        assertEquals("Failed getting cropped image please retry later", ShadowToast.getTextOfLatestToast())
        // An error carrying a Throwable shows that Throwable's message.
        shadowOf(activity).receiveResult(crop, UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, IllegalStateException("Bad picture")))
        assertEquals("Bad picture", ShadowToast.getTextOfLatestToast())
        // An error with no Throwable attached falls back to "Unexpected Error".
        shadowOf(activity).receiveResult(crop, UCrop.RESULT_ERROR, Intent())
        assertEquals("Unexpected Error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveWritesAJpegUnderSweetPicsAndAnnouncesIt() {
        val activity = openEditor()
        shadowOf(activity).clickMenuItem(R.id.save)
        // Saving finishes off the test thread, so the toast is polled for rather than read at
        // once.
        awaitMain { ShadowToast.getTextOfLatestToast() != null }

        // The success toast carries the saved file's absolute path after the prefix.
        val path = ShadowToast.getTextOfLatestToast().removePrefix("saved image at ")
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // File names are SweetPic_, eight digits, an underscore, six digits and .jpg.
        assertTrue(Regex("SweetPic_\\d{8}_\\d{6}\\.jpg").matches(File(path).name))
        assertEquals(File(pictures, "Sweet_Pics"), File(path).parentFile)
        // ImageIO.read returns null when no reader can decode the file, so non-null proves a real
        // image was written.
        assertNotNull(ImageIO.read(File(path)))
        // Exactly one media-scan broadcast is expected, and it names the saved file.
        val scan = shadowOf(app).broadcastIntents.single { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        assertEquals(Uri.fromFile(File(path)), scan.data)

        // When the picture can't be written, here because a file stands where the folder goes,
        // the toast says so and gives no path.
        File(path).parentFile.deleteRecursively()
        File(path).parentFile.writeText("")
        shadowOf(activity).clickMenuItem(R.id.save)
        // Waits until the toast is no longer the earlier success, meaning the second save has
        // reported.
        awaitMain { !ShadowToast.getTextOfLatestToast().startsWith("saved image at ") }
        assertEquals("could not save image", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareOffersTheInsertedPictureToSendTo() {
        val activity = openEditor()
        shadowOf(activity).clickMenuItem(R.id.share)
        var chooser: Intent? = null
        // nextStartedActivity is null until the share has started the chooser, and it removes the
        // intent it returns, so the first non-null value is kept.
        awaitMain { chooser = shadowOf(activity).nextStartedActivity; chooser != null }

        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream is a row inserted into MediaStore's external images table.
        assertTrue(stream.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))

        // When MediaStore can't store the picture, there is nothing to share, and the toast says so.
        Robolectric.setupContentProvider(MainActivityTest.GalleryProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(activity).clickMenuItem(R.id.share)
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("could not share image", ShadowToast.getTextOfLatestToast())
        // Nothing to share means no chooser was started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
