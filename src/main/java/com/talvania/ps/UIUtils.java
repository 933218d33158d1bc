/*
 * Static helpers for screen size and density, dp/px conversion, system bar heights, the current
 * time as text, and short toasts. Each helper that needs a Context gets MainEntry.mCtt through
 * getContext. These helpers work only after MainEntry.onCreate has set that field; before then
 * they throw NullPointerException. getTime needs no context.
 */
package com.talvania.ps;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Calendar;

/**
 * 只负责所有和UI界面相关的方法
 */
public class UIUtils {
    /** 获取上下文 */
    public static Context getContext() {
        return MainEntry.mCtt;
    }

    /** 获取资源对象 */
    public static Resources getResources() {
        return getContext().getResources();
    }

    /** 获取屏幕密度 */
    public static float density() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * 返回屏幕宽度
     */
    public static int winWidth() {
        // getRealMetrics (API 17 and later) gives the full display including system bar areas.
        // getMetrics, used before API 17, may leave out screen decorations, so older devices can
        // report a smaller size.
        Display d = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            d.getRealMetrics(dm);
        } else {
            d.getMetrics(dm);
        }
        return dm.widthPixels;
    }

    /**
     * 返回屏幕高度
     */
    public static int winHeight() {
        Display d = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            d.getRealMetrics(dm);
        } else {
            d.getMetrics(dm);
        }
        return dm.heightPixels;
    }

    //获取状态栏高度
    public static int status_bar_height(){
        //按名称查找系统状态栏高度资源
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no dimen of that name; 60 px is then
        // returned as a fixed fallback regardless of density.
        if(resourceId > 0){
            return getResources().getDimensionPixelSize(resourceId);
        }else{
            return 60;
        }
    }

    //获取底部导航栏高度
    public static int navigation_bar_height(){
        //按名称查找系统底部导航栏高度资源
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // Same lookup and 60 px fallback as status_bar_height.
        if(resourceId > 0){
            return getResources().getDimensionPixelSize(resourceId);
        }else{
            return 60;
        }
    }

    /**
     * dp转px
     * @param dp 尺寸
     */
    public static int dp2px(int dp){
        // The cast truncates toward zero: 10 dp at density 2.75 gives 27.5, returned as 27.
        return (int) (dp * density());
    }

    /**
     * px转dp
     * @param px 尺寸
     */
    public static int px2dp(int px){
        // Truncates too: 100 px at density 3.0 gives 33.33, returned as 33; 0 density would give
        // 0-division infinity cast to Integer.MAX_VALUE.
        return (int) (px / density());
    }

    /**
     * 时间
     * @param tp
     * 1.y = 年
     * 2.m = 月
     * 3.d = 日
     * 4.h = 时
     * 5.f = 分
     * 6.s = 秒
     * 7.ymd = 年月日
     * 8.y-m-d H:i:s = 年-月-日 时:分:秒
     * 9.w = 星期
     */
    public static String getTime(String tp){
        //获取当前时间
        Calendar now = Calendar.getInstance();
        // 获取年
        int y = now.get(Calendar.YEAR);
        // 获取月
        int m = now.get(Calendar.MONTH) + 1; // 0-11 so 1 should be added
        // 获取日
        int d = now.get(Calendar.DAY_OF_MONTH);
        // 获取小时
        int h = now.get(Calendar.HOUR_OF_DAY);
        // 获取分钟
        int f = now.get(Calendar.MINUTE);
        // 获取秒
        int s = now.get(Calendar.SECOND);
        //星期 1-7：星期日-星期六
        String w = String.valueOf(now.get(Calendar.DAY_OF_WEEK));
        // Month, day, hour, minute and second are padded to two digits, e.g. March gives "03" and
        // 7 seconds "07"; the year is never padded.
        String _m = "" + m;
        if(m < 10){
            _m = "0" + m;
        }
        String _d = "" + d;
        if(d < 10){
            _d = "0" + d;
        }
        String _h = "" + h;
        if(h < 10){
            _h = "0" + h;
        }
        String _f = "" + f;
        if(f < 10){
            _f = "0" + f;
        }
        String _s = "" + s;
        if(s < 10){
            _s = "0" + s;
        }
        //返回值，默认输出年/月/日 时:分:秒
        String value = y + "/" + _m + "/" + _d + " " + _h + ":" + _f + ":" + _s;
        // Matching is exact and case-sensitive; a null tp throws NullPointerException here.
        if (tp.equals("y")){
            //年
            return "" + y;
        }else if (tp.equals("m")){
            //月
            return _m;
        }else if (tp.equals("d")){
            //日
            return _d;
        }else if (tp.equals("h")){
            //时
            return _h;
        }else if (tp.equals("f")){
            //分
            return _f;
        }else if (tp.equals("s")){
            //秒
            return _s;
        }else if (tp.equals("ymd")){
            //年月日
            return y + _m + _d ;
        }else if (tp.equals("y-m-d H:i:s")){
            //年-月-日 时:分:秒
            return y + "-" + _m + "-" + _d + " " + _h + ":" + _f + ":" + _s;
        }else if (tp.equals("w")){
            //星期
            if ("1".equals(w)) {
                // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so "1" maps to 日 and "7" to 六.
                return "日";
            } else if ("2".equals(w)) {
                return "一";
            } else if ("3".equals(w)) {
                return "二";
            } else if ("4".equals(w)) {
                return "三";
            } else if ("5".equals(w)) {
                return "四";
            } else if ("6".equals(w)) {
                return "五";
            } else if ("7".equals(w)) {
                return "六";
            } else {
                return "-";
            }
        }else{
            return value;
        }
    }

    public static void toast(String msg){
        // Uses the application context; Toast.show needs a thread with a Looper, normally the main
        // thread.
        Toast.makeText(UIUtils.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
