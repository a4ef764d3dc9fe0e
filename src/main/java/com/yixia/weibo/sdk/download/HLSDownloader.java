/*
 * Mirrors an HLS stream into outputDir as a local playlist, index.m3u8, plus numbered .ts files.
 * start first calls downloadPlaylist, which fetches the playlist, follows a master playlist to its
 * chosen variant, makes segment URLs absolute and saves the text as origin.bak. start then reads
 * origin.bak line by line: it copies tags, sums EXTINF durations and appends each segment URL's
 * bytes to the current cnt.ts file, and a DISCONTINUITY or ENDLIST tag closes that file. After
 * each line, the position is saved in playlistState, which prepareOutput uses to skip lines
 * already handled on a later run. Events reach the optional listeners as INF_ and ERR_ codes, and
 * negative return values are error codes.
 */
package com.yixia.weibo.sdk.download;

import com.yixia.weibo.sdk.util.Crypto;
import com.yixia.weibo.sdk.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

public class HLSDownloader extends VideoDownloader {

    private String playlistUrl;
    private String outputDir;

    /**
     * Loaded from outputDir in the constructor, so saved progress belongs to that directory; start
     * and the download methods read and update it.
     */
    private DownloadStatus playlistState;

    private OnInfoListener infoListener;

    private OnErrorListener errorListener;

    /**
     * The constructor is private, so instances come only from this factory.
     */
    protected static HLSDownloader newInstance(String playlistUrl, String outputDir,
            OnInfoListener infoListener, OnErrorListener errorListener) {
        return new HLSDownloader(playlistUrl, outputDir, infoListener, errorListener);
    }

    private HLSDownloader(String playlistUrl, String outputDir, OnInfoListener infoListener,
            OnErrorListener errorListener) {
        super();
        this.playlistUrl = playlistUrl;
        this.outputDir = outputDir;
        this.infoListener = infoListener;
        this.errorListener = errorListener;
        File file = new File(this.outputDir);
        if (!file.exists())
            file.mkdirs();
        playlistState = DownloadStatus.load(outputDir);
    }

	/* (non-Javadoc)
     * @see com.yixia.weibo.sdk.download.VideoDownloader#start()
	 */
	@Override
	public void start() {
        BufferedReader r = null;
        BufferedWriter w = null;
        notifyInfo(INF_STARTING, 0);
        // total playlist duration, or a negative error code
        long ret = downloadPlaylist(playlistUrl, 3);
        if (ret < 0) {
            notifyError((int) ret, 0);
            return;
        }
        int duration;
        try {
            // Written by downloadPlaylist just above, with absolute segment URLs.
            File local = new File(outputDir, "origin.bak");
            r = new BufferedReader(new FileReader(local));
            // Must run before the FileWriter below. On a fresh start it deletes the old
            // index.m3u8, and on a resume it skips the lines already handled.
            prepareOutput(r);
            // Opened in append mode so that a resumed run continues the index written before.
            w = new BufferedWriter(new FileWriter(new File(outputDir, "index.m3u8"), true));
            String line;
            boolean done = false;
            // Counters restored from the saved state: the current file number, its summed duration
            // and its byte length. The byte length is the write offset for the next segment.
            int cnt = playlistState.getWriterCurSegNum();
            int curLen = playlistState.getWriterCurSegDur();
            long total = playlistState.getWriterCurSegLen();
            while (!Thread.currentThread().isInterrupted() && (line = r.readLine()) != null) {
                if (line.startsWith("#EXT-X-DISCONTINUITY") || line.startsWith("#EXT-X-ENDLIST")) {
                    // All segments since the last break share one cnt.ts file, so they get a
                    // single EXTINF with their summed whole seconds. A group with no duration
                    // writes only the tag.
                    if (curLen > 0) {
                        w.write("#EXTINF:" + curLen + ",");
                        w.write("\n");
                        w.write(cnt + ".ts");
                        w.write("\n");
                    }
                    w.write(line);
                    w.write("\n");
                    cnt++;
                    curLen = 0;
                    total = 0;
                    playlistState.saveProgress(line, cnt, 0, 0);
                } else if (line.startsWith("#EXTINF:")) {
                    // A line such as #EXTINF:9.97,title is split down to 9.97, which is truncated
                    // to 9 seconds.
                    duration = (int) Float.parseFloat(line.split(":")[1].split(",")[0]);
                    playlistState.advance(ret, duration);
                    curLen += duration;
                    playlistState.saveProgress(line, cnt, curLen, total);
                } else if (line.startsWith("#EXT-X-TARGETDURATION")) {
                    // The target duration written here is ret, the sum of all EXTINF durations
                    // computed by downloadPlaylist.
                    w.write("#EXT-X-TARGETDURATION:" + ret);
                    w.write("\n");
                    playlistState.saveProgress(line, cnt, curLen, total);
                } else if (line.startsWith("#")) {
                    w.write(line);
                    w.write("\n");
                    playlistState.saveProgress(line, cnt, curLen, total);
                } else {
                    // total is both the offset to write at and, on return, the file's new length.
                    // Consecutive segment URLs are therefore appended one after another into the
                    // same file.
                    total = downloadSegment(line, outputDir + "/" + cnt + ".ts", total,
                            3);
                    // A result of zero or less, meaning a negative error code or an empty file,
                    // stops the loop and is passed on as the error; done keeps INF_COMPLETE from
                    // being sent.
                    if (total <= 0) {
                        notifyError((int) total, 0);
                        done = true;
                        break;
                    }
                    playlistState.saveProgress(line, cnt, curLen, total);
                }
                w.flush();
            }
            // The loop also ends on interruption, which is reported instead of completion.
            if (Thread.currentThread().isInterrupted()) {
                notifyError(ERR_INTERUPT, 0);
                return;
            }
            if (!done) {
                notifyInfo(INF_COMPLETE, 0);
            }
        } catch (IOException e) {
            notifyError(ERR_IO_EXCEP, 0);
            e.printStackTrace();
        } finally {
            IOUtils.closeSilently(w);
            IOUtils.closeSilently(r);
        }
	}

    private long downloadPlaylist(String url, int maxRetries) {
        // Each network failure retries with one fewer attempt left; when none remain, the result
        // is ERR_TIME_OUT.
        if (maxRetries <= 0)
            return ERR_TIME_OUT;
        InputStream is = null;
        BufferedReader r = null;
        BufferedWriter w = null;
        try {
            URL link = new URL(url);
            URLConnection con = link.openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(5000);
            is = con.getInputStream();
            String line;
            r = new BufferedReader(new InputStreamReader(is));
            w = new BufferedWriter(new FileWriter(new File(outputDir, "origin.bak")));
            long total = 0;
            StringBuilder sb = new StringBuilder();
            while (!Thread.currentThread().isInterrupted() && (line = r.readLine()) != null) {
                if (!line.startsWith("#")) {
                    // Segment and variant URIs are made absolute here, so origin.bak and the
                    // variant lookup hold full URLs.
                    line = resolveUrl(url, line);
                }
                sb.append(line);
                sb.append("\n");
                // Whole seconds are summed: #EXTINF:9.9, and #EXTINF:10.0, give 9 + 10 = 19.
                if (line.startsWith("#EXTINF:"))
                    total += (int) Float.parseFloat(line.split(":")[1].split(",")[0]);
            }
            if (Thread.currentThread().isInterrupted())
                return ERR_INTERUPT;
            // master playlist: follow the variant with the highest bandwidth
            if (sb.indexOf("#EXT-X-STREAM-INF:") >= 0) {
                String[] playlist = sb.toString().split("\n");
                String subPl = null;
                int bandwidth = 0;
                for (int i = 0; i < playlist.length; i++) {
                    String s = playlist[i];
                    // A tag on the last line has no URI after it, so it is skipped. When a variant
                    // is chosen, ++i also steps over its URI line.
                    if (s.startsWith("#EXT-X-STREAM-INF:") && i < playlist.length - 1) {
                        // A tag without BANDWIDTH= makes index 1 go out of range, and the
                        // exception lands in the catch below.
                        String s2 = s.split("BANDWIDTH=")[1];
                        int temp = 0;
                        for (char c : s2.toCharArray()) {
                            if (!Character.isDigit(c))
                                break;
                            temp = 10 * temp + c;
                        }
                        if (temp > bandwidth) {
                            bandwidth = temp;
                            subPl = playlist[++i];
                        }
                    }
                }
                if (subPl != null) {
                    // The variant is fetched with the same retry budget, and its result, a media
                    // playlist total or an error, is returned.
                    return downloadPlaylist(resolveUrl(url, subPl), maxRetries);
                } else {
                    return ERR_IO_EXCEP;
                }
            }
            w.write(sb.toString());
            w.flush();
			// Only a media playlist reaches this point, so origin.bak and the stored md5 describe
			// the playlist whose segments start reads.
			playlistState.updateM3u8Md5(Crypto.md5(sb.toString()));
            return total;
        } catch (Exception e) {
            e.printStackTrace();
            if (Thread.currentThread().isInterrupted())
                return ERR_INTERUPT;
            if (NetworkException.isNetworkException(e)) {
                return downloadPlaylist(url, --maxRetries);
            }
            return ERR_IO_EXCEP;
        } finally {
            IOUtils.closeSilently(w);
            IOUtils.closeSilently(r);
            IOUtils.closeSilently(is);
        }
    }

    private long downloadSegment(String url, String file, long offset, int maxRetries) {
        if (maxRetries <= 0)
            return ERR_TIME_OUT;
        BufferedInputStream bis = null;
        RandomAccessFile raf = null;
        try {
            URL link = new URL(url);
            URLConnection con = link.openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(5000);

            double length = 0;
            try {
                length = con.getContentLength();
            } catch (Exception e) {
                e.printStackTrace();
                length = 0;
            }
            bis = new BufferedInputStream(con.getInputStream());
            raf = new RandomAccessFile(file, "rw");
            // Seeking to offset appends this segment after the bytes already in the file. A retry
            // passes the same offset, so the bytes from a failed attempt are overwritten.
            if (offset > 0)
                raf.seek(offset);
            int total = 0, t = 0, c = 0, cl = 0;
            long ts = 0;
            byte[] data = new byte[8192];
            double r = playlistState.getCurrentRatio();
            long start = System.currentTimeMillis();
            while (!Thread.currentThread().isInterrupted() && (c = bis.read(data)) != -1) {
                total += c;
                cl += c;
                // t runs from 0 to 11, so rate and progress are sent once every 12 reads.
                if (t++ > 10) {
                    t = 0;
                    // cl counts bytes since start, so 98,304 bytes in 500 ms reports 1000 * 98304
                    // / 500 = 196,608.
                    long e;
                    // download rate in bytes per second
                    if ((e = System.currentTimeMillis() - start) > 0)
                        notifyInfo(INF_DOWNLOAD, (int) (1000L * cl / e));
                    // the segment's share times the fraction of it received
                    double received = length > 0 ? total / length : 1;
                    // With an unknown length, the segment counts as fully received. With a current
                    // ratio of 0.1, an accumulated ratio of 0.4 and half the bytes in, this sends
                    // (0.1 * 0.5 + 0.4) * 100 = 45.
                    notifyInfo(INF_PROGRESS, (int) ((r * received + playlistState.getAccumulatedRatio()) * 100));
                }
                raf.write(data, 0, c);
            }
            // The file's full length, not the bytes of this segment alone, becomes start's next
            // offset.
            ts = raf.length();
			if(Thread.currentThread().isInterrupted())
				return ERR_INTERUPT;
            return ts;
        } catch (Exception e) {
            e.printStackTrace();
            if (Thread.currentThread().isInterrupted())
                return ERR_INTERUPT;
            if (NetworkException.isNetworkException(e)) {
                return downloadSegment(url, file, offset, --maxRetries);
            }
            return ERR_IO_EXCEP;
        } finally {
            IOUtils.closeSilently(raf);
            IOUtils.closeSilently(bis);
        }
    }

    private void prepareOutput(BufferedReader r) throws IOException {
        // With saved progress, the lines of origin.bak already handled are read and discarded.
        // Otherwise, earlier output matched by CacheFileFilter and the old index are removed.
        if (playlistState.getReaderCurLine() != null && playlistState.getReaderCurLineNum() > 0) {
            for (int i = 0; i < playlistState.getReaderCurLineNum(); i++) {
                r.readLine();
            }
        } else {
            File[] files = new File(outputDir).listFiles(new CacheFileFilter(this));
            for (File f : files) {
                f.delete();
            }
            File index = new File(outputDir, "index.m3u8");
            if (index.exists()) {
                index.delete();
            }
        }
    }

    /**
     * Listeners are optional; with a null listener the event is dropped.
     */
    private void notifyError(int what, int extra) {
        if (errorListener != null)
            errorListener.onError(what, extra);
    }

    private void notifyInfo(int what, int extra) {
        if (infoListener != null)
            infoListener.onInfo(what, extra);
    }

    private static String resolveUrl(String base, String url) {
        if (url.startsWith("http://") || url.startsWith("https://"))
            return url;
        if (url.startsWith("/")) {
            // keep scheme and host of the base url
            int i = base.indexOf('/', base.indexOf("://") + 3);
            return (i < 0 ? base : base.substring(0, i)) + url;
        } else {
            int i = base.lastIndexOf('/');
            return base.substring(0, i + 1) + url;
        }
    }
}
