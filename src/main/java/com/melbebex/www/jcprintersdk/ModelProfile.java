/*
 * Picks a config writer by model type, lazily creates two config helpers, and passes one
 * ConfigBean through all three. Model type 4 gets PrintConfigSingleton and every other type gets a
 * new ConfigFactoryB writer.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.ConfigBean;

public class ModelProfile
extends BasePrinter {
    public FeatureConfig featureConfig;
    public AdvancedConfig advancedConfig;

    public ModelProfile(int modelType) {
        this.modelType = modelType;
    }

    @Override
    public ConfigWriter getPrintTask() {
        // Model type 4 uses its own config writer
        if (modelType == 4) {
            return PrintConfigSingleton.getInstance();
        }
        return ConfigFactoryB.create();
    }

    @Override
    public FeatureConfig getPrinterInfoGetter() {
        // Created on first use and kept, so later calls return the same instance.
        if (featureConfig == null) {
            featureConfig = new FeatureConfig();
        }
        return featureConfig;
    }

    @Override
    public AdvancedConfig getPrinterInfoSetter() {
        if (advancedConfig == null) {
            advancedConfig = new AdvancedConfig();
        }
        return advancedConfig;
    }

    public void applyConfig(ConfigBean configBean) {
        // Applies the bean to the print task first, then to the info getter, then to the setter.
        getPrintTask().apply(configBean);
        getPrinterInfoGetter().apply(configBean);
        getPrinterInfoSetter().apply(configBean);
    }
}
