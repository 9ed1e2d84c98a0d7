/*
 * Shows a bottom sheet where the user picks brush size, opacity and color, and passes each change
 * to a BrushFragmentListener. onCreateView inflates the layout and fills a horizontal color list
 * from genColorList. It then sets starting seek bar values and attaches the seek bar listeners,
 * while color taps arrive through onColorSelected. setListener must run before the user touches
 * any control, since all three callbacks dereference listener with !!.
 */
package com.cylarix.sweetcamera

import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import com.cylarix.sweetcamera.Adapters.ColorAdapter
import com.cylarix.sweetcamera.interfaces.BrushFragmentListener

class BrushFragment : BottomSheetDialogFragment(),ColorAdapter.ColorAdapterListener {
    internal var colorAdapter: ColorAdapter ?= null
    internal var recycler_color:RecyclerView? = null
    internal var brushSize_seekBar:SeekBar? = null
    internal var opacity_seekbar:SeekBar? = null

    internal var listener: BrushFragmentListener? = null

    fun setListener(mListener: BrushFragmentListener)
    {
        listener = mListener
    }

    companion object {
        /**
         * Kept in the companion so the same fragment, together with its listener, is reused each
         * time the sheet is requested.
         */
        internal var instance: BrushFragment? = null

        /**
         * Creates the fragment only on the first call and returns the cached one on every later
         * call.
         */
        fun getInstance(): BrushFragment
        {
            if (instance == null)
                instance = BrushFragment()
            return instance!!
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val itemView = inflater.inflate(R.layout.fragment_brush, container, false)
        brushSize_seekBar = itemView.findViewById(R.id.brushSize_seekBar)
        opacity_seekbar = itemView.findViewById(R.id.opacity_seekBar)
        recycler_color = itemView.findViewById(R.id.recycler_color)
        recycler_color!!.setHasFixedSize(true)
        recycler_color!!.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false)
        colorAdapter = ColorAdapter(context,genColorList(),this)
        recycler_color!!.adapter = colorAdapter
        // Starting values are set before the change listeners below are attached, so setting them
        // sends no callback to the listener.
        opacity_seekbar!!.progress = 100
        brushSize_seekBar!!.progress = 5

        brushSize_seekBar!!.setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is passed straight through as the brush size, so progress 5 becomes
                // 5.0f.
                listener!!.onBrushSizeChangedListener(progress.toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
               // Empty
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Empty
            }
        })

        opacity_seekbar!!.setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Opacity goes out as the raw integer progress, with no scaling applied here.
                listener!!.onOpacityChangedListener(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Empty
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
               // Empty
            }
        })

        return itemView
    }

    /**
     * Builds the nine fixed colors handed to ColorAdapter, in the order they are added.
     */
    private fun genColorList():MutableList<Int>{
        val listColor = ArrayList<Int>()
        listColor.add(Color.RED)
        listColor.add(Color.GREEN)
        listColor.add(Color.YELLOW)
        listColor.add(Color.BLACK)
        listColor.add(Color.WHITE)
        listColor.add(Color.BLUE)
        listColor.add(Color.MAGENTA)
        listColor.add(Color.GRAY)
        listColor.add(Color.CYAN)

        return listColor
    }

    /**
     * Called by ColorAdapter when a color is picked, and forwards the color int unchanged.
     */
    override fun onColorSelected(color: Int) {
        listener!!.onBrushColorChangedListener(color)
    }
}
