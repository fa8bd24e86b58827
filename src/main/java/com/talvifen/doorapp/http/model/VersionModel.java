/*
 * Version-check response deserialized by Gson into a status and a DataBean, whose nested
 * NewVersionBean gives the download url, version string and update description through getters.
 */
package com.talvifen.doorapp.http.model;

import com.google.gson.annotations.SerializedName;

/**
 * 版本检查返回结果，data."1" 为最新的安卓版本，已是最新时 data 为空对象
 */
public class VersionModel {

    private String status;
    private DataBean data;

    public String getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        /**
         * A field cannot be named "1" in Java, so SerializedName maps that JSON key; when the key
         * is absent, Gson leaves newVersion null, so callers must check it.
         */
        @SerializedName("1")
        private NewVersionBean newVersion;

        public NewVersionBean getNewVersion() {
            return newVersion;
        }

        public static class NewVersionBean {

            private String url;
            private String version;
            private String updateDesc;

            public String getUrl() {
                return url;
            }

            public String getVersion() {
                return version;
            }

            public String getUpdateDesc() {
                return updateDesc;
            }
        }
    }
}
