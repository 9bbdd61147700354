/*
 * Receives RecordDialog's choice: 0 both, 1 video, 2 data, 3 neither.
 */
package com.renvonia.mx8.view

interface RecordListener {
    //0 两个 1仅视频 2仅数据 3都不
    fun onRecordSelected(type: Int)
}
