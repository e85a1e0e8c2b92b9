package com.melvovio.skypriority.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Installed by ExceptionHandler.register: writes each uncaught exception's stack trace into a new
 * <timestamp>.stacktrace file in ExceptionHandler.FILES_PATH, then hands the exception on to the
 * handler that was installed before.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Context context;
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	public DefaultExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultExceptionHandler) {
		this.context = context;
		this.defaultExceptionHandler = defaultExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			String path = ExceptionHandler.FILES_PATH != null ? ExceptionHandler.FILES_PATH : context.getFilesDir().getAbsolutePath();
			File dir = new File(path);
			dir.mkdirs();

			// A second crash in the same millisecond gets the next free name.
			long timestamp = System.currentTimeMillis();
			File file = new File(dir, timestamp + ".stacktrace");
			while (!file.createNewFile())
				file = new File(dir, (++timestamp) + ".stacktrace");

			StringWriter trace = new StringWriter();
			PrintWriter printWriter = new PrintWriter(trace);
			ex.printStackTrace(printWriter);
			printWriter.flush();

			Writer writer = new FileWriter(file);
			try {
				writer.write(trace.toString());
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (defaultExceptionHandler != null)
			defaultExceptionHandler.uncaughtException(thread, ex);
	}
}
