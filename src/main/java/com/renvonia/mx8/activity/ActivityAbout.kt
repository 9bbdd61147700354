/*
 * Shows the about screen: the layout is drawn edge to edge, the root view with id main is padded
 * by the system bar insets so content stays clear of them, and the back button goes to the back
 * dispatcher.
 */
package com.renvonia.mx8.activity

import android.os.Bundle
import android.widget.ImageButton
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.renvonia.mx8.R

class ActivityAbout : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 启用边到边显示，这使得应用程序可以与系统栏占据的屏幕区域重叠。
        enableEdgeToEdge()
        // 设置当前活动的视图，即要显示的UI。
        setContentView(R.layout.activity_about)
        // 设置窗口插入（系统栏）的监听器，以处理系统栏带来的insets。
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            // 获取系统栏的insets。
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // 应用这些insets作为当前视图的边距。
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            // 返回insets以允许其他视图继续响应这些insets。
            insets
        }

        // 初始化"返回"按钮，并设置点击事件。
        findViewById<ImageButton>(R.id.Button_back).setOnClickListener {
            // Going through the dispatcher lets any registered back callbacks run first; with none
            // enabled, the activity closes.
            onBackPressedDispatcher.onBackPressed()
        }
    }

}
