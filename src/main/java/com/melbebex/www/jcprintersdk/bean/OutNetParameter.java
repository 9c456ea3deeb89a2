/*
 * Plain holder for network settings: client id, user name, password, domain, port, push and
 * subscribe topics, and server type.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OutNetParameter {
    public String clientId;
    public String userName;
    public String password;
    public int port;
    public String domain;
    public String pushTheme;
    public String subscribeTheme;
    public int serverType;
}
