/*
 * Empty callback payload; it carries no data beyond its type.
 */
package com.melbebex.www.jcprintersdk.bean;

public class OnPrintCancel extends OnBaseData {
}
