/*
 * Shows a centered popup that asks for a name and, on OK, saves the recorded data as a CSV,
 * renames the temporary video, or both, then closes. Building the object does everything. The
 * constructor inflates the layout, wires the buttons in initView and shows the popup at once,
 * dimming the activity to half alpha. Each dismissal restores full alpha and calls
 * SaveDataFile.createTempFile, so a new temp file is ready for the next recording.
 */
package com.renvonia.mr256.view

import android.app.Activity
import android.content.Context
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
import com.renvonia.mx8.utils.FileUtil
import com.renvonia.mx8.utils.SaveDataFile

import java.io.File

class SaveNameDialog(context: Context, activity: Activity, view: View, type:Int) : PopupWindow(context) {
    var TAG = "BQ"
    private val mActivity: Activity = activity
    private val mContext: Context = context;
    /**
     * Sets what OK does: 1 saves the CSV and renames the video, 2 saves only the CSV, 3 only
     * renames the video, and any other value just closes the dialog.
     */
    private val type = type

    init {
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_save_name, null, false))
        setBackgroundDrawable(ColorDrawable(0))
        isOutsideTouchable = true
        isFocusable = true
        animationStyle = R.style.bottom_dialog
        // initView replaces this listener, so it only stays in effect if initView returns early
        // because there is no content view.
        setOnDismissListener { DisplayUtils.setBgAlpha(mActivity,1f) }
        initView()
        // The popup is shown from inside the constructor, so the anchor view must already be
        // attached to a window when the dialog is built.
        showDialog(view)
    }

    private fun initView() {
        if (contentView == null) {
            return;
        }
        val btnOk: TextView = contentView.findViewById(R.id.btn_ok)
        val editName: TextView = contentView.findViewById(R.id.edit_name)
        val btnCancel: ImageView = contentView.findViewById(R.id.btn_cancel)
        // Cancel, OK and an outside touch all end here, so each one starts a fresh temp file and
        // removes the dim.
        setOnDismissListener {
            SaveDataFile.createTempFile();
            DisplayUtils.setBgAlpha(mActivity,1f);
        }
        //取消按钮
        btnCancel.setOnClickListener {
            dismiss()
        }
        //保存
        btnOk.setOnClickListener {
            Log.d(TAG, "closeDialog: 关闭");
            if(type == 1) {
                // This path is used only for the toast text; saving itself is left to
                // SaveDataFile.saveFile.
                val basicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).path + "/01R-MX8/"
                if (SaveDataFile.saveFile(editName.text.toString())) {
                    Toast.makeText(mContext, "文件保存到: $basicPath ${editName.text}.csv", Toast.LENGTH_LONG).show()
                } else {
                    Log.e("SaveDataFile", "文件保存失败")
                    Toast.makeText(mContext, "文件保存失败", Toast.LENGTH_LONG).show()
                }
                // The video is renamed even when the CSV save fails.
                renameTempVideo(editName.text.toString())
                // With type 1 or 2, createTempFile runs here and then once more in the dismiss
                // listener that closeDialog triggers.
                SaveDataFile.createTempFile()
            }else if(type == 2){
                val basicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).path + "/01R-MX8/"
                if (SaveDataFile.saveFile(editName.text.toString())) {
                    Toast.makeText(mContext, "文件保存到: $basicPath ${editName.text}.csv", Toast.LENGTH_LONG).show()
                } else {
                    Log.e("SaveDataFile", "文件保存失败")
                    Toast.makeText(mContext, "文件保存失败", Toast.LENGTH_LONG).show()
                }
                SaveDataFile.createTempFile()
            }else if(type == 3) {
                renameTempVideo(editName.text.toString())
            }
            closeDialog()
        }
    }

    /**
     * 将临时视频文件重命名为指定名称
     *
     * @param targetName 目标文件名（不含扩展名）
     */
    private fun renameTempVideo(targetName: String) {
        // targetName is used as typed, so an empty name makes the target ".mp4" in the same
        // folder.
        val basicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).path + "/01R-MX8/"
        val sourcePath = "${basicPath}temp.mp4"
        val targetPathFull = "${basicPath}${targetName}.mp4"

        try {
            // 检查目标文件夹是否存在，如果不存在则创建
            val targetDir = File(basicPath)
            if (!targetDir.exists()) {
                Log.d("VideoConvert", "目标文件夹不存在，正在创建文件夹: $basicPath")
                // A failed mkdirs is only logged, and the method still goes on to check the source
                // file.
                val created = targetDir.mkdirs()
                if (created) {
                    Log.d("VideoConvert", "文件夹创建成功")
                } else {
                    Log.e("VideoConvert", "文件夹创建失败")
                }
            }

            // 检查源文件是否存在
            val sourceFile = File(sourcePath)
            // Without temp.mp4 the method returns quietly, and the user sees no message.
            if (!sourceFile.exists()) {
                Log.e("VideoConvert", "源文件不存在: $sourcePath")
                return
            }

            Log.d("VideoConvert", "开始重命名文件: $sourcePath 到 $targetPathFull")
            FileUtil.renameFile(sourcePath, targetPathFull, false)
            Log.d("VideoConvert", "文件重命名成功")
        } catch (e: Exception) {
            Log.e("VideoConvert", "文件重命名失败: ${e.message}")
            e.printStackTrace()
        }
    }

    private fun showDialog(view: View) {
        DisplayUtils.setBgAlpha(mActivity, 0.5f)
        showAtLocation(view, Gravity.CENTER, 0, 0);
    }
    private fun closeDialog() {
        dismiss();
    }

}
