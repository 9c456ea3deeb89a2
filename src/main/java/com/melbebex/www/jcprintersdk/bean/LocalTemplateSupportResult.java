package com.melbebex.www.jcprintersdk.bean;

/**
 * 本地模板参数支持结果返回类 (是否支持本地模板, 是否支持历史数据)
 */
public class LocalTemplateSupportResult extends BaseResult{

    /**
     * 判断是否支持本地模板
     */
    public boolean isSupportTemplate;

    /**
     * 判断是否支持历史数据存储
     */
    public boolean isSupportHistory ;
}
