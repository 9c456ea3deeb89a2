package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.bean.ImageParam;

/**
 * The streaming print task of the newer printers, set up from the configuration the printer
 * reports (apply): head width, resolution, buffer and the functions it supports.
 */
public class ConfigWriter extends ProtocolV3PrinterTask {
    public ConfigBean functionSupport = new ConfigBean();
    /**
     * The print mode of the job (PrinterController's setPrintMode).
     */
    public int printMode;
    /**
     * Skips one wait for the printer's buffer.
     */
    public volatile boolean skipBufferWait;
    public volatile boolean responseReceived;

    /**
     * Takes the printer's configuration.
     */
    public void apply(ConfigBean bean) {
        functionSupport = bean;
    }

    /**
     * Works out what of the page differs from the one before, for a printer that takes changed
     * rows only; this task sends whole pages.
     */
    public void computePageDiff(PageData page) {
    }

    @Override
    public void sendPageData(PageQuantity quantity) {
        if (quantity != null) {
            // The difference is worked out before the parent sends the page.
            computePageDiff((PageData) quantity.payload);
        }
        super.sendPageData(quantity);
    }

    @Override
    public int getPrintWidth() {
        // Zero or a negative width falls back to 384 dots.
        return functionSupport.printerWidth > 0 ? functionSupport.printerWidth : 384;
    }

    @Override
    public float getDotsPerMm() {
        // 203 DPI gives about 7.99 dots a mm, 300 DPI about 11.81; unset stays at 8.
        return functionSupport.printerDpi > 0 ? functionSupport.printerDpi / 25.4f : 8f;
    }

    public boolean isRfidSupportedNow() {
        // Only the first character counts.
        return functionSupport.rfidSupport != null && functionSupport.rfidSupport.charAt(0) == '1';
    }

    /**
     * Thermal transfer, with a ribbon (print mode bit 1).
     */
    public boolean isRibbonSupported() {
        // Needs at least two characters; the second decides.
        return functionSupport.printerModel != null && functionSupport.printerModel.charAt(1) == '1';
    }

    /**
     * A rendered page as one byte a dot (0 black, 0xFF white), trimmed to the head.
     */
    public ImageParam buildImageParam(int rotate, byte[] data, int width, int height, int topMm, int leftMm,
                                      int bottomMm, int rightMm, int labelType) {
        PageData page = (PageData) super.generatePageData(rotate, data, width, height, topMm, leftMm, bottomMm, rightMm, labelType);
        // Recomputed with the same arguments as inside generatePageData, so width times height
        // matches the length of page.data.
        int[] trim = getTrimmingArea(labelType, rotate, width, height);
        ImageParam image = new ImageParam();
        image.data = page.data;
        image.width = width - trim[1] - trim[3];
        image.height = height - trim[0] - trim[2];
        return image;
    }
}
