/*
 * BaseResult carrying one integer label type; its constructors forward to BaseResult's.
 */
package com.melbebex.www.jcprintersdk.bean;

public class LabelTypeResult extends BaseResult {

    public int labelType;

    public LabelTypeResult() {
        super();
    }

    public LabelTypeResult(int state) {
        super(state);
    }
}
