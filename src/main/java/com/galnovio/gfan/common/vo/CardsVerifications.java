package com.galnovio.gfan.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 充值卡校验规则列表 with the server's version of the rules. cards starts empty, never null.
 */
public class CardsVerifications implements Serializable {

    private static final long serialVersionUID = 4196652416013412379L;

    // 规则版本
    public int version;
    public List<CardsVerification> cards = new ArrayList<CardsVerification>();

    @Override
    public String toString() {
        return "CardsVerifications{" +
                "version=" + version +
                ", cards=" + cards +
                '}';
    }
}
