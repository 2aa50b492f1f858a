package com.galnovio.gfan.common.vo;

import java.io.Serializable;

/**
 * 充值卡校验规则: one kind of charge card with the lengths its number and password must have.
 */
public class CardsVerification implements Serializable {

    private static final long serialVersionUID = -2360711587251398734L;

    // 卡名称
    public String name;
    // 支付类型
    public String pay_type;
    // 卡号长度
    public int accountNum;
    // 密码长度
    public int passwordNum;
    // 面额
    public String credit;

    @Override
    public String toString() {
        return "CardsVerification{" +
                "name='" + name + '\'' +
                ", pay_type='" + pay_type + '\'' +
                ", accountNum=" + accountNum +
                ", passwordNum=" + passwordNum +
                ", credit='" + credit + '\'' +
                '}';
    }
}
