package com.galnovio.gfan.common.vo;

import java.io.Serializable;

/**
 * 已购买应用记录 (one product of the purchase sync), stored by DBUtils.insertBuyLog.
 */
public class BuyLog implements Serializable {

    private static final long serialVersionUID = -6403577316180236471L;

    // 产品id
    public String pId;
    // 包名
    public String packageName;

    @Override
    public String toString() {
        return "BuyLog{" +
                "pId='" + pId + '\'' +
                ", packageName='" + packageName + '\'' +
                '}';
    }
}
