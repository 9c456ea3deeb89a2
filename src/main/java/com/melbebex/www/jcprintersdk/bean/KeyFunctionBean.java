/*
 * Holds an integer-to-integer TreeMap, null until assigned, and a state starting at -3.
 */
package com.melbebex.www.jcprintersdk.bean;

import java.util.TreeMap;

public class KeyFunctionBean {
    public TreeMap<Integer, Integer> keyFunction;
    public int state = -3;
}
