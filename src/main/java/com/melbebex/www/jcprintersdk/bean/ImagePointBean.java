/*
 * Holds two lists of PageBuilder pixel points, both starting empty, together with a color byte and
 * a color number.
 */
package com.melbebex.www.jcprintersdk.bean;

import com.melbebex.www.jcprintersdk.PageBuilder;

import java.util.ArrayList;
import java.util.List;

public class ImagePointBean {
    public List<PageBuilder.PixelPoint> blackData = new ArrayList<>();
    public List<PageBuilder.PixelPoint> allData = new ArrayList<>();
    public byte color;
    public int colorNumber;
}
