package com.galnovio.gfan.common.vo;

import java.io.Serializable;

/**
 * 消费/充值记录: one row of the account log. type is 1 for a payment, 2 for a bought app and 3
 * for a charge; iconUrl and sourceType are set for bought apps only.
 */
public class PayAndChargeLog implements Serializable {

    private static final long serialVersionUID = 3387425690177245370L;

    // 名称
    public String name;
    // 订单id, or the product id of a bought app
    public int id;
    // 描述
    public String desc;
    // 时间
    public String time;
    // 金额
    public int payment;
    // 类型
    public int type;
    // 图标
    public String iconUrl;
    // 来源类型
    public int sourceType;

    @Override
    public String toString() {
        return "PayAndChargeLog{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", desc='" + desc + '\'' +
                ", time='" + time + '\'' +
                ", payment=" + payment +
                ", type=" + type +
                ", iconUrl='" + iconUrl + '\'' +
                ", sourceType=" + sourceType +
                '}';
    }
}
