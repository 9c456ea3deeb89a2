package com.melbebex.www.jcprintersdk;

/**
 * A page for the printer. dotWidth is its length in rows (along the feed) and dotHeight its dots
 * per row (across the head); mmWidth and mmHeight are the label's size.
 */
public class PageData {
    public double mmWidth;
    public double mmHeight;
    public int dotWidth;
    public int dotHeight;
    public int widthBytes;
    public int heightBytes;
    public int rotate;
    public int pageType;

    /**
     * Defaults to empty arrays so readers can iterate before any page is filled; currentIndex -1
     * means no line selected yet.
     */
    public PageSegment[] pageSegments = new PageSegment[0];
    public PageSegment[] segments;
    public byte[] data;
    public int currentIndex = -1;
    public byte[][] lines = new byte[0][];

    public static class PageLine {
        public int length = 0;
        public byte[] bytes;
    }

    public static class PageSegment {
        public PageLine[] rows;
        public int count;
    }
}
