/*
 * Persists the resume point of one download (the byte offset plus the ETag and Last-Modified
 * headers) by serializing the whole object to <destPath>.obj beside the target file. load returns
 * the stored object or a fresh zeroed one, and each setter rewrites the whole file straight away.
 */
package com.yixia.weibo.sdk.download;

import com.yixia.weibo.sdk.util.IOUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

final class DownloadResumeState implements Serializable {

    private String            filePath;

    private long              offset;

    private String            lastModified;

    private String            etag;

    /**
     * The sidecar is created if missing, so a first run reads an empty file, gets EOFException and
     * starts at offset 0; any other read or cast failure also starts fresh.
     */
    public static DownloadResumeState load(String destPath) {
        ObjectInputStream input = null;
        try {
            File objFile = new File(destPath + ".obj");
            if (!objFile.exists())
                objFile.createNewFile();
            input = new ObjectInputStream(new FileInputStream(objFile));
            return (DownloadResumeState) input.readObject();
        } catch (EOFException e) {
            return new DownloadResumeState(destPath);
        } catch (Exception e) {
            e.printStackTrace();
            return new DownloadResumeState(destPath);
        } finally {
            IOUtils.closeSilently(input);
        }
    }

    /**
     * Only creates the sidecar; the fields keep their defaults of 0 and null.
     */
    private DownloadResumeState(String destPath) {
        this.filePath = destPath + ".obj";
        File objFile = null;
        try {
            objFile = new File(filePath);
            if (!objFile.exists()) {
                objFile.createNewFile();
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ETag is preferred over Last-Modified; the result is null when neither header was stored.
     */
    public String getValidator() {
        if (etag == null)
            return lastModified;
        return etag;
    }

    public void setValidators(String lastModified, String etag) {
        this.lastModified = lastModified;
        this.etag = etag;
        save();
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long newOffset) {
        this.offset = newOffset;
        save();
    }

    /**
     * Writing is skipped when the sidecar has been removed, so later changes then live only in
     * memory.
     */
    private void save() {
        File objFile = new File(filePath);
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

}
