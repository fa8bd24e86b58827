/*
 * Stand-in for the SwiftPass pay SDK's com.switfpass.pay.bean.RequestMsg (the SDK is served by no
 * registry): the order token, trade type and WeChat app id of one payment.
 */
package com.switfpass.pay.bean;

public class RequestMsg {

    private String tokenId;

    private String tradeType;

    private String appId;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
