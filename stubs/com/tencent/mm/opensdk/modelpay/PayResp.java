// Stand-in for the WeChat open SDK's PayResp: the outcome of a payment, for the prepaid order prepayId.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    public String prepayId;

    public String returnKey;

    public String extData;

    @Override
    public int getType() {
        return PayReq.TYPE;
    }
}
