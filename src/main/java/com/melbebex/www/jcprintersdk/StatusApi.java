package com.melbebex.www.jcprintersdk;

/**
 * Status queries of an SNBC printer (no commands in these command sets).
 */
public interface StatusApi {
}
