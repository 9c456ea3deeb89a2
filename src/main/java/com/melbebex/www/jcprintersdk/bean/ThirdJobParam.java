package com.melbebex.www.jcprintersdk.bean;

/**
 * A job with the settings sent before it starts: density, print mode (model) and paper type.
 */
public class ThirdJobParam extends StartJobParameter {
    public int density;
    public int model;

    /**
     * density and model stay 0 until assigned after construction.
     */
    public ThirdJobParam(int colorType, int paperType, int qualityType, int printCount) {
        super(colorType, paperType, qualityType, printCount);
    }
}
