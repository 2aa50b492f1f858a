package com.galnovio.gfan.common.util;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.download.DownloadManager;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.vo.DownloadItem;
import com.galnovio.gfan.common.vo.ProductDetail;

import java.util.ArrayList;

/**
 * Bound through a Messenger. It downloads a list of product IDs one at a time: product detail,
 * then, if not paid, the download URL, then enqueue. Clients get START_DOWNLOAD, ERROR_PAID or
 * ERROR_CONNECTION_FAIL with the product ID under "result".
 */
public class BatchDownloadService extends Service implements
		ApiAsyncTask.ApiRequestListener {

    private static final String PRODUCT_ID_LIST = "list";

    private static final String RESULT = "result";

    private static final int REGISTER_CLIENT = 0;

    private static final int START_BATCH_DOWNLOAD = 1;

    private static final int START_SINGLE_DOWNLOAD = 2;

    /**
     * Shares value 2 with START_SINGLE_DOWNLOAD, but one is only received and the other only sent
     * to clients.
     */
    private static final int BIND_SUCCESS = 2;

    private static final int ERROR_PAID = 8;

    private static final int ERROR_CONNECTION_FAIL = 16;

    private static final int START_DOWNLOAD = 4;

    final Messenger mMessenger = new Messenger(new IncomingHandler());

    // 客户端绑定向这个Service的Messenger列表
    private ArrayList<Messenger> mClientMessengers;

    private Session mSession;

    private ProductDetail mProduct;

    private String mCurrentTask;

    private boolean mIsLoading;

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The client must set replyTo. mSession is first set here, so a client must
                // register before any download reaches startDownload.
                case REGISTER_CLIENT:
                    if (mClientMessengers == null) {
                        mClientMessengers = new ArrayList<Messenger>();
                    }
                    Messenger messenger = msg.replyTo;
                    mClientMessengers.add(messenger);
                    mSession = Session.get(getApplicationContext());
                    Message sMsg = Message.obtain();
                    sMsg.what = BIND_SUCCESS;
                    try {
                        messenger.send(sMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case START_BATCH_DOWNLOAD:
                    Bundle bundle = (Bundle) msg.obj;
                    // msg.obj must be a Bundle holding a string list under "list".
                    handleBatchRequest(bundle.getStringArrayList(PRODUCT_ID_LIST));
                    break;
                case START_SINGLE_DOWNLOAD:
                    // Reads mCurrentTask when handled, which is the ID the worker thread set just
                    // before posting.
                    MarketAPI.getProductDetailWithId(getApplicationContext(),
                            BatchDownloadService.this, -1, mCurrentTask, "0");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * 开始批量请求下载任务
     * 
     * @param productIds
     */
    private void handleBatchRequest(final ArrayList<String> productIds) {
        if (productIds == null || productIds.size() <= 0)
            return;
        new Thread() {
            public void run() {
                setPriority(MAX_PRIORITY);
                // Cleared first so a flag left from an earlier batch does not block this one.
                mIsLoading = false;
                for (String productId : productIds) {
                    // Polls every second until the previous product's callbacks clear mIsLoading.
                    // Each request chain must end in one of those clears, or this loop waits
                    // forever.
                    while (mIsLoading) {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    mCurrentTask = productId;
                    try {
                        // Posted to the handler so the API request starts from the service's
                        // handler thread, not this worker.
                        mMessenger.send(Message.obtain(null, START_SINGLE_DOWNLOAD));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    synchronized (BatchDownloadService.this) {
                        mIsLoading = true;
                    }
                }
            };
        }.start();
    }

    private void sendMessageToClients(Message msg) {
        if (mClientMessengers != null && mClientMessengers.size() > 0) {
            for (Messenger m : mClientMessengers) {
                try {
                    m.send(msg);
                } catch (RemoteException e) {
                    Utils.D("Send remote message error", e);
                }
            }
        }
    }

    /**
     * 请求下载该产品
     * 
     * @param item
     */
    private void startDownload(DownloadItem item) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.url));
        request.setPackageName(item.packageName);
        request.setTitle(mProduct.getName());
        request.setIconUrl(mProduct.getIconUrl());
        request.setMD5(item.fileMD5);
        request.setSourceType(DownloadManager.Impl.SOURCE_MARKET);
        mSession.getDownloadManager().enqueue(getApplicationContext(), request,
                null);
        // 向客户端发送下载开始消息
        Message message = Message.obtain();
        message.what = START_DOWNLOAD;
        Bundle data = new Bundle();
        data.putString(RESULT, mCurrentTask);
        message.obj = data;
        sendMessageToClients(message);
    }

    @Override
    public boolean getCache() {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mClientMessengers = new ArrayList<Messenger>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, sendMessageToClients does nothing.
        mClientMessengers = null;
    }

    @Override
    public void onError(int action, int errorCode, Object carry) {
        Message msg = Message.obtain();
        msg.what = ERROR_CONNECTION_FAIL;
        Bundle data = new Bundle();
        data.putString(RESULT, mCurrentTask);
        msg.obj = data;
        sendMessageToClients(msg);
        synchronized (this) {
            mIsLoading = false;
        }
    }

    @Override
    public void onSuccess(int action, Object result) {
        // Action 11 is the product detail response; action 12 is the download item from
        // getDownloadUrl.
        if (action == 11) {
            mProduct = (ProductDetail) result;
            // 判断是否为付费应用，如果是则直接返回
            if (2 == mProduct.getPayCategory()) {
                Message msg = Message.obtain();
                msg.what = ERROR_PAID;
                Bundle data = new Bundle();
                data.putString(RESULT, mCurrentTask);
                msg.obj = data;
                sendMessageToClients(msg);
                synchronized (this) {
                    mIsLoading = false;
                }
            } else {
                MarketAPI.getDownloadUrl(null, getApplicationContext(), this,
                        mProduct.getPid(), "0");
            }
        } else if (action == 12) {
            startDownload((DownloadItem) result);
            synchronized (this) {
                mIsLoading = false;
            }
        }
    }
}
