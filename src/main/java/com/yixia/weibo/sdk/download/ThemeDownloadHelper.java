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
	public interface IDownloaderService {
		DownloaderService getDownloaderService();
	}

	public static void startDownload(POThemeSingle pOThemeSingle, IDownloaderService iDownloaderService, File file, HashMap<String, POThemeSingle> hashMap, IListObservable iListObservable, int type) {
		if (iDownloaderService != null && pOThemeSingle != null && file != null) {
			if (pOThemeSingle.isDownloadingMusic())
				return;
			startDownload(iDownloaderService, pOThemeSingle, file, type, hashMap, iListObservable);
		}
	}

	private static void startDownload(IDownloaderService iDownloaderService, POThemeSingle pOThemeSingle, File file, int type, HashMap<String, POThemeSingle> hashMap, IListObservable iListObservable) {
		if (null != iDownloaderService && null != pOThemeSingle && null != file) {
			DownloaderService service = iDownloaderService.getDownloaderService();
			if (null != service) {
				File fileGroup = new File(file, "Downloads");
				if (!fileGroup.exists()) {
					fileGroup.mkdirs();
				}

				// each theme type is downloaded into its own folder
				switch (pOThemeSingle.themeType) {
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

				String filename = pOThemeSingle.themeName + ".zip";
				String path = FileUtils.concatPath(fileGroup.getPath(), filename);
				String themeFolder = FileUtils.concatPath(fileGroup.getPath(), pOThemeSingle.themeName);
				if (!isInsideFolder(fileGroup, path) || !isInsideFolder(fileGroup, themeFolder))
					return;
				ContentValues contentValues = new ContentValues();

				contentValues.put("url", pOThemeSingle.themeDownloadUrl);
				contentValues.put("_data", path);
				contentValues.put("_directory", fileGroup.getPath());
				contentValues.put("title", pOThemeSingle.themeDisplayName);
				contentValues.put("category", pOThemeSingle.categoryBackup);
				contentValues.put("type", type);
				contentValues.put("ext1", pOThemeSingle.themeName);
				FileUtils.deleteFile(path);

				hashMap.put(pOThemeSingle.themeDownloadUrl, pOThemeSingle);
				boolean ret_val;
				ret_val = service.startDownload(pOThemeSingle.themeDownloadUrl, filename, fileGroup.getPath(), contentValues);

				if (!ret_val) {
					service.delete(pOThemeSingle.themeDownloadUrl);
					ret_val = service.startDownload(pOThemeSingle.themeDownloadUrl, filename, fileGroup.getPath(), contentValues);
				}
				if (!ret_val)
					return;

				pOThemeSingle.themeFolder = themeFolder;
				pOThemeSingle.themeUrl = path;
				pOThemeSingle.status = DownloaderProvider.STATUS_INIT;
				if (iListObservable != null) {
					iListObservable.notifyDataSetChanged();
				}
			}
		}
	}

	public static ArrayList<POThemeSingle> getDownloaderList(Context context, int type) {
		ArrayList<POThemeSingle> downloadingsList = new ArrayList<POThemeSingle>();
		if (null != context) {
			String selection = "type=" + type;
			if (type == -1)
				selection = "";
			if (StringUtils.isNotEmpty(selection))
				selection += " AND ";

			String columns[] = null;

			selection += "status=0";
			String orderBy = "category";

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
					POThemeSingle pOThemeSingle = new POThemeSingle();
					pOThemeSingle._id = cursor.getLong(columnIndexId);
					pOThemeSingle.themeName = cursor.getString(columnIndexExt1);
					pOThemeSingle.themeUrl = cursor.getString(columnIndexPath);
					pOThemeSingle.themeDisplayName = cursor.getString(columnIndexTitle);
					pOThemeSingle.themeDownloadUrl = cursor.getString(columnIndexUrl);
					pOThemeSingle.status = cursor.getInt(columnIndexStatus);
					pOThemeSingle.percent = cursor.getInt(columnIndexPercent);
					pOThemeSingle.category = cursor.getString(columnIndexCategory);
					pOThemeSingle.themeFolder = StringUtils.trim(pOThemeSingle.themeUrl).replace(".zip", "");
					pOThemeSingle.themeType = cursor.getInt(columnIndexType);

					if (pOThemeSingle.themeType == 98 || pOThemeSingle.themeType == 4) {
						pOThemeSingle.fileExt = ".mp4";
					}
					File file = new File(pOThemeSingle.themeFolder, pOThemeSingle.themeName + ".json");
					if (file.exists()) {
						try {
							JSONObject object = new JSONObject(FileUtils.readFile(file).toString());
							pOThemeSingle.fileExt = object.optString("ext");
						} catch (Exception e) {
							Logger.e(e);
						}
					}
					downloadingsList.add(pOThemeSingle);
				}
				cursor.close();
			}
		}
		return downloadingsList;
	}

	private static boolean isInsideFolder(File folder, String path) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			Logger.e(e);
			return false;
		}
	}

	public static BroadcastReceiver getDownloaderReceiver(Activity activity, File file, HashMap<String, POThemeSingle> hashMap, IListObservable iListObservable, IDownloaderService iDownloaderService) {
		return new DownloadProgressReceiver(activity, iListObservable, hashMap, file, iDownloaderService);
	}
}
