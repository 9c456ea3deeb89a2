package com.melbebex.www.jcprintersdk.bean;

/**
 * Page size command of the packet protocol: rows (height), dots per row (width), copies, and the
 * page type, send mode and first changed row of a diff page.
 */
public class SendPageSizeBean {
    public int height;
    public int width;
    public int count;
    public int offset;
    public int pageType;
    public int mode;
    public int diffIndex;

    /**
     * Height comes before width here; a caller passing width first gets the two swapped.
     */
    public SendPageSizeBean(int height, int width, int count, int offset, int pageType, int mode, int diffIndex) {
        this.height = height;
        this.width = width;
        this.count = count;
        this.offset = offset;
        this.pageType = pageType;
        this.mode = mode;
        this.diffIndex = diffIndex;
    }
}
