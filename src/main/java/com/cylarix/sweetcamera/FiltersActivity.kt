/*
 * Loads the picture named by the "ImageUri" string extra into a PhotoEditorView and lets the user
 * draw, erase, type text, add emoji, apply filters, crop with UCrop, undo and redo, then save the
 * result to shared Pictures storage or share it. Every tool works through one PhotoEditor built in
 * onCreate. BrushFragment and EmojiFragment report back through listener callbacks. The flags
 * isDrawing, isTexting and isFiltering record which tool or panel is active, and onBackPressed
 * reads the last two to close an open panel before leaving. An interstitial ad is requested once
 * in onCreate and shown, when ready, before cropping, after saving and on leaving.
 */
package com.cylarix.sweetcamera

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.cylarix.sweetcamera.interfaces.BrushFragmentListener
import com.cylarix.sweetcamera.interfaces.EmojiFragmentListener
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.yalantis.ucrop.UCrop

import ja.burhanrashid52.photoeditor.OnSaveBitmap
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.PhotoFilter

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * Implements both fragment listener interfaces so the brush and emoji sheets can pass brush size,
 * opacity, color and the chosen emoji back into the shared photoEditor.
 */
class FiltersActivity : AppCompatActivity(), EmojiFragmentListener, BrushFragmentListener {

    /**
     * Uri of the picture being edited, parsed from the launching intent. It stays null when no
     * extras arrive, and then the crop button does nothing.
     */
    private var image_Uri: Uri? = null
    /**
     * True while the filter strip replaces the card view; onBackPressed checks it first, so back
     * closes the strip instead of leaving.
     */
    private var isFiltering: Boolean = false
    /**
     * Text color passed to addText when the user presses Done. getColor overwrites it from a
     * swatch tag; it starts as white and falls back to white.
     */
    var mColor:  Int = Color.WHITE
    /**
     * Last filter that getFilter passed to setFilterEffect.
     */
    private var usedFilter = PhotoFilter.AUTO_FIX

    /**
     * A new instance is created each time the brush is toggled on. The toggle-off branch dismisses
     * the instance shown last, so this field must still hold it between the two clicks.
     */
    private var brushFragment: BrushFragment? = null
    internal var editText: EditText?= null
    private var interstitialAd: InterstitialAd? = null
    private var undoBt: Button? = null
    private var redoBt: Button? = null

    private var crop: ImageButton? = null
    private var brushButton: ImageButton? = null
    private var eraserButton: ImageButton? = null
    private var textButton: ImageButton? = null
    private var filterButton: ImageButton? = null
    private var emojiButton: ImageButton? = null
    private var emojiFragment: EmojiFragment? = null

    private var filtersScrollView: HorizontalScrollView? = null
    internal var colorScrollView: HorizontalScrollView?= null
    private var cardView: CardView? = null

    private var photoEditorView: PhotoEditorView? = null
    /**
     * Built in onCreate once photoEditorView is found. Every click handler and listener callback
     * dereferences it with !!.
     */
    internal var photoEditor: PhotoEditor?=null

    /**
     * Whether brush drawing mode is on. Every other tool button clears it, so the next brush click
     * opens the brush sheet again instead of closing it.
     */
    internal var isDrawing = false
    /**
     * True from the text button click until the next editor action or back press ends text entry.
     */
    internal var isTexting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filters)

        brushButton = findViewById(R.id.brushSelectBt)
        eraserButton = findViewById(R.id.eraserSelectBt)
        textButton = findViewById(R.id.textSelectButton)
        colorScrollView = findViewById(R.id.colorsScrollView)
        editText = findViewById(R.id.editText)
        undoBt = findViewById(R.id.undoBt)
        redoBt = findViewById(R.id.redoBt)
        filtersScrollView = findViewById(R.id.imageFiltersScrollView)
        cardView = findViewById(R.id.cardView)
        filterButton = findViewById(R.id.filterSelectBt)
        emojiButton = findViewById(R.id.emojisBt)
        photoEditorView = findViewById(R.id.photoEditorView)
        emojiFragment = EmojiFragment.getInstance()
        crop = findViewById(R.id.cropBt)




        // The ads SDK is initialized before the interstitial is created and its only load is
        // requested. showInterstitial finds an ad only once this load has finished.
        MobileAds.initialize(this,
                "YOUR_ADMOB_APP_ID")


        interstitialAd = InterstitialAd(this@FiltersActivity)
        interstitialAd!!.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"

        val adRequest = AdRequest
                .Builder()
                .build()
        interstitialAd!!.loadAd(adRequest)


        // Glide loads the Uri asynchronously into the editor's source ImageView. With no extras,
        // the editor stays empty and only a toast appears.
        if (intent.extras != null) {
            image_Uri = Uri.parse(intent.extras!!.getString("ImageUri"))
            Glide.with(this)
                    .load(image_Uri)
                    .into(photoEditorView!!.source)
        } else {
            Toast.makeText(this@FiltersActivity, "Nothing to be done here", Toast.LENGTH_LONG).show()
        }


        // setPinchTextScalable(true) lets added text be resized with a pinch gesture.
        photoEditor = PhotoEditor.Builder(this@FiltersActivity, photoEditorView!!)
                .setPinchTextScalable(true)
                .build()



        brushButton!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {



                // The first click opens the brush sheet and turns drawing mode on.
                if (isDrawing == false){
                    brushFragment = BrushFragment.getInstance()
                    brushFragment!!.setListener(this@FiltersActivity)
                    brushFragment!!.show(supportFragmentManager,brushFragment!!.tag)
                    photoEditor!!.setBrushDrawingMode(true)
                    isDrawing = true
                    // If the fragment reports itself hidden right after show, drawing mode is
                    // switched back off.
                    if ( brushFragment!!.isHidden){
                        isDrawing = false
                        photoEditor!!.setBrushDrawingMode(false)
                    }

                }else if (isDrawing){

                    // The second click turns drawing off and dismisses the sheet opened by the
                    // first click.
                    photoEditor!!.setBrushDrawingMode(false)
                    brushFragment!!.dismiss()
                    isDrawing = false
                    photoEditor!!.setBrushDrawingMode(false)

                }
            }
        })

        eraserButton!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {

                // brushEraser makes the editor's brush erase strokes. Clearing isDrawing means the
                // next brush click reopens the sheet.
                photoEditor!!.brushEraser()
                isDrawing = false

            }
        })
        textButton!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {

                // Shows the input field and the color swatches and focuses the field. The text is
                // committed only by the editor action listener below.
                editText!!.visibility = View.VISIBLE
                colorScrollView!!.visibility = View.VISIBLE
                isDrawing = false
                isTexting = true
                editText!!.isSelected = true
                editText!!.requestFocus()

                // Each text button click installs a new listener that replaces the old one. Any
                // editor action ends text mode. IME_ACTION_DONE adds the typed text in mColor and
                // returns true to consume the action. Any other action discards the text and
                // returns false.
                editText!!.setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, keyEvent ->
                    isTexting = false
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        photoEditor!!.addText(editText!!.text.toString(), mColor)
                        editText!!.visibility = View.INVISIBLE

                        editText!!.setText("")
                        colorScrollView!!.visibility = View.INVISIBLE
                        return@OnEditorActionListener true
                    }
                    editText!!.visibility = View.INVISIBLE
                    editText!!.setText("")
                    colorScrollView!!.visibility = View.INVISIBLE
                    false
                })

            }
        })
        //============================undo bt implementation==============================
        undoBt!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {

                photoEditor!!.undo()

            }
        })

        redoBt!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {

                photoEditor!!.redo()
            }
        })

        // Swaps the card view for the filter strip. The chips in the strip call getFilter, and
        // back swaps the views back.
        filterButton!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {

                isDrawing = false
                isFiltering = true
                cardView!!.visibility = View.INVISIBLE
                filtersScrollView!!.visibility = View.VISIBLE

            }
        })


        emojiButton!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                isDrawing = false

                // The same EmojiFragment instance from onCreate is reattached to this listener and
                // shown on every click.
                if (emojiFragment != null){
                    emojiFragment!!.setListener(this@FiltersActivity)

                    emojiFragment!!.show(supportFragmentManager,emojiFragment!!.tag)}
            }
        })

        // Shows an interstitial if one is loaded, then hands the current image to UCrop.
        crop!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                isDrawing = false
                showInterstitial()
                if (image_Uri != null) startCrop(image_Uri!!)

            }
        })

    }

    /**
     * UCrop writes its output to a new file in the app cache named by a random UUID plus ".jpg",
     * so repeated crops never overwrite each other. The result returns through onActivityResult
     * with UCrop.REQUEST_CROP.
     */
    private fun startCrop(image_uri: Uri) {

        val destinationFileName = StringBuilder(UUID.randomUUID().toString())
        destinationFileName.append(".jpg")
        UCrop.of(image_uri,Uri.fromFile(File(cacheDir,destinationFileName.toString())))
                .start(this)
    }

    /**
     * Back closes the filter strip first. If that is not open, it cancels text entry. Only when
     * neither is open does it show an interstitial and finish.
     */
    override fun onBackPressed() {
        if (isFiltering) {
            isFiltering = false
            cardView!!.visibility = View.VISIBLE
            filtersScrollView!!.visibility = View.INVISIBLE
        } else if (isTexting){
            isTexting = false
            editText!!.visibility = View.INVISIBLE

            editText!!.setText("")
            colorScrollView!!.visibility = View.INVISIBLE
        }else {
            showInterstitial()
            finish()
        }

    }

    /**
     * Inflates the menu that holds the save and share items handled below.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.filters_menu,menu)
        return true
    }

    /**
     * Both items render the editor's current content into a bitmap with saveAsBitmap and act
     * inside its onBitmapReady callback, which runs after this method has returned. The result of
     * super is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.save){

            //save function
            photoEditor!!.saveAsBitmap(object :OnSaveBitmap{
                override fun onBitmapReady(saveBitmap: Bitmap) {
                    showInterstitial()
                    saveImage(saveBitmap)
                }
            })

        } else if (item.itemId == R.id.share){

            //share function
            photoEditor!!.saveAsBitmap(object :OnSaveBitmap{
                override fun onBitmapReady(saveBitmap: Bitmap) {
                    shareImage(saveBitmap)
                }
            })

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Writes a full-quality JPEG into a Sweet_Pics folder under the public Pictures directory,
     * named SweetPic_yyyyMMdd_HHmmss.jpg. Two saves within the same second get the same name, and
     * the earlier file is deleted so the newer one replaces it. Any exception shows a toast and
     * returns before the success toast.
     */
    private fun saveImage(finalBitmap: Bitmap) {

        val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .toString()
        val myDir = File("$root/Sweet_Pics")
        // The result of mkdirs is not checked; if the folder cannot be created, opening the stream
        // below throws and is reported by the catch.
        myDir.mkdirs()

        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val fname = "SweetPic_$timeStamp.jpg"
        val file = File(myDir, fname)
        if (file.exists())
            file.delete()
        try {
            val out = FileOutputStream(file)
            // Quality 100 is the highest JPEG setting. compress returns false when writing fails,
            // as on a full disk.
            if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.close()
                throw java.io.IOException("could not write $file")
            }
            // Broadcasts the file to the media scanner so gallery apps list it.
            galleryAddPic(file)
            out.flush()
            out.close()

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(applicationContext,"could not save image",Toast.LENGTH_LONG).show()
            return
        }
        // The toast shows the absolute file path wrapped in a Uri, not a content Uri.
        val uri = Uri.parse(file.absolutePath)

        Toast.makeText(applicationContext,"saved image at "+uri,Toast.LENGTH_LONG).show()


    }
    private fun shareImage(finalBitmap: Bitmap){


        // With no Uri, MediaStore could not store the picture and there is nothing to share.
        val uri = getImageUri(applicationContext, finalBitmap)
        if (uri == null) {
            Toast.makeText(applicationContext,"could not share image",Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(intent, "Share via"))


    }

    /**
     * Inserts the bitmap into MediaStore titled "Title" and returns the resulting content Uri,
     * which the share intent passes to the receiving app, or null when MediaStore could not store it.
     */
    fun getImageUri(inContext: Context, inImage: Bitmap): Uri? {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null)
        return if (path == null) null else Uri.parse(path)
    }


    private fun galleryAddPic(file: File) {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val contentUri = Uri.fromFile(file)
        mediaScanIntent.data = contentUri
        applicationContext.sendBroadcast(mediaScanIntent)
    }
    /**
     * Click handler for the color swatches, matched on each view's tag string. An unrecognized tag
     * selects white. Pink is rgb(255,20,147) and orange is rgb(255,165,0). The color applies to
     * the next text committed with Done, not to text already placed.
     */
    fun getColor(v:View){
        when(v.tag.toString()){

            "red"->mColor = Color.RED
            "blue"->mColor = Color.BLUE
            "pink"->mColor = Color.rgb(255,20,147)
            "orange"->mColor = Color.rgb(255,165,0)
            "yellow"->mColor = Color.YELLOW
            "green"->mColor = Color.GREEN
            "black"->mColor = Color.BLACK
            "white"->mColor = Color.WHITE

            else->mColor = Color.WHITE
        }

    }

    /**
     * Click handler for the filter chips. It maps the view's tag string to a PhotoFilter, stores
     * it and applies it to the editor right away. An unrecognized tag applies AUTO_FIX. The tag
     * "dualTone" selects PhotoFilter.DUE_TONE.
     */
    fun getFilter(v:View){

        when(v.tag.toString()){

            "sepia"->{
                usedFilter = PhotoFilter.SEPIA
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "contrast"->{
                usedFilter = PhotoFilter.CONTRAST
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "documentary"->{
                usedFilter = PhotoFilter.DOCUMENTARY
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "dualTone"->{
                usedFilter = PhotoFilter.DUE_TONE
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "fillLight"->{
                usedFilter = PhotoFilter.FILL_LIGHT
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "fishEye"->{
                usedFilter = PhotoFilter.FISH_EYE
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "grain"->{
                usedFilter = PhotoFilter.GRAIN
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "grayScale"->{
                usedFilter = PhotoFilter.GRAY_SCALE
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "lomish"->{
                usedFilter = PhotoFilter.LOMISH
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "saturate"->{
                usedFilter = PhotoFilter.SATURATE
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "tint"->{
                usedFilter = PhotoFilter.TINT
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "vignette"->{
                usedFilter = PhotoFilter.VIGNETTE
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "brightness"->{
                usedFilter = PhotoFilter.BRIGHTNESS
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "autofix"->{
                usedFilter = PhotoFilter.AUTO_FIX
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "crossprocess"->{
                usedFilter = PhotoFilter.CROSS_PROCESS
                photoEditor!!.setFilterEffect(usedFilter)
            }
            "posterize"->{
                usedFilter = PhotoFilter.POSTERIZE
                photoEditor!!.setFilterEffect(usedFilter)
            }
            else -> {
                usedFilter = PhotoFilter.AUTO_FIX
                photoEditor!!.setFilterEffect(usedFilter)
            }

        }

    }

    /**
     * Called by EmojiFragment with the chosen emoji string, which the editor adds as a new item on
     * the picture.
     */
    override fun onEmojiItemSelected(emoji: String) {
        photoEditor!!.addEmoji(emoji)
    }

    /**
     * A successful result with UCrop.REQUEST_CROP replaces the displayed image. UCrop.RESULT_ERROR
     * is handled whatever the request code. Any other result code, such as a cancelled crop, does
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK){
            if (requestCode == UCrop.REQUEST_CROP){
                handleCropResult(data!!)
            }

        } else if (resultCode == UCrop.RESULT_ERROR){
            handleCropError(data!!)
        }

    }

    /**
     * Shows UCrop's error message if the result carries one, otherwise a generic message.
     */
    private fun handleCropError(data: Intent) {
        val error:Throwable? = UCrop.getError(data)
        if (error != null){
            Toast.makeText(applicationContext,""+error.message,Toast.LENGTH_LONG).show()
        }else{
            Toast.makeText(applicationContext,"Unexpected Error",Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shows the cropped cache file in the editor's source view. image_Uri is not updated, so a
     * later crop starts again from the original picture.
     */
    private fun handleCropResult(data: Intent) {
        val resultUri  = UCrop.getOutput(data)
        if (resultUri != null){
            photoEditorView!!.source.setImageURI(resultUri)
        }else{
            Toast.makeText(applicationContext,"Failed getting cropped image please retry later",Toast.LENGTH_LONG).show()
        }
    }

    /**
     * These three BrushFragment callbacks pass each size, opacity or color change straight to the
     * editor's brush settings.
     */
    override fun onBrushSizeChangedListener(size: Float) {
        photoEditor!!.brushSize = size
    }

    override fun onOpacityChangedListener(opacity: Int) {
        photoEditor!!.setOpacity(opacity)
    }

    override fun onBrushColorChangedListener(color: Int) {
        photoEditor!!.brushColor = color
    }
    /**
     * Shows the interstitial only if its load has finished. Otherwise nothing is shown, and the
     * caller continues either way.
     */
    fun showInterstitial() {

        // Show the ad if it's ready.
        if (interstitialAd!!.isLoaded) {
            interstitialAd!!.show()
        } else {
            interstitialAd!!.isLoading
        }
    }
}
