/*
 * Plain holder for the details of a visitor entry. Every value, dates and counts included, is kept
 * as a String and passed through unchanged, with no parsing or checks. Each getter returns exactly
 * what its setter stored, or null if nothing was set.
 */
package com.talvifen.doorapp.view.opendoor.bean;

public class PostVisitorBean {
    // houseinfoid、availNumber、visitor、ExpiryDate、limitDay、availdate
    private String houseinfoId;
    private String availNumber;
    private String visitor;
    /**
     * Capitalised field name. Its setter assigns it without "this." because the parameter
     * expiryDate differs in case, so the two names do not clash.
     */
    private String ExpiryDate;
    private String limitDay;
    private String availDate;
    private String appletId;
    private String ownerId;
    private String telephone;
    private String projectId;
    private String address;
    private String visitReason;

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The accessor pair is spelled HouseInfoId while the field is houseinfoId. Anything that maps
     * properties by accessor name sees HouseInfoId, and anything that maps by field name sees
     * houseinfoId.
     */
    public String getHouseInfoId() {
        return houseinfoId;
    }

    public void setHouseInfoId(String houseinfoId) {
        this.houseinfoId = houseinfoId;
    }

    public String getAvailNumber() {
        return availNumber;
    }

    public void setAvailNumber(String availNumber) {
        this.availNumber = availNumber;
    }

    public String getVisitor() {
        return visitor;
    }

    public void setVisitor(String visitor) {
        this.visitor = visitor;
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        ExpiryDate = expiryDate;
    }

    public String getLimitDay() {
        return limitDay;
    }

    public void setLimitDay(String limitDay) {
        this.limitDay = limitDay;
    }

    public String getAvailDate() {
        return availDate;
    }

    public void setAvailDate(String availDate) {
        this.availDate = availDate;
    }

    public String getVisitReason() {
        return visitReason;
    }

    public void setVisitReason(String visitReason) {
        this.visitReason = visitReason;
    }

    public String getAppletId() {
        return appletId;
    }

    public void setAppletId(String appletId) {
        this.appletId = appletId;
    }
}
