/*
 * Downloads one HTTP or HTTPS URL into a file and resumes from the offset kept in a
 * DownloadResumeState sidecar. start reports INF_STARTING and then calls download, which first
 * probes the URL to follow redirects and learn the length, then requests the remaining bytes from
 * the final URL. A network exception makes download call itself with one retry fewer, and
 * interruption ends the work with ERR_INTERUPT.
 */
package com.yixia.weibo.sdk.download;

import com.yixia.weibo.sdk.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HTTPDownloader extends VideoDownloader {

    /**
     * Loaded from <filePath>.obj in the constructor; holds the offset and the validator headers
     * saved by an earlier run.
     */
    private DownloadResumeState resumeState;

    private OnInfoListener infoListener;

    private OnErrorListener errorListener;

    private String filePath;

    private String url;

    protected static HTTPDownloader newInstance(String url, String filePath, OnInfoListener infoListener, OnErrorListener errorListener) {
        return new HTTPDownloader(url, filePath, infoListener, errorListener);
    }

    private HTTPDownloader(String url, String filePath, OnInfoListener infoListener, OnErrorListener errorListener) {
        this.url = url;
        this.filePath = filePath;
        this.infoListener = infoListener;
        this.errorListener = errorListener;
        this.resumeState = DownloadResumeState.load(filePath);
    }

    @Override
    public void start() {
        notifyInfo(INF_STARTING, 0);
        // 8192 is the retry budget, not a buffer size; each network failure lowers it by one until
        // ERR_TIME_OUT. start blocks the calling thread until the download ends.
        download(resumeState.getOffset(), 8192);
    }

    /**
     * Makes a plain request with redirects followed and returns the final URL and the
     * Content-Length, which is -1 when that header is absent; the connection is dropped in
     * finally.
     */
    private static ProbeResult probe(String url) throws IOException {
        URL location = new URL(url);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) location.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            conn.getInputStream();
            return new ProbeResult(conn.getURL(), conn.getContentLength());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private void download(long offset, int retries) {
        if (retries <= 0) {
            notifyError(ERR_TIME_OUT);
            return;
        }

        ProbeResult pr;
        try {
            pr = probe(url);
        } catch (Exception e) {
            if (Thread.currentThread().isInterrupted())
                notifyError(ERR_INTERUPT);
            else
                notifyError(ERR_IO_EXCEP);
            return;
        }
        // got location
        URLConnection conn = null;
        BufferedInputStream in = null;
        RandomAccessFile raf = null;
        try {
            // A known length already reached by the saved offset counts as complete without a
            // request: offset 5000 with length 5000 ends here, while length -1 always goes on.
            if (pr.length > 0 && offset >= pr.length) {
                notifyInfo(INF_COMPLETE, 0);
                return;
            }

            conn = pr.url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            if (offset > 0) {
                // The validator comes from the previous response's headers, with ETag preferred
                // over Last-Modified.
                String value = resumeState.getValidator();
                if (value != null)
                    conn.setRequestProperty("If-Range", value);
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }

            in = new BufferedInputStream(conn.getInputStream());
            // a server that ignores the range, or whose file changed (If-Range), sends the whole file
            if (offset > 0 && ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                offset = 0;

            // a ranged reply holds only the rest of the file, from offset on
            long fileSize = conn.getContentLength() > 0 ? offset + conn.getContentLength() : -1;
            String lastModified = conn.getHeaderField("Last-Modified");
            String eTag = conn.getHeaderField("ETag");
            // Stores this response's headers (either may be null) and writes them to the sidecar
            // at once, ready for the next resume.
            resumeState.setValidators(lastModified, eTag);

            // Opened in rw mode without truncation, so a fresh start at offset 0 writes over any
            // old content from byte 0.
            raf = new RandomAccessFile(filePath, "rw");
            if (offset > 0)
                raf.seek(offset);

            int read = 0, interval = 0, count = 0;
            byte[] buffer = new byte[8192];

            long l = System.currentTimeMillis();
            // The interrupt flag is checked before each read, so an interrupt stops the loop
            // between reads.
            while (!Thread.currentThread().isInterrupted() && (read = in.read(buffer)) != -1) {
                offset += read;
                // The offset is serialized to the sidecar on every read.
                resumeState.setOffset(offset);
                count += read;
                // report speed and progress every few reads
                if (interval++ > 10) {
                    // Reports fire on the 12th read and then on every 12th read. Speed is the
                    // average in bytes per second since the loop began: 98304 bytes in 500 ms
                    // gives 196608. Progress is a percentage of the whole file: offset 50000 of
                    // 200000 gives 25.
                    long t = System.currentTimeMillis() - l;
                    if (t > 0)
                        notifyInfo(INF_DOWNLOAD, ((int) (count * 1000.0 / t)));
                    if (fileSize > 0)
                        notifyInfo(INF_PROGRESS, (int) ((offset * 100) / fileSize));
                    interval = 0;
                }

                raf.write(buffer, 0, read);
            }
            if (Thread.currentThread().isInterrupted())
                notifyError(ERR_INTERUPT);
            else
                notifyInfo(INF_COMPLETE, 0);
        } catch (Exception e) {
            if (Thread.currentThread().isInterrupted())
                notifyError(ERR_INTERUPT);
            else if (NetworkException.isNetworkException(e)) {
                // Resumes from the offset reached so far with one retry fewer; the nested call
                // runs before this call's finally closes the file and the stream.
                download(offset, retries - 1);
            } else
                notifyError(ERR_IO_EXCEP);
            e.printStackTrace();
        } finally {
            IOUtils.closeSilently(raf);
            IOUtils.closeSilently(in);
        }
    }

    /**
     * Final URL after redirects, and the probed Content-Length, which is -1 when unknown.
     */
    static final class ProbeResult {
        final URL url;
        final long length;

        ProbeResult(URL url, long length) {
            this.url = url;
            this.length = length;
        }
    }

    /**
     * Both listeners are optional; a null listener drops the event, and the listener's boolean
     * result is ignored.
     */
    private void notifyInfo(int type, int arg) {
        if (infoListener != null)
            infoListener.onInfo(type, arg);
    }

    private void notifyError(int what) {
        if (errorListener != null)
            errorListener.onError(what, 0);
    }

}
