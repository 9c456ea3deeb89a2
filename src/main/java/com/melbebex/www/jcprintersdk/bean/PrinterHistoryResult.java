/*
 * Result listing print allowances by uuid, where each PrinterHistory gives a limit and a used
 * count, together with the inherited status code. The list starts empty rather than null under
 * both constructors, so callers can iterate over it or add to it straight away. toString prints
 * each entry through its own toString.
 */
package com.melbebex.www.jcprintersdk.bean;

import java.util.ArrayList;
import java.util.List;

public class PrinterHistoryResult extends BaseResult {

    public List<PrinterHistory> result = new ArrayList<>();

    @Override
    public String toString() {
        return "PrinterHistoryResult{" +
                "result=" + result +
                ", code=" + code +
                '}';
    }

    public PrinterHistoryResult(int code) {
        super(code);
    }
    public PrinterHistoryResult() {
    }

    /**
     * Because the class is static nested, entries can be built without an outer result instance.
     */
    public static class PrinterHistory {
        public String uuid;     // uuid
        public int limitNumber; // 允许打印的数量
        public int usedNumber;  // 已经使用的数量

        public PrinterHistory(String uuid, int limitNumber, int usedNumber) {
            this.uuid = uuid;
            this.limitNumber = limitNumber;
            this.usedNumber = usedNumber;
        }

        @Override
        public String toString() {
            return "PrinterHistory{" +
                    "uuid='" + uuid + '\'' +
                    ", limitNumber=" + limitNumber +
                    ", usedNumber=" + usedNumber +
                    '}';
        }
    }
}
