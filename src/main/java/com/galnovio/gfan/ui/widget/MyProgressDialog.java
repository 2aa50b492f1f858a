package com.galnovio.gfan.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 下载进度对话框。进度以字节计，所以只显示百分比，不显示"已下载/总数"的字节数。
 * setMax and setProgress may be called from a worker thread; ProgressDialog posts the text update
 * to the thread that created it.
 */
public class MyProgressDialog extends ProgressDialog {

    public MyProgressDialog(Context context) {
        super(context);
        setProgressNumberFormat(null);
    }
}
