/*
 * Result holding label height and gap together with the status code passed to BaseResult.
 */
package com.melbebex.www.jcprintersdk.bean;

public class PageInfoResult extends BaseResult {
    public int height;// 标签高度
    public int gap;   // 标签间隙
    public PageInfoResult(int code) {
        super(code);
    }

    public PageInfoResult() {
    }

}
