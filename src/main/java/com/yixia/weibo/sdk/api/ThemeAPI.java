/*
 * Fetches theme, music and banner data from endpoints under BASE_URL through the inherited
 * getRequestString. It parses the JSON "result" member into POThemeSingle items, a DataResult or a
 * VideoEffectStoreBannerModel. Each method sets its own "version" and "os", so the GET helper's
 * default version is never used here. getThemes gets its raw text from getThemeString. When a
 * request fails the methods return different things: an empty list, null, or a model with no
 * fields set.
 */
package com.yixia.weibo.sdk.api;

import com.yixia.weibo.sdk.model.DataResult;
import com.yixia.weibo.sdk.model.POThemeSingle;
import com.yixia.weibo.sdk.model.VideoEffectStoreBannerModel;
import com.yixia.weibo.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeAPI extends BaseAPI {

    /**
     * Shared by getThemeString and getThemeMusic, which differ in "type" and in whether paging
     * parameters are sent.
     */
    private static final String URL_THEME = "sina_theme.json";

    private static final String URL_THEME_BANNER = "sina_banner.json";

    private static final String URL_THEME_RECOMMEND = "sina_recommend_theme.json";

    /**
     * Every method in this class is static, so callers do not need an instance.
     */
    public ThemeAPI() {
        super();
    }

    /**
     * Asks for page 1 with up to 1000 entries of the given type and returns the raw JSON text, or
     * null if the request failed.
     */
    public static String getThemeString(int type) {
        try {
            HashMap<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("page", 1);// 分页标签
            httpParams.put("per", 1000);// 分页数量
            httpParams.put("type", type);
            httpParams.put("version", "1.0.0");
            httpParams.put("os", "android");
            return getRequestString(BASE_URL + URL_THEME, httpParams);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 获取推荐主题
     */
    public static ArrayList<POThemeSingle> getRecommendTheme(int size) {
        ArrayList<POThemeSingle> list = new ArrayList<POThemeSingle>();
        try {
            HashMap<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("type", 20);
            httpParams.put("version", "1.0.0");
            httpParams.put("os", "android");
            httpParams.put("size", size);
            String response = getRequestString(BASE_URL + URL_THEME_RECOMMEND, httpParams);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject jsonObj = new JSONObject(response);
                JSONArray jsonArr = jsonObj.optJSONArray("result");
                if (jsonArr != null) {
                    int length = jsonArr.length();
                    for (int i = 0; i < length; i++) {
                        // optJSONObject gives null for entries that are not objects, so those
                        // entries are skipped rather than aborting the loop.
                        JSONObject stObj = jsonArr.optJSONObject(i);
                        if (stObj != null) {
                            // Each method passes its own second argument to POThemeSingle (99
                            // here, 3 in getThemeMusic, 5 in getThemes).
                            POThemeSingle item = new POThemeSingle(stObj, 99);
                            list.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * 获取视频特效推荐的广告图，带跳转链接
     */
    public static VideoEffectStoreBannerModel getVideoEffectStoreBannerModel() {
        VideoEffectStoreBannerModel videoEffectStoreBannerModel = new VideoEffectStoreBannerModel();
        try {
            HashMap<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("version", "1.0.0");
            httpParams.put("os", "android");
            String response = getRequestString(BASE_URL + URL_THEME_BANNER, httpParams);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject jsonObj = new JSONObject(response);
                JSONObject resultJson = jsonObj.optJSONObject("result");
                // optString returns an empty string for a missing key, so absent "pic", "url" or
                // "title" fields become empty values rather than null.
                videoEffectStoreBannerModel.setImageUrl(resultJson.optString("pic"));
                videoEffectStoreBannerModel.setSchemaUrl(resultJson.optString("url"));
                videoEffectStoreBannerModel.setTitle(resultJson.optString("title"));
            }
        } catch (Exception e) {
        }
        return videoEffectStoreBannerModel;
    }

    /**
     * The list stays null until a non-empty response arrives and is reset to null if parsing
     * throws; the check at the end turns any null into an empty list, so callers never receive
     * null.
     */
    public static ArrayList<POThemeSingle> getThemeMusic() {
        ArrayList<POThemeSingle> list = null;
        try {
            HashMap<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("type", 22);
            httpParams.put("version", "1.0.0");
            httpParams.put("os", "android");
            String response = getRequestString(BASE_URL + URL_THEME, httpParams);
            if (StringUtils.isNotEmpty(response)) {
                list = new ArrayList<POThemeSingle>();
                JSONObject jsonObj = new JSONObject(response);
                JSONArray jsonArr = jsonObj.optJSONArray("result");
                if (jsonArr != null) {
                    int length = jsonArr.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject stObj = jsonArr.optJSONObject(i);
                        if (stObj != null) {
                            String category = stObj.optString("name");
                            POThemeSingle item = new POThemeSingle(stObj, 3);
                            // Copies the entry's "name" field into categoryBackup after
                            // construction, so the value is available alongside whatever the
                            // constructor itself parses.
                            item.categoryBackup = category;
                            list.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            list = null;
            e.printStackTrace();
        }
        if (list == null) {
            list = new ArrayList<POThemeSingle>(0);
        }
        return list;
    }

    /**
     * Returns null when getThemeString gives an empty or null response, or when parsing fails
     * before the DataResult exists. If an entry throws midway through the loop, the partly filled
     * DataResult is returned.
     */
    public static DataResult getThemes(int type) {
        DataResult dataResult = null;
        try {
            String response = getThemeString(type);
            if (!StringUtils.isEmpty(response)) {
                JSONObject jsonObj = new JSONObject(response);
                dataResult = new DataResult(jsonObj);
                JSONArray jsonArr = jsonObj.optJSONArray("result");
                if (jsonArr != null) {
                    int length = jsonArr.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject stObj = jsonArr.optJSONObject(i);
                        if (stObj != null) {
                            POThemeSingle item = new POThemeSingle(stObj, 5);
                            // Items are appended to the result list of the DataResult built from
                            // the whole response object.
                            dataResult.result.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataResult;
    }

    /**
     * Sends pn with version "1.0.1" to the push endpoint and returns the raw response text, or
     * null on failure.
     */
    public static String getPush(String pn) {
        try {
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("version", "1.0.1");
            args.put("pn", pn);
            args.put("os", "android");
            return getRequestString(BASE_URL + PUSH_URL, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
