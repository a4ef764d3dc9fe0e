package com.yixia.weibo.sdk.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

	/** Joins a folder and a name with one separator. */
	public static String concatPath(String dir, String name) {
		return new File(dir, name).getPath();
	}

	/** Deletes a file; false when it was not there or could not go. */
	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/** The file's text, lines joined by "\n"; null when it cannot be read. */
	public static StringBuilder readFile(File file) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(line);
			}
			return sb;
		} catch (IOException e) {
			return null;
		} finally {
			IOUtils.closeSilently(reader);
		}
	}

	/** Unpacks a zip into a folder; an entry that would leave the folder fails it. */
	public static void unZip(File zip, File dir) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			String base = dir.getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(dir, entry.getName());
				if (!out.getCanonicalPath().startsWith(base))
					throw new IOException("zip entry outside its folder: " + entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				FileOutputStream fos = new FileOutputStream(out);
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1)
						fos.write(buffer, 0, read);
				} finally {
					IOUtils.closeSilently(fos);
					IOUtils.closeSilently(in);
				}
			}
		} finally {
			IOUtils.closeSilently(zipFile);
		}
	}
}
