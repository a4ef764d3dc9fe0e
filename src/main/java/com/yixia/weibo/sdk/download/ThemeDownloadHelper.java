/*
 * Starts theme archive downloads through a DownloaderService and reads unfinished ones back from
 * the downloader content provider. The public startDownload checks its arguments and skips a theme
 * that is already downloading music. The private overload then picks a folder by theme type, fills
 * the row values, and registers the theme in the caller's map under its download URL. It tries the
 * service start again once after deleting any old record for that URL. getDownloaderList turns
 * provider rows with status 0 into POThemeSingle objects.
 */
package com.yixia.weibo.sdk.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.yixia.camera.demo.log.Logger;
import com.yixia.weibo.sdk.IListObservable;
import com.yixia.weibo.sdk.model.POThemeSingle;
import com.yixia.weibo.sdk.util.FileUtils;
import com.yixia.weibo.sdk.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ThemeDownloadHelper {
	/**
	 * A null service from this holder makes startDownload do nothing.
	 */
	public interface IDownloaderService {
		DownloaderService getDownloaderService();
	}

	/**
	 * observable may be null, but themes may not, because the theme is put into it.
	 */
	public static void startDownload(POThemeSingle theme, IDownloaderService serviceHolder, File file, HashMap<String, POThemeSingle> themes, IListObservable observable, int type) {
		if (serviceHolder != null && theme != null && file != null) {
			if (theme.isDownloadingMusic())
				return;
			startDownload(serviceHolder, theme, file, type, themes, observable);
		}
	}

	private static void startDownload(IDownloaderService serviceHolder, POThemeSingle theme, File file, int type, HashMap<String, POThemeSingle> themes, IListObservable observable) {
		if (null != serviceHolder && null != theme && null != file) {
			DownloaderService service = serviceHolder.getDownloaderService();
			if (null != service) {
				File fileGroup = new File(file, "Downloads");
				if (!fileGroup.exists()) {
					fileGroup.mkdirs();
				}

				// each theme type is downloaded into its own folder
				switch (theme.themeType) {
					case 3:
						fileGroup = new File(fileGroup, "MusicDownloads");
						break;
					case 5:
						fileGroup = new File(fileGroup, "MusicVideoDownloads");
						break;
					case 98:
						fileGroup = new File(fileGroup, "WatermarkRecommendDownloads");
						break;
					case 99:
						fileGroup = new File(fileGroup, "MusicVideoRecommendDownloads");
						break;
				}

				if (!fileGroup.exists()) {
					fileGroup.mkdirs();
				}

				String filename = theme.themeName + ".zip";
				String path = FileUtils.concatPath(fileGroup.getPath(), filename);
				String themeFolder = FileUtils.concatPath(fileGroup.getPath(), theme.themeName);
				// Rejects a themeName that resolves outside the type folder before anything is
				// deleted or queued: "../x" turns .../MusicDownloads/../x.zip into
				// .../Downloads/x.zip, which fails the prefix check.
				if (!isInsideFolder(fileGroup, path) || !isInsideFolder(fileGroup, themeFolder))
					return;
				ContentValues contentValues = new ContentValues();

				contentValues.put("url", theme.themeDownloadUrl);
				contentValues.put("_data", path);
				contentValues.put("_directory", fileGroup.getPath());
				contentValues.put("title", theme.themeDisplayName);
				contentValues.put("category", theme.categoryBackup);
				contentValues.put("type", type);
				contentValues.put("ext1", theme.themeName);
				// Any archive already at the target path is deleted before the download is queued.
				FileUtils.deleteFile(path);

				// The theme enters the map before the start attempt and stays there even if both
				// attempts fail.
				themes.put(theme.themeDownloadUrl, theme);
				boolean started = service.startDownload(theme.themeDownloadUrl, filename, fileGroup.getPath(), contentValues);

				// After a failed start, the service record for this URL is deleted and the same
				// request is made once more.
				if (!started) {
					service.delete(theme.themeDownloadUrl);
					started = service.startDownload(theme.themeDownloadUrl, filename, fileGroup.getPath(), contentValues);
				}
				if (!started)
					return;

				// Only a successful start sets the theme's folder, archive path and status and
				// notifies observers.
				theme.themeFolder = themeFolder;
				theme.themeUrl = path;
				theme.status = DownloaderProvider.STATUS_INIT;
				if (observable != null) {
					observable.notifyDataSetChanged();
				}
			}
		}
	}

	public static ArrayList<POThemeSingle> getDownloaderList(Context context, int type) {
		ArrayList<POThemeSingle> downloadingsList = new ArrayList<POThemeSingle>();
		if (null != context) {
			// The selection becomes "type=3 AND status=0" for type 3, or just "status=0" for type
			// -1, which matches every type.
			String selection = "type=" + type;
			if (type == -1)
				selection = "";
			if (StringUtils.isNotEmpty(selection))
				selection += " AND ";

			String columns[] = null;

			selection += "status=0";
			String orderBy = "category";

			// Null columns selects every column, and rows come back sorted by category.
			Cursor cursor = context.getContentResolver().query(DownloaderProvider.CONTENT_URI, columns, selection, null, orderBy);
			if (null != cursor) {
				final int columnIndexUrl = cursor.getColumnIndex("url");
				final int columnIndexPath = cursor.getColumnIndex("_data");
				final int columnIndexStatus = cursor.getColumnIndex("status");
				final int columnIndexPercent = cursor.getColumnIndex("percent");
				final int columnIndexCategory = cursor.getColumnIndex("category");
				final int columnIndexTitle = cursor.getColumnIndex("title");
				final int columnIndexExt1 = cursor.getColumnIndex("ext1");
				final int columnIndexType = cursor.getColumnIndex("type");
				final int columnIndexId = cursor.getColumnIndex("_id");
				while (cursor.moveToNext()) {
					POThemeSingle theme = new POThemeSingle();
					theme._id = cursor.getLong(columnIndexId);
					theme.themeName = cursor.getString(columnIndexExt1);
					theme.themeUrl = cursor.getString(columnIndexPath);
					theme.themeDisplayName = cursor.getString(columnIndexTitle);
					theme.themeDownloadUrl = cursor.getString(columnIndexUrl);
					theme.status = cursor.getInt(columnIndexStatus);
					theme.percent = cursor.getInt(columnIndexPercent);
					theme.category = cursor.getString(columnIndexCategory);
					// The folder is the archive path with every ".zip" removed, which matches the
					// themeFolder set when the download started.
					theme.themeFolder = StringUtils.trim(theme.themeUrl).replace(".zip", "");
					theme.themeType = cursor.getInt(columnIndexType);

					// Types 98 and 4 default to .mp4. A <themeName>.json in the theme folder
					// replaces fileExt with its "ext" value, which org.json returns as an empty
					// string when the key is missing.
					if (theme.themeType == 98 || theme.themeType == 4) {
						theme.fileExt = ".mp4";
					}
					File file = new File(theme.themeFolder, theme.themeName + ".json");
					if (file.exists()) {
						try {
							JSONObject object = new JSONObject(FileUtils.readFile(file).toString());
							theme.fileExt = object.optString("ext");
						} catch (Exception e) {
							Logger.e(e);
						}
					}
					downloadingsList.add(theme);
				}
				cursor.close();
			}
		}
		return downloadingsList;
	}

	/**
	 * Compares canonical paths with a trailing separator so that a sibling such as Downloads2 does
	 * not count as inside Downloads; an IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, String path) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			Logger.e(e);
			return false;
		}
	}

	public static BroadcastReceiver getDownloaderReceiver(Activity activity, File file, HashMap<String, POThemeSingle> themes, IListObservable observable, IDownloaderService serviceHolder) {
		return new DownloadProgressReceiver(activity, observable, themes, file, serviceHolder);
	}
}
