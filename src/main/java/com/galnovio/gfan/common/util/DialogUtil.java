package com.galnovio.gfan.common.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.dialog.AlertDialogS;

/**
 * Builds the app's confirmation dialogs; each is returned unshown.
 */
public class DialogUtil {

    public interface WarningDialogListener {
        void onWarningDialogOK(int which);

        void onWarningDialogCancel(int which);
    }

    public interface YesNoDialogListener {
        void onYesDialog(int dialogCode);

        void onNoDialog(int dialogCode);
    }

    /**
     * Warns that the package's signature differs from the installed app's. With beforeDownload
     * the confirmation downloads anyway, otherwise it lets the caller uninstall the installed app
     * so the downloaded one can be installed.
     */
    public static Dialog createComfirmDownloadDialog(Context context, boolean beforeDownload,
            final WarningDialogListener listener) {
        String message = beforeDownload
                ? "该版本与手机上已安装版本的签名不一致，下载后需先卸载已安装版本才能安装，是否继续下载？"
                : "安装包与手机上已安装版本的签名不一致，需先卸载已安装版本才能安装，是否现在卸载？";
        return new AlertDialogS.Builder(context)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onWarningDialogOK(which);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onWarningDialogCancel(which);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onWarningDialogCancel(DialogInterface.BUTTON_NEGATIVE);
                    }
                })
                .create();
    }

    public static Dialog createYesNoDialog(Context context, final int dialogCode, String message,
            final YesNoDialogListener listener) {
        return new AlertDialogS.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onYesDialog(dialogCode);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNoDialog(dialogCode);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onNoDialog(dialogCode);
                    }
                })
                .create();
    }
}
