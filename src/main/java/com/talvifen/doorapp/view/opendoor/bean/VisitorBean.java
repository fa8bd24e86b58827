/*
 * Holds one visitor pass: the code path plus visitor, reason, telephone, valid date and allowed
 * count, all as strings.
 */
package com.talvifen.doorapp.view.opendoor.bean;

public class VisitorBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * All fields are read-only from outside and stay null until something beyond this class fills
     * them.
     */
    public static class DataBean {
        private String codePath;
        private String availDate;
        private String telephone;
        private String visitReason;
        private String visitor;
        private String availNumber;

        public String getCodePath() {
            return codePath;
        }

        public String getAvailDate() {
            return availDate;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getVisitReason() {
            return visitReason;
        }

        public String getVisitor() {
            return visitor;
        }

        public String getAvailNumber() {
            return availNumber;
        }
    }
}
