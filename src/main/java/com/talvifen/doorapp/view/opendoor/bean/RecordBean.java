/*
 * Wraps a list of visit records, each with visitor name, reason, telephone, valid date, visit id,
 * creation date and allowed count, all kept as strings.
 */
package com.talvifen.doorapp.view.opendoor.bean;

import java.util.List;

public class RecordBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * Has only getters, so every field stays null unless something outside this class fills it.
     */
    public static class DataBean {
        private String visitor;
        private String visitReason;
        private String telephone;
        private String availDate;
        private String visitId;
        private String createDate;
        private String availNumber;

        public String getVisitor() {
            return visitor;
        }

        public String getVisitReason() {
            return visitReason;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getAvailDate() {
            return availDate;
        }

        public String getVisitId() {
            return visitId;
        }

        public String getCreateDate() {
            return createDate;
        }

        public String getAvailNumber() {
            return availNumber;
        }
    }
}
