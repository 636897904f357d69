package com.sellenor.afriquelive.net;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A request body that streams a file and tells its listener how much of it has been sent, as a
 * percentage (0..100), each time a chunk is written. A null listener is allowed.
 */
public class CountingFileRequestBody extends RequestBody {

    /**
     * Bytes read per step, so the listener hears about every 2 KB sent.
     */
    private static final int SEGMENT_SIZE = 2048;

    private final File file;
    private final String contentType;
    private final ProgressListener listener;

    public CountingFileRequestBody(File file, String contentType, ProgressListener listener) {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long length = contentLength();
        Source source = null;
        try {
            source = Okio.source(file);
            long total = 0;
            long read;
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                total += read;
                // Flushing each chunk before reporting makes the percentage follow bytes written
                // out rather than bytes still buffered.
                sink.flush();
                if (listener != null) {
                    // Multiplying before dividing keeps small steps from rounding to 0; for
                    // example, 1024 of 4096 bytes gives 25. A length of 0 reports 100 instead of
                    // dividing by zero.
                    listener.transferred(length > 0 ? (int) (total * 100 / length) : 100);
                }
            }
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }

    public interface ProgressListener {
        void transferred(int progress);
    }
}
