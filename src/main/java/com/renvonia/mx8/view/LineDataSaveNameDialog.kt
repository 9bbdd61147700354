/*
 * Centred popup that asks for a file name and saves the screenshot and the recorded data under
 * that name through SaveDataFile. The constructor does all the work. Its init block inflates the
 * layout, sets the popup's behaviour, wires both buttons and shows the popup at once. It dims the
 * activity to half alpha until the popup is dismissed.
 */
package com.renvonia.mx8.view

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.renvonia.mx8.R
import com.renvonia.mx8.utils.DisplayUtils
import com.renvonia.mx8.utils.SaveDataFile

class LineDataSaveNameDialog(
    context: Context,
    activity: Activity,
    view: View,
    private var screenshot: Bitmap,
) : PopupWindow(context) {

    private var mContext: Context
    private var mActivity: Activity
    var TAG = "BQ"

    init {
        this.mActivity = activity
        this.mContext = context
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.linedata_dialog_save_name, null, false)
        super.setContentView(layout)
        // The transparent background lets the layout's own shape show; with outside touch and
        // focus enabled, tapping outside or pressing back closes the popup.
        super.setBackgroundDrawable(ColorDrawable(0x00000000))
        super.setOutsideTouchable(true)
        super.setFocusable(true)
        super.setAnimationStyle(R.style.bottom_dialog)
        // Every way of closing the popup restores the activity to full alpha here: cancel, OK or
        // an outside tap.
        super.setOnDismissListener { DisplayUtils.setBgAlpha(mActivity, 1f) }
        initView()
        showDialog(view)
    }

    private fun initView() {
        val okBtn = contentView.findViewById<TextView>(R.id.line_data_btn_ok)
        val editFileName = contentView.findViewById<TextView>(R.id.line_data_edit_name)
        contentView.findViewById<ImageView>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }
        okBtn.setOnClickListener {
            // The screenshot and the CSV use the same typed name. The screenshot result is not
            // checked, so only saveFile decides which toast appears.
            SaveDataFile.saveScreenshot(screenshot, editFileName.text.toString())
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).path + "/01R-MX8/"
            if(SaveDataFile.saveFile(editFileName.text.toString())){
                Toast.makeText(mContext, "文件保存到: $path ${editFileName.text}.csv", Toast.LENGTH_LONG).show()
            }else{
                Log.e("SaveDataFile", "文件保存失败")
                Toast.makeText(mContext, "文件保存失败", Toast.LENGTH_LONG).show()
            }

            // Runs whether or not the save succeeded, just before the popup closes.
            SaveDataFile.createTempFile()
            dismiss()
        }

    }


    private fun showDialog(view: View) {
        DisplayUtils.setBgAlpha(mActivity, 0.5f)
        showAtLocation(view, Gravity.CENTER, 0, 0)
    }
}
