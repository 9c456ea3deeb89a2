/*
 * Reports the supported print qualities as bits in mode. For example, 3 (0b11) means both are
 * supported and 0 means neither.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 当前打印机支持的打印质量
 */
public class PrintQualitySupportResult  extends BaseResult{
    public static final int highQuality = 0b01;       // 高质量，对应 高质量模式为 1
    public static final int highSpeed = 0b10;             // 高速，对应高速模式为 2
    public int mode = 0;                      // 支持的模式位
}
