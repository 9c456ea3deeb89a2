/*
 * BaseResult holding a list, initially empty, of history entries, each with a key, uuid, template
 * id and time fields from year to second.
 */
package com.melbebex.www.jcprintersdk.bean;

import java.util.ArrayList;
import java.util.List;

public class LocalTemplateHistoryResult extends BaseResult {
    public List<LocalTemplateHistory> history = new ArrayList<>();

    public static class LocalTemplateHistory {
        public int key;
        public String uuid;
        public int year, month, day, hour, minute, second;
        public String templateId;
    }
}
