// Stand-in for the Niimbot canvas library's image (a native renderer, not served): see NBCanvasImageApi.
package com.niimbot.canvas.image;

/**
 * A rendered label: channels bytes a pixel (A, R, G, B), width x height.
 */
public class NBCanvasImage {
    public byte[] data;
    public int width;
    public int height;
    public int channels = 4;
    public int errorCode;
    public String errorInfo = "No error!";
}
