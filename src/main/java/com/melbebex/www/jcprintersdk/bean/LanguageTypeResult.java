/*
 * BaseResult carrying one integer language type; both constructors call the matching BaseResult
 * constructor.
 */
package com.melbebex.www.jcprintersdk.bean;

public class LanguageTypeResult extends BaseResult {

    public int languageType;

    public LanguageTypeResult() {
        super();
    }

    public LanguageTypeResult(int state) {
        super(state);
    }
}
