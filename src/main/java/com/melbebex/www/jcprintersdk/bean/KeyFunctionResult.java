/*
 * Result type extending BaseResult that carries a list of KeyFunction pairs, each a key index with
 * a function value. The list starts empty, and the constructor that takes a state passes it on to
 * BaseResult.
 */
package com.melbebex.www.jcprintersdk.bean;

import java.util.ArrayList;
import java.util.List;

public class KeyFunctionResult extends BaseResult {

    public List<KeyFunction> keyFunctions = new ArrayList<>();

    public KeyFunctionResult() {
    }

    public KeyFunctionResult(int state) {
        super(state);
    }

    public static class KeyFunction {
        public int keyIndex;
        public int functionValue;

        public KeyFunction(int keyIndex, int functionValue) {
            this.keyIndex = keyIndex;
            this.functionValue = functionValue;
        }

        @Override
        public String toString() {
            return "KeyFunction{" +
                    "keyIndex=" + keyIndex +
                    ", functionValue=" + functionValue +
                    '}';
        }
    }

}
