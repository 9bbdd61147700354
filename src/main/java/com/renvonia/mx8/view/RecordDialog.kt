/*
 * Bottom sheet dialog where the user ticks video and/or data recording; the choice goes to a
 * RecordListener as a code from 0 to 3. onCreate styles the window as a full-width, transparent
 * sheet pinned to the bottom. initView then finds the views and wires the confirm button. The user
 * can drag the sheet down: the decor view scrolls with the finger and the indicator bar bends with
 * the drag. Releasing it more than a quarter of its height below rest dismisses the dialog.
 */
package com.renvonia.mx8.view

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import com.github.zaaach.widget.SlidingIndicatorBar
import com.renvonia.mx8.R

class RecordDialog(context: Context, recordListener: RecordListener) :
    Dialog(context, R.style.bottom_dialog) {


    /**
     * Captured in init, before onCreate; onTouchEvent scrolls this view to move the whole sheet.
     */
    private var decorView: View? = null
    /**
     * Finger y at the previous event; it is reset after every move, so each move scrolls by the
     * latest step only.
     */
    var startY = 0f
    /**
     * Distance of the latest step; a positive value means the finger moved down, and ACTION_UP
     * reads its sign.
     */
    var moveY = 0f
    private var indicatorBar: SlidingIndicatorBar? = null

    private var confirmBtn: ImageView? = null
    private var recordListener: RecordListener? = null
    private var videoCheckBox: CheckBox? = null
    private var dataCheckBox: CheckBox? = null

    init {
        this.decorView = window?.decorView
        this.recordListener = recordListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_record)
        val window = window!!
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.setting_dialog)
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        )
        window.setBackgroundDrawable(ColorDrawable(0x00000000))
        initView()
    }

    private fun initView() {
        indicatorBar = findViewById(R.id.indicator_bar1)
        confirmBtn = findViewById(R.id.btn_recordConfirm)
        videoCheckBox = findViewById(R.id.checkbox_video)
        dataCheckBox = findViewById(R.id.checkbox_data)
        onClick()

    }

    private fun onClick() {
        confirmBtn?.setOnClickListener {
            val isVideoSelected = videoCheckBox!!.isChecked
            val isDataSelected = dataCheckBox!!.isChecked
            // 根据选择的复选框执行操作
            when {
                // The both-ticked case is tested first so it wins over the single-box cases; video
                // alone gives 1 and neither box gives 3.
                isVideoSelected && isDataSelected -> {
                    recordListener?.onRecordSelected(0)
                }
                isVideoSelected -> {
                    recordListener?.onRecordSelected(1)
                }
                isDataSelected -> {
                    recordListener?.onRecordSelected(2)
                }

                else -> {
                    recordListener?.onRecordSelected(3)
                }
            }
            dismiss()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN ->{
                startY = event.y  // 记录手指按下时的垂直坐标。
                return true
            }

                MotionEvent.ACTION_MOVE -> {
                    moveY = event.y - startY //计算手指移动的距离。
                    // A downward drag makes scrollY negative. A move is ignored while the sheet
                    // sits above its rest position, or while it sits at rest and the finger steps
                    // upward, so the sheet can only be pulled down.
                    if (decorView!!.scrollY > 0 || decorView!!.scrollY == 0 && moveY < -1)
                        return true
                    //取反使窗口内容跟随手指方向移动。
                    decorView!!.scrollBy(0, (-moveY).toInt())  // 滚动Window。
                    startY = event.y
                    //更新指示器的弯曲比率。
                    var bendingRatio: Float = decorView!!.scrollY.toFloat() / decorView!!.height
                    // Example: dragging 200 px down on a 600 px tall sheet gives scrollY -200 and
                    // a ratio of -0.333; multiplied by -3, the bending ratio is 1.0.
                    bendingRatio *= -3f
                    if (indicatorBar != null)
                        indicatorBar!!.setBendingRatio(bendingRatio)
                }

                MotionEvent.ACTION_UP -> {
                    // Dismissal needs the sheet more than a quarter of its height below rest (over
                    // 150 px for a height of 600) and a downward last step. In every case the
                    // sheet snaps back and the indicator straightens.
                    if (decorView!!.scrollY < -decorView!!.height / 4 && moveY > 0)
                        dismiss()
                    decorView!!.scrollTo(0, 0)
                    if (indicatorBar != null)
                        indicatorBar!!.setBendingRatio(0f)
                }

            }
        // Every event is reported as consumed, including actions other than the three handled
        // above.
        return true


        }

}
