package com.yixia.weibo.sdk;

import android.content.Context;

import com.yixia.camera.demo.log.Logger;
import com.yixia.weibo.sdk.api.ThemeAPI;
import com.yixia.weibo.sdk.download.ThemeDownloadHelper;
import com.yixia.weibo.sdk.download.VideoDownloader;
import com.yixia.weibo.sdk.download.VideoDownloader.OnErrorListener;
import com.yixia.weibo.sdk.model.POThemeSingle;
import com.yixia.weibo.sdk.model.VideoEffectFuncModel;
import com.yixia.weibo.sdk.model.VideoEffectModel;
import com.yixia.weibo.sdk.model.VideoEffectStoreModel;
import com.yixia.weibo.sdk.model.VideoMusicModel;
import com.yixia.weibo.sdk.util.Constants;
import com.yixia.weibo.sdk.util.FileUtils;
import com.yixia.weibo.sdk.util.StringUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The SDK's theme engine: the effect store, the music store and local music, and the download of
 * effects and music into the theme folder, where each theme is a folder
 * {@code <themeFolder>/<name>/} described by its {@code <name>.json}.
 */
public class VideoProcessEngine {

	/** Type of the MV themes, in theme JSON and in download rows. */
	private static final int TYPE_MV = 5;

	/** Type of the music download rows. */
	private static final int TYPE_MUSIC = 3;

	public interface OnStoreDataLoadListener {
		void onCompeltedFromNet(VideoEffectStoreModel model, boolean success, int code);
	}

	public interface OnMusicStoreDataLoadListener {
		void onCompeltedFromNet(List<VideoMusicModel> musics, boolean success, int code);
	}

	public interface OnLocalMusicLoadListener {
		void onSuccess(ArrayList<VideoMusicModel> musics);

		void onFailed();
	}

	public interface OnMusicApplyListener {
		void downloadAssetsProcess(int progress);

		void downloadAssetsSuccess(VideoEffectModel model);

		void onFailed(int what);
	}

	/** The user's authority; Constants.SINA_AUTHORITY also loads online music. */
	public static int userAuthority;

	final Context context;

	private final File themeFolder;

	final DownloadThreadPool mThreadPool = new DownloadThreadPool();

	/** The listener of each asset download, by url. */
	private final HashMap<String, OnAssetDownloadListener> assetListeners = new HashMap<String, OnAssetDownloadListener>();

	OnStoreDataLoadListener onStoreDataLoadListener;

	OnMusicStoreDataLoadListener onMusicStoreDataLoadListener;

	OnLocalMusicLoadListener onLocalMusicLoadListener;

	public List<VideoEffectModel> themeDownloadList;

	public List<VideoMusicModel> musicDownloadList;

	public ArrayList<VideoMusicModel> localMusicList;

	public VideoEffectFuncModel mvVideoEffectFuncModel;

	public VideoProcessEngine(Context context, File themeFolder) {
		this.context = context;
		this.themeFolder = themeFolder;
		themeFolder.mkdirs();
	}

	/** Fetches the effect store; the listener hears the result. */
	public void loadEffectStore(OnStoreDataLoadListener listener) {
		onStoreDataLoadListener = listener;
		new EffectStoreFetchTask(this).execute();
	}

	/** Fetches the effect store again, once loadMVEffects has run. */
	public void refreshEffectStore(OnStoreDataLoadListener listener) {
		onStoreDataLoadListener = listener;
		new EffectStoreMergeTask(this).execute();
	}

	/** Fills mvVideoEffectFuncModel with the MV themes of the theme folder and those downloaded. */
	public VideoEffectFuncModel loadMVEffects() {
		VideoEffectFuncModel model = new VideoEffectFuncModel();
		model.currentEffectModels = new ArrayList<VideoEffectModel>();
		for (VideoMusicModel theme : loadThemes()) {
			if (theme.effectType == TYPE_MV)
				model.currentEffectModels.add(theme);
		}
		model.downloadedEffectModels = new ArrayList<VideoEffectModel>(getDownloaded(TYPE_MV));
		mvVideoEffectFuncModel = model;
		return model;
	}

	/** Loads the music store: no music, local, MV, downloaded and, for Sina users, online music. */
	public void loadMusicStore(OnMusicStoreDataLoadListener listener) {
		onMusicStoreDataLoadListener = listener;
		new MusicStoreLoadTask(this).execute();
	}

	/** Loads the audio files of a folder. */
	public void loadLocalMusic(String dir, OnLocalMusicLoadListener listener) {
		onLocalMusicLoadListener = listener;
		new LocalMusicLoadTask(this).execute(dir);
	}

	/** Downloads an effect's zip and unpacks it into the theme folder; one download per url. */
	public void downloadEffect(VideoEffectModel effect, final OnAssetDownloadListener listener) {
		final String url = effect.effectDownloadUrl;
		if (mThreadPool.hasTask(url))
			return;
		assetListeners.put(url, listener);
		OnErrorListener errorListener = new OnErrorListener() {
			@Override
			public boolean onError(int what, int extra) {
				mThreadPool.cancelTask(url);
				assetListeners.remove(url);
				listener.onFailed(what);
				return true;
			}
		};
		mThreadPool.submitTask(new AssetDownloadRunnable(url, zipFile(effect).getPath(),
				new EffectDownloadInfoListener(this, url, listener, effect, errorListener), errorListener), url);
	}

	/** Answers at once when the music's file is there, else downloads it. */
	public void applyMusic(VideoMusicModel music, OnMusicApplyListener listener) {
		if (hasMusicFile(music)) {
			listener.downloadAssetsSuccess(music);
		} else {
			downloadEffect(music, new MusicApplyProgressListener(this, listener, music));
		}
	}

	VideoMusicModel getNoMusicVideoMusicModel() {
		VideoMusicModel none = new VideoMusicModel();
		none.effectNameChinese = Constants.NONE_MUSIC_EFFECTNAME_CHINESE;
		none.musicTitle = Constants.NONE_MUSIC_EFFECTNAME_CHINESE;
		none.isEmpty = true;
		return none;
	}

	/** Whether the music's file is there. */
	private static boolean hasMusicFile(VideoEffectModel music) {
		return StringUtils.isNotEmpty(music.musicPath) && new File(music.musicPath).exists();
	}

	/** The music themes of the theme folder. */
	List<VideoMusicModel> getLocalMusic() {
		List<VideoMusicModel> list = new ArrayList<VideoMusicModel>();
		for (VideoMusicModel theme : loadThemes()) {
			if (theme.effectType != TYPE_MV && hasMusicFile(theme))
				list.add(theme);
		}
		return list;
	}

	/** The music of the MV effects. */
	List<VideoMusicModel> loadMVMusicData() {
		if (mvVideoEffectFuncModel == null)
			loadMVEffects();
		List<VideoMusicModel> list = new ArrayList<VideoMusicModel>();
		for (VideoEffectModel effect : mvVideoEffectFuncModel.currentEffectModels) {
			if (hasMusicFile(effect))
				list.add((VideoMusicModel) effect);
		}
		return list;
	}

	/** The music downloads that are done. */
	List<VideoMusicModel> getDownloadedMVMusic() {
		return getDownloaded(TYPE_MUSIC);
	}

	/** The server's music themes. */
	List<VideoMusicModel> getOnlineMusic() {
		List<VideoMusicModel> list = new ArrayList<VideoMusicModel>();
		for (POThemeSingle theme : ThemeAPI.getThemeMusic())
			list.add(new VideoMusicModel(theme));
		return list;
	}

	/** The audio files of a folder. */
	List<VideoMusicModel> getSDCardMusic(String dir) {
		List<VideoMusicModel> list = new ArrayList<VideoMusicModel>();
		File[] files = new File(dir).listFiles();
		if (files == null)
			return list;
		for (File file : files) {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			if (file.isFile() && type != null && type.startsWith("audio/")) {
				VideoMusicModel music = new VideoMusicModel();
				String name = file.getName();
				music.musicName = name.substring(0, name.lastIndexOf('.'));
				music.musicTitle = music.musicName;
				music.musicPath = file.getPath();
				music.setLocal(true);
				list.add(music);
			}
		}
		return list;
	}

	/**
	 * Unpacks a downloaded effect into {@code <themeFolder>/<name>/}; its listener then hears of
	 * the success, and a bad zip reaches it through errorListener.
	 */
	void unZipThemeFile(VideoEffectModel effect, OnErrorListener errorListener) {
		File zip = zipFile(effect);
		File dir = new File(themeFolder, effect.effectName);
		try {
			FileUtils.unZip(zip, dir);
		} catch (Exception e) {
			Logger.e(e);
			errorListener.onError(VideoDownloader.ERR_IO_EXCEP, 0);
			return;
		} finally {
			zip.delete();
		}
		VideoMusicModel theme = readTheme(dir);
		if (theme != null)
			effect.musicPath = theme.musicPath;
		OnAssetDownloadListener listener = assetListeners.remove(effect.effectDownloadUrl);
		if (listener != null) {
			listener.onSuccess();
			listener.onSuccess(effect);
		}
	}

	private File zipFile(VideoEffectModel effect) {
		return new File(themeFolder, effect.effectName + ".zip");
	}

	/** The themes of the theme folder. */
	private List<VideoMusicModel> loadThemes() {
		List<VideoMusicModel> list = new ArrayList<VideoMusicModel>();
		File[] dirs = themeFolder.listFiles();
		if (dirs == null)
			return list;
		for (File dir : dirs) {
			VideoMusicModel theme = readTheme(dir);
			if (theme != null)
				list.add(theme);
		}
		return list;
	}

	/**
	 * The theme of a folder, read from its {@code <name>.json}, its music being the
	 * {@code <musicName>.mp3} beside it; null when there is none.
	 */
	private static VideoMusicModel readTheme(File dir) {
		StringBuilder json = FileUtils.readFile(new File(dir, dir.getName() + ".json"));
		if (json == null)
			return null;
		try {
			VideoMusicModel theme = new VideoMusicModel(new JSONObject(json.toString()));
			if (StringUtils.isNotEmpty(theme.musicName))
				theme.musicPath = new File(dir, theme.musicName + ".mp3").getPath();
			theme.setLocal(true);
			return theme;
		} catch (Exception e) {
			Logger.e(e);
			return null;
		}
	}

	/** The downloads of a type that are done, their music that of the theme unpacked in themeFolder. */
	private List<VideoMusicModel> getDownloaded(int type) {
		List<VideoMusicModel> list = new ArrayList<VideoMusicModel>();
		for (POThemeSingle theme : ThemeDownloadHelper.getDownloaderList(context, type)) {
			VideoMusicModel music = new VideoMusicModel(theme, true);
			VideoMusicModel unpacked = readTheme(new File(theme.themeFolder));
			music.musicPath = unpacked == null ? null : unpacked.musicPath;
			list.add(music);
		}
		return list;
	}
}
