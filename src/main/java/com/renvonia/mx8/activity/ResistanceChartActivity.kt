package com.renvonia.mx8.activity

/**
 * The start and stop commands differ only in the byte after 0x3102 (01 starts, 00 stops), matching
 * the strings used in ResistanceArrayActivity.
 */
private const val stopCMD = "310200000000000000000000000092";
private const val startCMD = "310201000000000000000000000092";
private const val DEFAULT_MODE_CMD = "310002000000000000000000000092";
private val DATA_CMD_LENGTH = 27;
private val CMD_POINT_NUMBER = 8;

// 定义图表类型常量
private const val ChartType_LINE:Int = 0
private const val ChartType_RATE:Int = 1
private const val ChartType_LOG:Int = 2
