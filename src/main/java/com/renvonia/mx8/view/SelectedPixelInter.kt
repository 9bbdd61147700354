/*
 * Callbacks that receive lists of selected and unselected pixels as integer pairs.
 */
package com.renvonia.mx8.view

interface SelectedPixelInter {
    //选中像素点
    fun selectedPixel(selectedPixelList:List<Pair<Int, Int>>)

    //未选中像素点
    fun unSelectedPixel(unSelectedPixelList:List<Pair<Int, Int>>)
}
