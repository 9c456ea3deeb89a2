/*
 * Bundles raw template bytes with width, height and template id; the constructor stores the array
 * reference itself, not a copy.
 */
package com.melbebex.www.jcprintersdk.bean;

public class LocalTemplateDataParameter {
    public byte[] data;
    public int width;
    public int height;
    public String templateId;

    public LocalTemplateDataParameter(byte[] data, int width, int height, String templateId) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.templateId = templateId;
    }
}
