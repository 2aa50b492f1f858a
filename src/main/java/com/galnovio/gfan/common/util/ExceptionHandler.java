package com.galnovio.gfan.common.util;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "SinaExceptionHandler";
	private Context mContext;
	private File mParent;

	public ExceptionHandler(Context context){
		this.mContext = context;
		mParent = mContext.getExternalFilesDir( CRASH_DIR );
		if (mParent != null) {
			if ( !mParent.exists() ) {
				mParent.mkdirs();
			}
		}else{
			mParent = new File(mContext.getFilesDir(), CRASH_DIR);
			mParent.mkdirs();
		}
	}

	public abstract void handleException(Thread t, Throwable e);

	@Override
	public void uncaughtException(final Thread t,final Throwable e) {

		new Thread(){
			@Override
			public void run() {
				Looper.prepare();
				sendCrashReport(t, e);
				Looper.loop();
			}
		}.start();
		SystemClock.sleep(APP_EXCEPTION_PRE_MILLIS);
		handleException(t, e);
	}

	private void sendCrashReport(Thread t, Throwable e) {
		if (mParent == null) {
			e.printStackTrace();
			return;
		}

		File crashFile = new File(mParent,
				"crash-app-"
						+ new SimpleDateFormat(CRASH_FILE_NAME_DATE_FORMAT)
								.format(new Date()) + FILE_NAME_EXTENSION_LOG);
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String content = "cv=" + 10000 + " \n" + sw.toString();

		FileOutputStream w = null;
		try {
			w = new FileOutputStream(crashFile);
			w.write(content.getBytes());
		} catch (IOException e1) {
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (IOException e2) {
                    e2.printStackTrace();
				}
			}
		}
	}

	private static final String CRASH_DIR = "crash";

	public static String FILE_NAME_EXTENSION_LOG = ".log";

	private static final String LASR_CRASH_FILE = "LAST_CRASH";
	public static final String CRASH_FILE_NAME_DATE_FORMAT = "yyyyMMdd-HHmmss-SSS";
	public static final long APP_EXCEPTION_PRE_MILLIS = 3500;
}
