/*
 * Entry activity that keeps the app running and reports the device position while it does. On
 * creation it stores the application context and a Cache in static fields, which onLocationChanged
 * and UIUtils read. It then registers a screen-state receiver that drives KeepAliveManager,
 * creates order notification channels on some brands, starts periodic AMap location, and asks for
 * exemption from battery optimization. Each successful fix becomes a JSON object in
 * onLocationChanged and is posted to handler as message 1. The handler passes it to AjaxHttp for a
 * POST to the delivery server.
 */
package com.talvania.ps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.md.lib.Cache;

import io.dcloud.PandoraEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class MainEntry extends PandoraEntry {

    /**
     * Application context rather than this activity, so static readers such as UIUtils.getContext
     * don't hold the activity; null until onCreate runs.
     */
    public static Context mCtt;
    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    /**
     * Rebuilt on each onCreate; onLocationChanged reads the cached "loginInfo" JSON from it.
     */
    public static Cache cache;
    String TAG = "MainEntry";
    Uri uri;
    MediaPlayer mp;
    /**
     * 定位回传
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 is acted on. msg.obj is the JSONObject from onLocationChanged and its
            // toString() is the request body. The handler is built during activity construction,
            // so it runs on that thread's looper whatever thread the fix arrives on.
            if (msg.what == 1) {
                AjaxHttp.getInstance().post("https://wap.delivery.example/meidian/pssendmsg.php",msg.obj.toString(), new JSONObject(), new AjaxHttp.DoneFunction() {
                    @Override
                    public void callBack(JSONObject msg) throws JSONException {
                        // The server reply is only logged; nothing is retried on failure.
                        Log.e("运行中-向服务器发送数据",msg.toString());
                    }
                });
            }
        }

    };
    private AlarmManager am;
    private PendingIntent pi;
    /**
     * One client per process: when the activity is created again, the client before it is destroyed.
     */
    private static AMapLocationClient mLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //定义全局Application的context
        mCtt = getApplicationContext();
        //初始化环境数据
        cache = new Cache(mCtt);
        // Called after mCtt is set, because startScreenBroadcastReceiver registers through mCtt
        // and would fail on null.
        startScreenBroadcastReceiver();
        initChannel();
        // 获取PowerManager.WakeLock对象
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Not reference-counted, so the one release below frees the lock whatever number of
        // acquires came before. It is held only while initSendLocation configures and starts the
        // client, not while later fixes arrive.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mywakrlock");
        // 持锁
        wl.setReferenceCounted(false);
        wl.acquire();
        //定位
        initSendLocation();
        wl.release();
        //忽略电池优化
        if (!isIgnoringBatteryOptimizations()) {
            requestIgnoringBatteryOptimizations();
        }
    }

    /**
     * 忽略电池优化
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestIgnoringBatteryOptimizations() {
        try {
            // Opens the system prompt for this package; any exception, for example no activity
            // handling the action, is caught and not logged.
            @SuppressLint("BatteryLife") Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Returns false when the PowerManager service is unavailable, which leads onCreate to make the
     * request.
     */
    private boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        return isIgnoring;
    }

    /**
     * Screen off opens the keep-alive activity; unlock (USER_PRESENT) sends it to the home screen.
     * Screen on only logs, so the activity stays in front while the lock screen shows.
     */
    private void startScreenBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    Log.e(TAG, "亮屏");
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    Log.e(TAG, "锁屏");
                    KeepAliveManager.getInstance().startOnePieceActivity(context);
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    //解锁
                    Log.e(TAG, "解屏");
                    KeepAliveManager.getInstance().finishOnePieceActivity();
                } else {
                    // The filter holds only the three actions above, so this branch runs only for
                    // another action; it behaves like unlock.
                    Log.e(TAG, action);
                    KeepAliveManager.getInstance().finishOnePieceActivity();
                }
            }
        };

        // Registered on the application context, so the receiver is not tied to this activity
        // instance.
        mCtt.registerReceiver(mScreenReceiver, filter);
    }

    /**
     * 定位
     */
    private void initSendLocation() {
        //声明AMapLocationClientOption对象
        try {
            // A client left in the static field by an earlier creation is destroyed before it is
            // replaced, so only one client delivers fixes to this activity.
            if (mLocationClient != null) {
                mLocationClient.onDestroy();
            }
            mLocationClient = new AMapLocationClient(getApplicationContext());
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            //设置定位回调监听
            mLocationClient.setLocationListener(this::onLocationChanged);
            //可在其中解析amapLocation获取相应内容。

            mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
            //高精度
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //10秒定位间隔
            mLocationOption.setInterval(10000);
            //不使用缓存定位
            mLocationOption.setLocationCacheEnable(false);
            //不需要返回地址
            mLocationOption.setNeedAddress(false);
            //给定位客户端对象设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            // stop then start applies the new options at once. enableBackgroundLocation then
            // attaches the foreground notification from buildNotification under id 2001, and
            // startLocation is called again after it.
            mLocationClient.stopLocation();
            mLocationClient.startLocation();
            mLocationClient.enableBackgroundLocation(2001, buildNotification());
            //启动定位
            mLocationClient.startLocation();
        } catch (Exception e) {
            // Any exception is only printed, and onCreate goes on to release the wake lock and
            // check battery optimization.
            e.printStackTrace();
        }
    }

    /**
     * Error code 0 is a successful AMap fix; any other code is only logged. uid and nickname stay
     * empty strings when no "loginInfo" is cached. A cached value missing either key makes
     * getString throw JSONException, and that fix is dropped without sending.
     */
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                Log.e("AmapLocation", aMapLocation.toString());
                // new Message() with what 1, the only code handler acts on.
                Message msg = new Message();
                String uid = "";
                String nickname = "";
                try {
                    if (cache.haskey("loginInfo")) {
                        JSONObject str = new JSONObject(cache.get("loginInfo", ""));
                        uid = str.getString("uid");
                        nickname = str.getString("nickname");
                    }
                    // "time" is the phone's clock when the callback runs, from
                    // UIUtils.getTime("y-m-d H:i:s"), with zero-padded month, day, hour, minute
                    // and second, not the fix's own time.
                    JSONObject LatLon = new JSONObject();
                    //获取经度
                    LatLon.put("lon", aMapLocation.getLongitude());
                    //获取纬度
                    LatLon.put("lat", aMapLocation.getLatitude());
                    //获取定位时间
                    LatLon.put("time", UIUtils.getTime("y-m-d H:i:s"));
                    //业务id
                    LatLon.put("uid", uid);
                    //业务属于谁
                    LatLon.put("title", nickname);
                    //坐标系
                    LatLon.put("CoordType", aMapLocation.getCoordType());
                    //定位来源
                    LatLon.put("LocationType", aMapLocation.getLocationType());
                    //手机品牌
                    LatLon.put("from", "android app " + Build.BRAND);
                    //最终发送的数据
                    msg.what = 1;
                    // A JSONObject, not a String; handler calls toString() on it before posting.
                    msg.obj = LatLon;
                    handler.sendMessage(msg);
                } catch (JSONException e) {
                    e.fillInStackTrace();
                }
            } else {
                //定位失败
                Log.e("AmapError", "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
            }
        }
    }

    /**
     * 创建订单通知渠道及提示音
     */
    private void initChannel() {
        // Channels are created only when Build.BRAND is exactly "OPPO" or "Xiaomi",
        // case-sensitive, and only on API 26 or later. On any other device this method creates
        // nothing.
        String brand = Build.BRAND;
        Log.e("brand", brand);
        if ("OPPO".equals(brand) || "Xiaomi".equals(brand)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) {
                    return;
                }
                // The group is created first, under id "order", because each channel below names
                // it through setGroup("order").
                NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup("order", "order");
                //创建渠道组
                notificationManager.createNotificationChannelGroup(notificationChannelGroup);
                //新建普通渠道
                NotificationChannel newOrderChannel = new NotificationChannel("107400", "新的派送任务", NotificationManager.IMPORTANCE_HIGH);
                newOrderChannel.setGroup("order");
                newOrderChannel.enableLights(true);
                newOrderChannel.enableVibration(true);
                // The URI names the package literally, so the sound resolves only while the app's
                // package is com.talvania.ps; the same holds for the other five channels.
                Uri uri = Uri.parse("android.resource://com.talvania.ps/raw/new_order");
                newOrderChannel.setSound(uri, null);
                //通知管理设置设置普通渠道
                notificationManager.createNotificationChannel(newOrderChannel);
                //新建普通渠道
                NotificationChannel cancelChannel = new NotificationChannel("107401", "配送任务取消", NotificationManager.IMPORTANCE_HIGH);
                cancelChannel.setGroup("order");
                cancelChannel.enableLights(true);
                cancelChannel.enableVibration(true);
                Uri uri1 = Uri.parse("android.resource://com.talvania.ps/raw/cancel");
                cancelChannel.setSound(uri1, null);
                notificationManager.createNotificationChannel(cancelChannel);
                //新建普通渠道
                NotificationChannel refundApplyChannel = new NotificationChannel("107402", "配送任务申请取消", NotificationManager.IMPORTANCE_HIGH);
                refundApplyChannel.setGroup("order");
                refundApplyChannel.enableLights(true);
                refundApplyChannel.enableVibration(true);
                Uri uri2 = Uri.parse("android.resource://com.talvania.ps/raw/refund_apply");
                refundApplyChannel.setSound(uri2, null);
                notificationManager.createNotificationChannel(refundApplyChannel);
                //新建普通渠道
                NotificationChannel willBeTimeoutChannel = new NotificationChannel("107403", "配送订单即将超时", NotificationManager.IMPORTANCE_HIGH);
                willBeTimeoutChannel.setGroup("order");
                willBeTimeoutChannel.enableLights(true);
                willBeTimeoutChannel.enableVibration(true);
                Uri uri4 = Uri.parse("android.resource://com.talvania.ps/raw/order_willbetimeout");
                willBeTimeoutChannel.setSound(uri4, null);
                notificationManager.createNotificationChannel(willBeTimeoutChannel);
                //新建普通渠道
                NotificationChannel remindChannel = new NotificationChannel("107404", "配送任务催单了", NotificationManager.IMPORTANCE_HIGH);
                remindChannel.setGroup("order");
                remindChannel.enableLights(true);
                remindChannel.enableVibration(true);
                Uri uri5 = Uri.parse("android.resource://com.talvania.ps/raw/remind");
                remindChannel.setSound(uri5, null);
                //通知管理设置设置普通渠道
                notificationManager.createNotificationChannel(remindChannel);
                //新建普通渠道
                NotificationChannel newDeliveryChannel = new NotificationChannel("107405", "接单大厅有新单", NotificationManager.IMPORTANCE_HIGH);
                newDeliveryChannel.setGroup("order");
                newDeliveryChannel.enableLights(true);
                newDeliveryChannel.enableVibration(true);
                Uri uri6 = Uri.parse("android.resource://com.talvania.ps/raw/new_delivery");
                newDeliveryChannel.setSound(uri6, null);
                //通知管理设置设置普通渠道
                notificationManager.createNotificationChannel(newDeliveryChannel);
            }
        }
    }

    /**
     * Fetched lazily on the first buildNotification call on API 26 or later.
     */
    private NotificationManager mNotificationManager = null;
    /**
     * Per instance, so a new activity creates the channel again; for an existing id this only
     * updates its name.
     */
    boolean isCreateChannel = false;

    @SuppressLint("NewApi")
    private Notification buildNotification() {
        Notification.Builder builder = null;
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == mNotificationManager) {
                mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The background-location channel uses the package name as its id, separate from the
            // numeric order channels.
            String channelId = getPackageName();
            if (!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                //是否展示提示灯光
                notificationChannel.enableLights(true);
                //设置提示灯光颜色
                notificationChannel.setLightColor(Color.BLUE);
                //是否显示角标
                notificationChannel.setShowBadge(true);
                // 添加渠道
                mNotificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        builder.setSmallIcon(R.drawable.icon)
                .setContentTitle("配送服务")
                .setContentText("正在运行")
                .setWhen(System.currentTimeMillis());
        // build() exists from API 16; getNotification() is the older call for earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        return notification;
    }

    //电源管理实例wl
    private PowerManager.WakeLock wl = null;
}
