/*
 * Singleton that opens the keep-alive OnePieceActivity and later sends the user to the home screen
 * from it. The activity registers itself through setKeepLiveActivity. Until that happens, or once
 * the activity has been collected, finishOnePieceActivity does nothing.
 */
package com.talvania.ps;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * 保活Activity的弹出与退出
 */
public class KeepAliveManager {
    private static final KeepAliveManager instance = new KeepAliveManager();
    /**
     * Held weakly so the manager never keeps a destroyed activity alive; null until
     * setKeepLiveActivity is first called.
     */
    private WeakReference<OnePieceActivity> activity;
    String TAG = "KeepAliveManager";
    private KeepAliveManager() {
    }

    public static KeepAliveManager getInstance() {
        return instance;
    }

    public void setKeepLiveActivity(OnePieceActivity activity1) {
        activity = new WeakReference<>(activity1);
    }

    public void startOnePieceActivity(Context context) {
        Log.e(TAG,"开启保活Activity");
        Intent intent = new Intent(context, OnePieceActivity.class);
        // NEW_TASK is needed because the context passed in may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
    }

    public void finishOnePieceActivity() {
        if (activity != null) {
            if (activity.get() != null) {
                //跳转到手机的桌面
                Log.e(TAG,"关闭保活Activity");
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                // The activity is not finished; the home screen is started over it, which moves
                // its task to the background.
                activity.get().startActivity(intent);
            }
        }
    }
}
