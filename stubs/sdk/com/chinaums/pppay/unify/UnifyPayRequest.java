/*
 * Stand-in for the chinaums (UnionPay merchant services) pay SDK's
 * com.chinaums.pppay.unify.UnifyPayRequest (the SDK is served by no registry): the two fields
 * the plugin fills, the pay channel ("01" WeChat) and the order data from the backend.
 */
package com.chinaums.pppay.unify;

public class UnifyPayRequest {

    public String payChannel;

    public String payData;
}
