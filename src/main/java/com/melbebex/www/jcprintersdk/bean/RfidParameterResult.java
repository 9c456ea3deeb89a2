/*
 * A BaseResult code plus a list of RFID entries, each giving a state and the used and total paper
 * metres.
 */
package com.melbebex.www.jcprintersdk.bean;

import java.util.ArrayList;
import java.util.List;

public class RfidParameterResult extends BaseResult {
    public List<RfidParameter> data = new ArrayList<>();

    public static class RfidParameter {
        public int state;
        public int usedPaperMetres;
        public int allPaperMetres;
    }
}
