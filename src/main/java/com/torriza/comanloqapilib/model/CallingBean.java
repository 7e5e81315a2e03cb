/*
 * Call push message parsed from JSON: a time string and an object naming the calling equipment
 * (id, name, unit) with a command number.
 */
package com.torriza.comanloqapilib.model;

/**
 * 呼叫推送消息
 */
public class CallingBean {

    private String time;
    private ObjectBean object;

    public String getTime() {
        return time;
    }

    public ObjectBean getObject() {
        return object;
    }

    public static class ObjectBean {

        /**
         * Left at 0 when the key is missing from the JSON; the string fields are null in that
         * case.
         */
        private int command;
        private String eqt_id;
        private String unit_id;
        private String baoid;
        private String eqt_name;

        public int getCommand() {
            return command;
        }

        public String getEqt_id() {
            return eqt_id;
        }

        public String getUnit_id() {
            return unit_id;
        }

        public String getBaoid() {
            return baoid;
        }

        public String getEqt_name() {
            return eqt_name;
        }
    }
}
