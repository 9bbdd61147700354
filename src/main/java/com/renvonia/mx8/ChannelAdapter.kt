/*
 * Lists channel tiles that show the channel name or its latest resistance reading, and lets each
 * tile be toggled by a tap. Readings move in three steps. updateMultipleTexts, callable from any
 * thread, formats values into updateQueue under a lock. The task started by updateText moves
 * changed entries into textDataList every 300 ms and posts notifyItemChanged to the main thread,
 * and onBindViewHolder then displays them. Taps flip entries in the caller's clickedStateList in
 * place. pauseTextRefresh stops the periodic task, and detaching the adapter shuts its thread pool
 * down.
 */
package com.renvonia.mx8

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class ChannelAdapter(
    private val context: Context,
    private val channelList: List<String>,
    private val borderColorList: List<String>,
    private val clickedStateList: MutableList<Boolean>,
    private val onItemClicked: (String, Int) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    // 用于存储每个通道的当前文本数据
    private val textDataList = MutableList(channelList.size) { "" }
    private val executorService = Executors.newScheduledThreadPool(2)
    private var textRefreshTask: ScheduledFuture<*>? = null
    //定时更新相关
    // 存储需要更新的数据，使用 synchronized 来保证线程安全
    private val updateQueue = mutableMapOf<Int, String>()  // 保存每个 position 对应的更新文本


    // ViewHolder 持有每个项的视图
    class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemLine: LinearLayout = itemView.findViewById(R.id.item_line)
        val textView: TextView = itemView.findViewById(R.id.textView2)
    }

    // 创建 ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false)
        return ChannelViewHolder(view)
    }

    // 绑定数据到视图
    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        // 设置文本内容
        holder.textView.text  = textDataList[position].ifEmpty { channelList[position] }
        // 获取 GradientDrawable 背景
        val background = holder.itemLine.background as GradientDrawable
        // 根据点击状态设置边框颜色
        val borderColor = if (clickedStateList[position]) {
            // 如果已点击，设置为灰色
            ContextCompat.getColor(context, android.R.color.darker_gray)  // 灰色
        } else {
            // 如果未点击，使用对应的边框颜色
            Color.parseColor(borderColorList[position])
        }
        // 根据点击状态设置文字颜色
        val textColor = if (clickedStateList[position]){
            ContextCompat.getColor(context, android.R.color.darker_gray)
        }else{
            ContextCompat.getColor(context, R.color.colorBlack666666)
        }
        // 设置边框颜色并应用到背景
        background.setStroke(4, borderColor, 10f, 5f)
        //设置颜色
        holder.textView.setTextColor(textColor)
        // 设置点击事件
        holder.itemView.setOnClickListener {
            // The callback runs before the flip, so during it clickedStateList still holds the old
            // state. The position is the one captured at bind time.
            onItemClicked(channelList[position], position)
            clickedStateList[position] = !clickedStateList[position]
            notifyItemChanged(position)  // 点击后更新该项
        }
    }
    /**
     * 可以定时更新文本
     */
    fun updateText() {
        // Each call schedules a separate task. The first pass runs at once, and each later pass
        // starts 300 ms after the previous one ends.
        textRefreshTask = executorService.scheduleWithFixedDelay({
            synchronized(updateQueue) {
                // 复制队列中的数据
                val updateList = updateQueue.map { it.key to it.value }
                // 遍历更新数据并刷新相应的视图项
                updateList.forEach { (position, text) ->
                    // 只有当文本发生变化时才更新
                    if (textDataList.getOrNull(position) != text) {
                        textDataList[position] = text
                        // The pass runs on a pool thread, and notifyItemChanged must run on the
                        // main thread, so it is posted there.
                        Handler(Looper.getMainLooper()).post {
                            notifyItemChanged(position)  // 更新指定位置的项
                        }
                    }
                }

                // 清空更新队列
                updateQueue.clear()
            }
        }, 0, 300, TimeUnit.MILLISECONDS)  // 每 300ms 执行一次
    }
    /**
     * 暂停更新文本
     */
    fun pauseTextRefresh() {
        // cancel(false) lets a pass already in progress finish. The pool stays alive, so
        // updateText can start refreshing again.
        textRefreshTask?.cancel(false)
        textRefreshTask = null
    }
    /***
     * 更新多个
     */
    fun updateMultipleTexts(values: List<Pair<Float, Float>>) {
        synchronized(updateQueue) {
            // The list index becomes the adapter position, and only the second value of each pair
            // is shown.
            values.forEachIndexed { index, pair ->
                // 获取第二个值，并检查单位
                val value = pair.second
                // 格式化数据
                val formattedValue = when {
                    value < 1000f ->  String.format(Locale.US, "%.3f", value) + "Ω"             // 小于 1000，单位 Ω
                    value in 1000f..999999f -> String.format(Locale.US, "%.3f", value / 1000.0) + "KΩ"  // 大于等于 1000，单位 KΩ
                    else -> String.format(Locale.US, "%.3f", value / 1e6) + "MΩ"  // 大于等于 1e6，单位 MΩ
                }
                updateQueue[index] = formattedValue
            }
        }
    }

    override fun getItemCount(): Int = channelList.size

    /**
     * A replaced or dropped adapter ends its pool, so its threads do not outlive it.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // After shutdownNow the executor rejects new tasks, so calling updateText on this adapter
        // afterwards throws.
        executorService.shutdownNow()
    }
}
