/*
 * Plain settings record for a local template element: position, size, alignment, font and style
 * flags, plus date, time, week and expiration options. Every field is a public int and starts at 0
 * until assigned.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 模板参数
 */
public class LocalTemplateSettings {
    public int timeFormat;
    public int expirationUnit;

    public int rowIndex;
    public int showX;
    public int showY;

    public int orientation;
    public int weekRowIndex;
    public int weekColumnIndex;
    // 日期格式
    public int dateFormat;
    public int hourFormat;
    public int expirationDate;
    public int expirationValue;
    public int displayWeek ;
    public int timeSequence;

    public int columnIndex;

    /**
     *  对齐方式
     */
    public int align;
    public int width;
    public int height;
    public int fontSize;
    public int isInverse;


    /**
     *  下划线
     */
    public int underline;

    public int add;

    public int languageCode;

    public int bold;
}
