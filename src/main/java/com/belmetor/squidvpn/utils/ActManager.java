/*
 * A single shared list that activities add themselves to and are removed from, so that all of them
 * can be finished together.
 */
package com.belmetor.squidvpn.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities, in the order they were created.
 */
public class ActManager {
    private static final ActManager sInstance = new ActManager();
    private final List<Activity> mActivities = new ArrayList<>();

    public static ActManager getInstance() {
        return sInstance;
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void finishActivity(Activity activity) {
        // The activity is removed even when it is already finishing; finish() is called only when
        // it isn't.
        mActivities.remove(activity);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Finishes every open activity.
     */
    public void AppExit(Context context) {
        // The loop runs over a copy, so activities that remove themselves while finishing don't
        // change the list being walked.
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
        mActivities.clear();
    }
}
