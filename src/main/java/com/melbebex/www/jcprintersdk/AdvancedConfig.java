package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

/**
 * Which settings a configurable printer takes, from its configuration.
 */
public class AdvancedConfig implements PrinterInfoSetter {
    public ConfigBean config = new ConfigBean();

    public void apply(ConfigBean bean) {
        config = bean;
    }

    /**
     * Densities from the configuration's minimum to its maximum (1 to 5 when it gives none).
     */
    public boolean isDensityInRange(int density) {
        // Index 0 holds the maximum and index 1 the minimum.
        int max = config.density != null ? config.density[0] : 5;
        int min = config.density != null ? config.density[1] : 1;
        return density >= min && density <= max;
    }

    /**
     * Label types the configuration marks (bit n for type n); any without one.
     */
    public boolean isLabelTypeSupported(int type) {
        // With a string set, a negative type or one past its end is unsupported: "0110" accepts
        // types 1 and 2 only.
        return config.lableType == null || type >= 0 && type < config.lableType.length() && config.lableType.charAt(type) == '1';
    }
}
