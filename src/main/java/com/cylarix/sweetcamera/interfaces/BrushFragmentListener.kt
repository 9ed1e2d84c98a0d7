/*
 * Callbacks reporting brush size, colour and opacity changes to a listener.
 */
package com.cylarix.sweetcamera.interfaces

interface BrushFragmentListener {

    fun onBrushSizeChangedListener(size:Float)
    fun onBrushColorChangedListener(color: Int)
    fun onOpacityChangedListener(opacity: Int)
}
