/*
 * Shows a bottom sheet with a five-column grid of emoji strings and passes the one the user picks
 * to an EmojiFragmentListener. onCreateView builds the grid from a string array resource. The
 * adapter reports taps through onEmojiItemSelected, which hands the emoji on. setListener must be
 * called before any tap, since the forward uses listener!!.
 */
package com.cylarix.sweetcamera

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cylarix.sweetcamera.Adapters.EmojiAdapter
import com.cylarix.sweetcamera.interfaces.EmojiFragmentListener

class EmojiFragment : BottomSheetDialogFragment(),EmojiAdapter.EmojiAdapterListener {

    internal var emojiRecyclerView:RecyclerView? = null
    internal var listener: EmojiFragmentListener? = null

    fun setListener(mListener: EmojiFragmentListener)
    {
        listener = mListener
    }

    companion object {
        private var instance: EmojiFragment? = null

        fun getInstance(): EmojiFragment
        {
            if (instance == null)
                instance = EmojiFragment()
            return EmojiFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val itemView = inflater.inflate(R.layout.fragment_emoji,container,false)

        emojiRecyclerView = itemView.findViewById(R.id.emoji_recycler)
        emojiRecyclerView!!.hasFixedSize()
        // Five emoji per row, with the grid scrolling vertically as GridLayoutManager does by
        // default.
        emojiRecyclerView!!.layoutManager = GridLayoutManager(activity,5)
        // activity!! requires the fragment to be attached when the view is created. The emoji
        // strings come from the app's emojis string array.
        val emojiAdapter = EmojiAdapter(activity!!.resources.getStringArray(R.array.emojis).toList(),this,getContext())
        emojiRecyclerView!!.adapter = emojiAdapter

        return itemView
    }

    /**
     * Receives the tapped emoji from EmojiAdapter and passes the string on unchanged.
     */
    override fun onEmojiItemSelected(emoji: String) {
        listener!!.onEmojiItemSelected(emoji)
    }
}
