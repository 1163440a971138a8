// Stand-in for the Alipay SDK's H5PayResultModel: the outcome of a web-page payment taken over by
// the SDK; the return URL is the page to go on to after a completed payment, "" otherwise.
package com.alipay.sdk.util;

public class H5PayResultModel {

    private final String returnUrl;

    public H5PayResultModel(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
