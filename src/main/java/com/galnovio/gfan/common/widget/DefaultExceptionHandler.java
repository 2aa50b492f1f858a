/*
 * Records each uncaught exception's stack trace as a crash log entry through DBUtils and then
 * passes the exception to the handler it wraps, so the usual crash handling still runs after
 * logging.
 */
package com.galnovio.gfan.common.widget;

import android.content.Context;

import com.galnovio.gfan.common.util.DBUtils;
import com.galnovio.gfan.common.util.Pair;
import com.galnovio.gfan.common.vo.LogEntity;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	private Context context;

	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler handler, Context c) {
		defaultExceptionHandler = handler;
		context = c;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		LogEntity mLog = new LogEntity(context, "crash_mobile",
				5);
		mLog.addLogContent(new Pair<String, String>("exception", sw.toString()));
		DBUtils.insertLog(context, mLog);
		defaultExceptionHandler.uncaughtException(t, e);
	}
}
