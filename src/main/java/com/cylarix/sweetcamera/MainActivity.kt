/*
 * Starting screen that lets the user pick an image from a gallery or take a new photo, then opens
 * FiltersActivity with it. onCreate wires two buttons: one starts a content chooser and the other
 * calls captureImage. Both results come back to onActivityResult, which tells them apart by
 * request code. The gallery path sends an "Image" file path, which may be null, plus an "ImageUri"
 * string, while the camera path sends only "ImageUri". photoUri is shared state: captureImage sets
 * it and the camera branch reads it back, with storage permission checked and requested at
 * startup.
 */
package com.cylarix.sweetcamera

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import java.io.File
import java.util.UUID

class MainActivity : AppCompatActivity()
{

    private var takeAPicture : Button? = null
    private var addImage : Button? = null
    /**
     * Request codes that let onActivityResult tell which screen returned.
     */
    private val ACTION_REQUEST_GALLERY = 1
    private val REQUEST_IMAGE_CAPTURE = 2
    private var selectedImagePath: String? = null
    private var photoUri: Uri? = null

    /**
     * Below API 23 permissions are granted at install, so only newer versions check at run time.
     * When the permission is missing, it asks the user and returns false at once, and the answer
     * arrives later in onRequestPermissionsResult.
     */
    fun isStoragePermissionGranted(): Boolean
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.v("Permission", "Permission is granted")
                return true
            }
            else
            {
                Log.v("Permission", "Permission is revoked")
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                return false
            }
        }
        else
        {
            return true
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        addImage = findViewById(R.id.addImageBt)
        takeAPicture = findViewById(R.id.takeAPictureBt)


        if (!isStoragePermissionGranted())
            isStoragePermissionGranted()

        addImage!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                var intent = Intent(Intent.ACTION_GET_CONTENT)


                // Accepts any image MIME type, and the chooser lets the user pick which app
                // supplies it.
                intent.setType("image/*")
                var chooser= Intent.createChooser(intent,"Choose your picture")
                startActivityForResult(chooser,ACTION_REQUEST_GALLERY)

            }
        })


        takeAPicture!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {

                captureImage()
            }
        })
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        if(resultCode == android.app.Activity.RESULT_OK){
            if(requestCode == ACTION_REQUEST_GALLERY && data != null)
            {
                // When requestCode == gallery
                var selectedImage = data.getData()
                // MediaStore.Images.Media.DATA asks the provider for the file's filesystem path.
                var filePathColumn = arrayOf(android.provider.MediaStore.Images.Media.DATA)
                var cursor = contentResolver.query(selectedImage!!, filePathColumn, null, null, null)
                // Moves to the first row before reading the column. With no cursor, no row or no
                // DATA column, as from a document or cloud provider, the path stays null.
                selectedImagePath = null
                if (cursor != null && cursor.moveToNext()) {
                    var columnIndex = cursor.getColumnIndex(filePathColumn[0])
                    if (columnIndex >= 0) selectedImagePath = cursor.getString(columnIndex)
                }


                var intent = Intent(this,FiltersActivity::class.java)
                intent.putExtra("Image",selectedImagePath)
                intent.putExtra("ImageUri",selectedImage.toString())
                startActivity(intent)

                // The path has already been copied into the intent, so the cursor is no longer
                // needed here.
                cursor?.close()

            }
            else if (requestCode == REQUEST_IMAGE_CAPTURE) // When requestCode == camera
            {
                // The camera branch passes only the URI string, with no file path. A camera that
                // wrote the picture to photoUri may return no URI of its own.
                val selectedImage = data?.getData() ?: photoUri

                var intent = Intent(this, FiltersActivity::class.java)
                intent.putExtra("ImageUri",selectedImage!!.toString())
                startActivity(intent)

            }
        }
        else if (resultCode == android.app.Activity.RESULT_CANCELED)
        {
            // Shown when either the gallery or the camera screen is cancelled. Other non-OK result
            // codes do nothing.
            Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_LONG).show()
        }
   }

// For camera

    private fun captureImage()
    {
        // The result returns to onActivityResult under REQUEST_IMAGE_CAPTURE. The camera writes
        // the full picture to photoUri, a new file in cacheDir shared through FileProvider.
        val cameraIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        // A random UUID name gives each capture its own file. The authority must match a
        // FileProvider declared for this package, and cacheDir must be among its shared paths, or
        // getUriForFile throws.
        photoUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(cacheDir, UUID.randomUUID().toString() + ".jpg"))
        // EXTRA_OUTPUT asks the camera to write the full-size picture to that URI rather than
        // return a small thumbnail in the result data.
        cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri)
        startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Result arrays are empty when the request was cancelled
        if (grantResults.isNotEmpty() && grantResults[0]== android.content.pm.PackageManager.PERMISSION_GRANTED){
            Log.v("Permission","Permission: "+permissions[0]+ "was "+grantResults[0])
        }
    }
}
