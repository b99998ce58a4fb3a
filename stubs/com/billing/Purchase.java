// Stand-in for Myket's purchase record (see IabHelper, which never makes one: nothing is paid).
package com.billing;

/**
 * Getters always give null here, unlike real purchases.
 */
public class Purchase {
    private String orderId;
    private String sku;
    private String developerPayload;
    private String token;

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
