package com.melbebex.www.jcprintersdk.bean;

/**
 * One entry of a printer's RFID printing history.
 */
public class PrintingHistoryData {
    public String rfid;
    /**
     * Whole metres; fractions cannot be held.
     */
    public int usedMetres;
}
