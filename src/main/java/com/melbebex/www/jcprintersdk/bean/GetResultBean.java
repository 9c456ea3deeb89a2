package com.melbebex.www.jcprintersdk.bean;

/**
 * A command's reply: state 0 and the reply bytes, or a negative state.
 */
public class GetResultBean {
    public int state;
    /**
     * Empty array, not null, when no reply bytes are set.
     */
    public byte[] data = new byte[0];
}
