package com.melbebex.www.jcprintersdk.bean;

/**
 * One rendered page: 4 bytes per pixel, width x height, printed copies times.
 */
public class CommitJobParameter {
    /**
     * Holds width x height x 4 bytes: 384 x 240 takes 368,640.
     */
    public byte[] data;
    public int width;
    public int height;
    public int copies;
    /**
     * Printer copies this to the committed page's label.
     */
    public String epc;
    public int rotate;

    public CommitJobParameter(byte[] data, int width, int height, int copies, String epc, int rotate) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.copies = copies;
        this.epc = epc;
        this.rotate = rotate;
    }
}
