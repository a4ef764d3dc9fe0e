/*
 * Holds the endpoint names that request code appends to BASE_URL, along with a few absolute URLs,
 * and two static helpers that send a GET or a form POST and return the response body as a string.
 * Both helpers first fill in default "os" and "version" parameters, send an Accept-Language header
 * built from getLocale(), accept gzip and uncompress it, and return null instead of throwing when
 * the request fails. Subclasses such as ThemeAPI build a full URL as BASE_URL plus one of these
 * names and pass it to getRequestString.
 */
package com.yixia.weibo.sdk.api;

import com.yixia.weibo.sdk.util.ConvertToUtils;

import java.util.HashMap;
import java.util.Locale;

public class BaseAPI {

	/**
	 * Prefix for every relative endpoint name in this class; names that are already absolute URLs
	 * are used as they are.
	 */
	public static final String BASE_URL = "http://api.video-app.example/m/";

	public static final String ADVER_SHOW_CLICK = "init_add_stat.json";

	public static final String UPLOAD_SINA_TOKEN = "sinasso.json";

	public static final String UPLOAD_QQ_TOKEN = "qqsso.json";

	public static final String UPLOAD_WEIXIN_TOKEN = "wxsso.json";

	public static final String SMS_CAPTCHA = "sms_captcha.json";

	public static final String MODIFY_INFO = "modify-info.json";

	public static final String LOGIN = "login.json";

	public static final String SMS_AUTH = "sms_auth.json";

	public static final String MOD_PHONE = "mod_phone.json";

	public static final String SHARE_FORWARD = "share-weibo.json";

	public static final String GOOD_MARK = "mark.json";

	/**
	 * Same path as DONATE, so both names reach the same endpoint.
	 */
	public static final String REWARD = "donate.json";

	public static final String DEL_GOOD_MARK = "dellike.json";
	/**
	 * 视频
	 */
	public static final String MEDIA = "media.json";

	/**
	 * 举报
	 */
	public static final String CHANNEL_REPORT = "channel-report.json";

	/**
	 * 检查更新
	 */
	public static final String UPDATE = "ver.json";

	/**
	 * 广场position
	 */
	public static final String SQUARE_TOPIC = "mp_topic_act.json";

	/**
	 * 活动视频流
	 */
	public static final String EVENT = "event.json";

	public static final String VEND = "miaopai.json";

	/**
	 * 分享，返回微博Id
	 */
	public static final String SHARE_WEIBO_ID = "share_weibo_id.json";

	/**
	 * 绑定新浪微博
	 */
	public static final String BIND_WEIBO = "bind-weibo.json";

	/**
	 * 解绑手机
	 */
	public static final String UNBIND_MOB = "unbind_mob.json";

	/**
	 * 解绑微博
	 */
	public static final String UNBIND_WEIBO = "unbind-weibo.json";

	/**
	 * 反馈
	 */
	public static final String FEEDBACK = "feedback.json";

	public static final String FOLLOW_PAIKE = "followpaike.json";

	/**
	 * 取消转发|取消点赞
	 */
	public static final String DEL_FORWARD = "delforward.json";

	/**
	 * 消息服务
	 */
	public static final String MESSAGE_SERVICE = "v4_remind.json";

	/**
	 * 分享跟注
	 */
	public static final String SHARE_FOLLOW = "spread.json";

	/**
	 * 附近
	 */
	public static final String NEARBY = "v2_near.json";

	/**
	 * 首次上报
	 */
	public static final String NEW_DEVICE_REPORT = "activate.json";

	/**
	 * 修改频道信息
	 */
	public static final String MODIFY_CHANNEL = "modify-channel.json";

	/**
	 * 获取用户信息
	 */
	public static final String USER_INFO = "user-info.json";

	public static final String CHECK_SUPER_BOY = "chk_super_boy.json";

	public static final String RECOMMEND_CHANNELS = "recommend_channels.json";

	/**
	 * 搜索明星、达人、围观等
	 */
	public static final String SEARCH_STAR_TALENT = "v2_search_user.json";

	public static final String SEARCH_FOLLOW_USER = "search_follow.json";

	public static final String LEFT_ADS = "left_menu_ad_info.json";

	/**
	 * Unlike the other names, this one ends in "?", and that character is part of the URL that
	 * ThemeAPI.getPush passes to getRequestString.
	 */
	public static final String PUSH_URL = "sdkpush.json?";
	/**
	 * 获取微信通行证
	 */
	public static final String WEIXIN_GET_ACCESSTOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";
	/**
	 * 接受并记录push消息
	 */
	public static final String URL_PUSH = "and_push.json";
	/**
	 * 接收并记录Push统计
	 */
	public static final String URL_PUSH_STAT = "push_stat.json";

	public static final String USER_SETTING = "user-settings.json";
	/**
	 * 捐赠
	 */
	public static final String DONATE = "donate.json";

	/**
	 * 解锁主题
	 */
	public static final String THEMEUNLOCK = "u2_themeunlock.json";
	/**
	 * 消息@
	 */
	public static final String URL_MESSAGE_AT = "atcmt.json";
	/**
	 * 消息系统
	 */
	public static final String URL_MESSAGE_SYSTEM = "miscmsg.json";
	/**
	 * 消息系统新版
	 */
	public static final String URL_V2_MISCMSG = "v2_miscmsg.json";
	/**
	 * 活动消息
	 */
	public static final String URL_MESSAGE_ACTIVITY = "activity.json";
	/**
	 * 活动消息-新
	 */
	public static final String URL_V2_MESSAGE_ACTIVITY = "v2_activity.json";
	/**
	 * 提交回复
	 */
	public static final String URL_SUBMIT_VIDEO_REPLAY = "open_thread.json";
	/**
	 * 获取评论列表
	 */
	public static final String URL_GET_VIDEO_REPLIES = "thread.json";
	/**
	 * 获取频道列表
	 */
	public static final String URL_GET_SUBSCRIPTION_LIST = "can_sub_cate.json";
	/**
	 * 获取频道状态
	 */
	public static final String URL_GET_SUBSCRIPTION_OR_NOT = "sub_cate.json";
	/**
	 * 设置新消息提醒
	 */
	public static final String URL_SET_NEW_MESSAGE_REMIND = "remind_set.json";

	public static final String URL_SHOT_CHANNEL = "shot_channel.json";

	/**
	 * 任务上报
	 */
	public static final String MISSION_COMPLETED = "mission-completed.json";

	/**
	 * 启动屏广告
	 */
    public static final String URL_ADVER_URL = "init_ad.json";

	/**
	 * 普通主题接口
	 */
	public final static String FIND = "new_topic_act.json";

	/**
	 * 下载统计
	 */
	public final static String DOWNLOAD_STAT_URL = "http://api.video-app.example/vq/download.json";

	/**
	 * Absolute URL, like DOWNLOAD_STAT_URL, so it is not concatenated onto BASE_URL.
	 */
	public final static String DOWNLOAD_CANCEL_STAT_URL = "http://api.video-app.example/vq/cancel.json";

	/**
	 * GET helper: sends params as the request's query parameters, waits 10000 each for connect and
	 * read, and returns the body text, or null on any failure.
	 */
	public static String getRequestString(String url, HashMap<String, Object> params) {
		String response = null;
		try {
			// A null map is replaced so the defaults below can still be added; the caller's own
			// map, when given, is changed in place.
			if (params == null)
				params = new HashMap<String, Object>();
			// The defaults apply only when the key is absent, so caller values win: ThemeAPI
			// passes version "1.0.0", which is kept, while a caller that gives no version is sent
			// "4.0.0".
			if (!params.containsKey("os"))
				params.put("os", "android");
			if (!params.containsKey("version"))
				params.put("version", "4.0.0");
			// The Accept-Language header is taken from the default locale on every call, so a
			// change of locale affects the next request.
			response = HttpRequest.get(url, params, false).header("Accept-Language", ConvertToUtils.toString(getLocale())).acceptGzipEncoding().uncompress(true).connectTimeout(10000).readTimeout(10000).body();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * POST counterpart of getRequestString: the same defaults and headers, but params go in a
	 * form-encoded body, the timeouts are 5000, and failures return null without any logging.
	 */
	public static String postRequestString(String url, HashMap<String, Object> params) {
		String response = null;
		try {
			if (params == null)
				params = new HashMap<String, Object>();
			if (!params.containsKey("os"))
				params.put("os", "android");
			if (!params.containsKey("version"))
				params.put("version", "4.0.0");
			response = HttpRequest.post(url).header("Accept-Language", ConvertToUtils.toString(getLocale())).acceptGzipEncoding().uncompress(true).connectTimeout(5000).readTimeout(5000).form(params).body();
		} catch (Exception e) {
		}
		return response;
	}

	/**
	 * Called by both request helpers to build the Accept-Language header.
	 */
	public static Locale getLocale() {
		return Locale.getDefault();
	}

}
