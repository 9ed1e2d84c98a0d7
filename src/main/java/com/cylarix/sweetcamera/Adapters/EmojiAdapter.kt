/*
 * Lists emoji strings in a RecyclerView and passes the tapped one to an EmojiAdapterListener. Each
 * row is inflated from emoji_item. Binding writes emojis[position] into the holder's
 * EmojiconTextView. A click looks up emojis again by the holder's adapter position, so the list's
 * order decides both what is shown and what is reported.
 */
package com.cylarix.sweetcamera.Adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cylarix.sweetcamera.R
import io.github.rockerhieu.emojicon.EmojiconTextView

class EmojiAdapter( private val emojis:List<String>,private val listener:EmojiAdapterListener, private val context: Context?):RecyclerView.Adapter<EmojiAdapter.ViewHolder>()
{

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): EmojiAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.emoji_item,viewGroup,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        viewHolder!!.emoji_text_view.text = emojis!![position]
    }

    override fun getItemCount(): Int {
        return emojis!!.size
    }

    interface EmojiAdapterListener
    {
        fun onEmojiItemSelected(emoji:String)
    }

    inner class ViewHolder(itemView:View):RecyclerView.ViewHolder(itemView)
    {
        /**
         * The emoji_item view must be an EmojiconTextView, or building the holder throws.
         */
        internal var  emoji_text_view: EmojiconTextView = itemView.findViewById(R.id.emoji_text_view)
        init {

            itemView.setOnClickListener {

                // The position is read when the tap happens, not captured at bind time, so a
                // reused holder reports the emoji of the row it shows now.
                listener.onEmojiItemSelected(emojis !![adapterPosition])
            }

        }
    }
}
