/*
 * Records the app's files directory, reports whether any ".stacktrace" files are already there,
 * and installs a DefaultExceptionHandler as the process-wide default uncaught-exception handler,
 * wrapping whichever handler was set before. register must run before searchForStackTraces,
 * because the search builds its path from FILES_PATH.
 */
package com.melvovio.skypriority.utils;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

public class ExceptionHandler {
    public static String FILES_PATH;

    private static String[] stackTraceFileList = null;

    /**
     * Returns true when at least one stack-trace file was found. The handler swap runs afterwards
     * on a separate thread, so it may not be in place yet when this returns.
     */
    public static boolean register(final Context context) {
        FILES_PATH = context.getFilesDir().getAbsolutePath();
        boolean stackTracesFound = searchForStackTraces().length > 0;

        new Thread() {
            @Override
            public void run() {
                Thread.UncaughtExceptionHandler currentHandler = Thread
                        .getDefaultUncaughtExceptionHandler();
                // Installing is skipped when the default is already one, so repeated register
                // calls do not nest handlers.
                if (currentHandler instanceof DefaultExceptionHandler) {
                    return;
                }

                Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(context,
                        currentHandler));
            }
        }.start();

        return stackTracesFound;
    }

    private static String[] searchForStackTraces() {
        // The listing is cached for the life of the process, so files written after the first call
        // are not seen.
        if(stackTraceFileList != null)
            return stackTraceFileList;

        File dir = new File(FILES_PATH + "/");
        dir.mkdir();

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".stacktrace");
            }
        };

        stackTraceFileList = dir.list(filter);
        return stackTraceFileList;
    }
}
