/*
 * Answers feature questions from the ConfigBean last given to apply. Before any apply, it reads a
 * fresh default ConfigBean.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;

/**
 * What a configurable printer supports, from its configuration.
 */
public class FeatureConfig implements PrinterInfoGetter {
    public ConfigBean config = new ConfigBean();

    public void apply(ConfigBean bean) {
        config = bean;
    }

    public boolean isSupportRfid() {
        // RFID counts as supported only when the flag's first character is '1'.
        return config.rfidSupport != null && config.rfidSupport.charAt(0) == '1';
    }
}
