/*
 * Wraps an InputStreamReader so each bulk read reports a percentage from 0 to 100 to an optional
 * listener. The percentage is the running count of characters read divided by a length given up
 * front.
 */
package com.melvovio.skypriority.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProgressReader extends InputStreamReader {

    private int contentLength;
    private int downloaded;

    private ProgressListener listener;

    public static interface ProgressListener {
        public void onProgress(int progress);
    }

    public ProgressReader(InputStream in, int contentlength, ProgressListener listener) {
        super(in);
        this.contentLength = contentlength;
        this.listener = listener;
    }

    @Override
        public int read(char[] buf, int start, int length) throws IOException {
            int read = super.read(buf, start, length);
            if(read > 0)
                downloaded += read;

            if(listener != null) {
                // For example, 512 of 2048 gives 25. A length of 0 makes the quotient infinite or
                // NaN, which the cast and the clamps below turn into 100 or 0.
                int progress = (int) ((double)downloaded/(double)contentLength*100d);
                if(progress < 0)
                    progress = 0;

                if(progress > 100)
                    progress = 100;

                listener.onProgress(progress);
            }

            return read;
        }

}
