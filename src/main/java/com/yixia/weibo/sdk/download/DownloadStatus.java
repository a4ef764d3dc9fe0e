/*
 * Keeps the resumable progress of a playlist download in a status.obj file inside the destination
 * folder: the last line read and a count of lines, the segment being written, and byte counters
 * for progress ratios. load deserializes that file or starts fresh, and updateM3u8Md5 zeroes all
 * progress when the playlist checksum changes. saveProgress records one step and rewrites the
 * file, while advance moves the byte counters forward in memory only.
 */
package com.yixia.weibo.sdk.download;

import com.yixia.weibo.sdk.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class DownloadStatus implements Serializable {

    private String            statusFile;

    /**
     * Checksum of the playlist last seen; a different value discards all saved progress.
     */
    private String            m3u8Md5;

    private String            readerCurLine;
    private int               readerCurLineNum;

    private int               writerCurSegNum;
    private long              writerCurSegLen;
    private int               writerCurSegDur;

    private long              totalLength;
    private long              currentLength;
    private long              accumulatedLength;

    /**
     * Any failure, including the EOFException from the empty file just created, yields a fresh
     * state; a loaded object is also printed to standard out.
     */
    public static DownloadStatus load(String destPath) {
        File objFile = new File(destPath, "status.obj");
        ObjectInputStream input = null;
        DownloadStatus ds = null;
        try {
            if (!objFile.exists())
                objFile.createNewFile();
            input = new ObjectInputStream(new FileInputStream(objFile));
            ds = (DownloadStatus) input.readObject();
            System.out.println(ds);
        } catch (Exception e) {
            e.printStackTrace();
            ds = new DownloadStatus(destPath);
        } finally {
            IOUtils.closeSilently(input);
        }
        return ds;
    }

    /**
     * Creates the empty status file because saveProgress skips writing when the file is missing.
     */
    private DownloadStatus(String destPath) {
        this.statusFile = new File(destPath, "status.obj").getAbsolutePath();
        File objFile = null;
        try {
            objFile = new File(statusFile);
            if (!objFile.exists())
                objFile.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        reset();
    }

    /**
     * Returns true only for an identical checksum. A new one, including the first call after a
     * fresh state, is stored, progress is zeroed and false is returned; nothing reaches disk until
     * the next saveProgress.
     */
    public boolean updateM3u8Md5(String md5) {
        if (this.m3u8Md5 != null && this.m3u8Md5.equals(md5))
            return true;

        this.m3u8Md5 = md5;
        reset();
        return false;
    }

    public int getReaderCurLineNum() {
        return readerCurLineNum;
    }

    public String getReaderCurLine() {
        return readerCurLine;
    }

    public long getWriterCurSegLen() {
        return writerCurSegLen;
    }

    public int getWriterCurSegNum() {
        return writerCurSegNum;
    }

    public int getWriterCurSegDur() {
        return writerCurSegDur;
    }

    /**
     * Ratio of bytes from finished parts to the current total; with totalLength 0, as after reset,
     * the double division gives NaN or Infinity rather than throwing.
     */
    public double getAccumulatedRatio() {
        return (double) accumulatedLength / totalLength;
    }

    public double getCurrentRatio() {
        return (double) currentLength / totalLength;
    }

    /**
     * The line number is incremented rather than passed in, so it counts the calls made since the
     * last reset. The whole object is then serialized over the status file; if that file was
     * deleted, the update stays in memory only.
     */
    public void saveProgress(String readerCurLine, int writerCurSegNum, int writerCurSegDur, long writerCurSegLen) {
        this.readerCurLine = readerCurLine;
        this.readerCurLineNum++;

        this.writerCurSegNum = writerCurSegNum;
        this.writerCurSegLen = writerCurSegLen;
        this.writerCurSegDur = writerCurSegDur;

        File objFile = new File(statusFile);

        if (!objFile.exists())
            return;

        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(objFile));
            output.writeObject(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeSilently(output);
        }
    }

    /**
     * Folds the previous current length into the accumulated total before taking the new values.
     * For example, advance(1000, 300) then advance(1000, 500) leaves accumulated 300 and current
     * 500, so getAccumulatedRatio gives 0.3. Nothing is saved to disk.
     */
    public void advance(long totalLength, long currentLength) {
        this.accumulatedLength += this.currentLength;
        this.totalLength = totalLength;
        this.currentLength = currentLength;
    }

    @Override
    public String toString() {
        // Leaves out the three byte counters.
        return new StringBuilder().append("{").append("\n").append("\tFile: ").append("\t").append(statusFile).append(",").append("\n").append("\tM3U8MD5: ").append("\t").append(m3u8Md5).append(",").append("\n")
                .append("\tReaderCurLine: ").append("\t").append(readerCurLine).append(",").append("\n").append("\tReaderCurLineNum: ").append("\t").append(readerCurLineNum).append(",").append("\n")
                .append("\tWriterCurSegNum: ").append("\t").append(writerCurSegNum).append(",").append("\n").append("\tWriterCurSegLen: ").append("\t").append(writerCurSegLen).append(",").append("\n")
                .append("\tWriterCurSegDur: ").append("\t").append(writerCurSegDur).append(",").append("\n").append("}").toString();
    }

    /**
     * Clears the reader, writer and byte counters but keeps the file path and the checksum.
     */
    private void reset() {
        this.readerCurLine = null;
        this.readerCurLineNum = 0;

        this.writerCurSegNum = 0;
        this.writerCurSegLen = 0;
        this.writerCurSegDur = 0;

        this.totalLength = 0;
        this.currentLength = 0;
        this.accumulatedLength = 0;
    }
}
