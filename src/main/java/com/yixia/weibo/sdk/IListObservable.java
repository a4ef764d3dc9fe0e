package com.yixia.weibo.sdk;

/**
 * A list view that is told when the themes it shows have changed.
 */
public interface IListObservable {
	void notifyDataSetChanged();
}
