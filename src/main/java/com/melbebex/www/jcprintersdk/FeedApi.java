package com.melbebex.www.jcprintersdk;

/**
 * Paper feed of an SNBC printer (no commands in these command sets).
 */
public interface FeedApi {
}
