/*
 * Wraps a list of dictionary entries, each carrying only a detail_name string; the class never
 * assigns its fields itself.
 */
package com.talvifen.doorapp.view.opendoor.bean;

import java.util.List;

public class DictBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String detail_name;

        public String getDetail_name() {
            return detail_name;
        }
    }
}
