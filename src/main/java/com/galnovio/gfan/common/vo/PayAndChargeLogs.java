/*
 * Holds one page of account log records plus its two counts, as a Serializable value object with a
 * toString for logging.
 */
package com.galnovio.gfan.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 消费/充值记录列表 with its paging counts. payAndChargeLogList starts empty, never null.
 */
public class PayAndChargeLogs implements Serializable {

    private static final long serialVersionUID = -1843269754318800923L;

    public int endPosition;
    public int totalSize;
    public List<PayAndChargeLog> payAndChargeLogList = new ArrayList<PayAndChargeLog>();

    @Override
    public String toString() {
        // The list prints through ArrayList's toString, so each record shows as its own
        // PayAndChargeLog{...} text.
        return "PayAndChargeLogs{" +
                "endPosition=" + endPosition +
                ", totalSize=" + totalSize +
                ", payAndChargeLogList=" + payAndChargeLogList +
                '}';
    }
}
