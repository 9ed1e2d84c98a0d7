/*
 * Shows each colour int from colorList as a tinted card in a RecyclerView and reports a tapped
 * card's colour to the listener. onCreateViewHolder inflates color_item into a ViewHolder. That
 * holder's click handler reads colorList at its current adapter position, and onBindViewHolder
 * tints from the same list, so list order fixes both.
 */
package com.cylarix.sweetcamera.Adapters

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cylarix.sweetcamera.R

class ColorAdapter(internal var context: Context?,internal var colorList:List<Int>,
                   internal var listener:ColorAdapterListener) :RecyclerView.Adapter<ColorAdapter.ViewHolder>()

{

    inner class ViewHolder(itemView:View):RecyclerView.ViewHolder(itemView)
    {
        init {

            itemView.setOnClickListener {

                listener.onColorSelected(colorList!! [adapterPosition])
            }

        }

        var color_section: CardView = itemView.findViewById(R.id.color_section)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ColorAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.color_item,viewGroup,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return colorList!!.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The int goes straight to the card as an ARGB colour, so an entry of 0xFFFF0000 gives an
        // opaque red swatch.
        viewHolder!!.color_section.setCardBackgroundColor(colorList!![position])

    }

    interface ColorAdapterListener
    {
        fun onColorSelected(color:Int)
    }
}
