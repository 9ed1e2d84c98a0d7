/*
 * Single callback passing a chosen emoji string to its listener.
 */
package com.cylarix.sweetcamera.interfaces

interface EmojiFragmentListener {
    fun onEmojiItemSelected(emoji:String)

}
