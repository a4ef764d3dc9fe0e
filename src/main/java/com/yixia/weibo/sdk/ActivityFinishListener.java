package com.yixia.weibo.sdk;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * <p>
 * Dialog click listener that finishes the given activity.
 */
final class ActivityFinishListener implements DialogInterface.OnClickListener {
  
  private final Activity activity;

  ActivityFinishListener(Activity activity) {
    this.activity = activity;
  }

  /**
   * Any button finishes the activity. Which button was pressed is not checked.
   */
  public final void onClick(DialogInterface dialog, int which) {
    activity.finish();
  }

}
