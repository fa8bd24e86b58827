/*
 * Holds a status string and a data part with an int result and a scene string; while unset, result
 * reads 0.
 */
package com.talvifen.doorapp.view.opendoor.bean;

public class ResultBean {
    private String status;
    private DataBean data;

    public String getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int result;
        private String scene;

        public int getResult() {
            return result;
        }

        public String getScene() {
            return scene;
        }
    }
}
