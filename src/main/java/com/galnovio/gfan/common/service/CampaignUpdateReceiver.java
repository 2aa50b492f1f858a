/*
 * Receiver that hands each broadcast, with its context and intent, to the listener passed to its
 * constructor; which broadcasts arrive depends on the IntentFilter used when registering it.
 */
package com.galnovio.gfan.common.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignUpdateReceiver extends BroadcastReceiver {

    private CampaignUpdateReceiverListener mCampaignUpdateReceiverListener;

    public CampaignUpdateReceiver(CampaignUpdateReceiverListener campaignUpdateReceiverListener) {
        this.mCampaignUpdateReceiverListener = campaignUpdateReceiverListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mCampaignUpdateReceiverListener.Update(context, intent);
    }

    public interface CampaignUpdateReceiverListener {
        public void Update(Context context, Intent intent);
    }

}
