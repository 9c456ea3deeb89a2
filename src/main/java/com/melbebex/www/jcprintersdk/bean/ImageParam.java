/*
 * Carries image bytes, dimensions, channels and x/y offset, plus an error code and message.
 */
package com.melbebex.www.jcprintersdk.bean;

public class ImageParam {

    public byte[] data;
    public int height;
    public int width;
    public int channels;
    public int x = 0;
    public int y = 0;
    public int efontSize = 0;
    public int errorCode = 0;
    public String errorInfo = "No error!";

}
