/*
 * Hosts a CtWifiApi inside an Android service that is sticky and in the foreground, and exposes it
 * to bound clients through a local binder. onCreate loads the notification texts, then creates and
 * initialises its own API with a service-side listener, adds the notification channel on Android 8
 * and later, and enters the foreground with a disconnected notification. The binder's login and
 * logout calls replace that notification under the same id. The protected static texts, icons and
 * activity class are shared across the process; onLoadData fills only the ones still null, so
 * values set before onCreate are kept.
 */
package com.nordetra.api.ctwifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.ResourceBundle;

public class CtWifiService extends Service {
    public static final String CONNECTIONLOST_ACTION = "com.nordetra.android.ctwifi.CONNECTIONLOST";
    public static final String EXTRA_CODE = "CODE";
    public static final String EXTRA_STEP_CURRENT = "STEP_CUR";
    public static final String EXTRA_STEP_TOTAL = "STEP_TOT";
    public static final String LICENCE_STATUS_ACTION = "com.nordetra.android.ctwifi.LICENCE_STATUS";
    public static final String LOGIN_RESULT_ACTION = "com.nordetra.android.ctwifi.LOGIN_RESULT";
    public static final String LOGIN_STATUS_ACTION = "com.nordetra.android.ctwifi.LOGIN_STATUS";
    public static final String LOGOUT_STATUS_ACTION = "com.nordetra.android.ctwifi.LOGOUT_STATUS";
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not running.
     */
    private static CtWifiService instance;
    /**
     * One id is shared by the foreground notification and every later status update, so each
     * update replaces the previous one.
     */
    protected static int NOTIFY_ID = 315433 ;
    private static final String CHANNEL_ID = "ctwifi";
    /**
     * Activity opened by tapping the notification; when null, the pending intent wraps an empty
     * Intent.
     */
    protected static Class INT_ACT = null;
    /**
     * Both icons default to the same system warning icon, and showNotification compares
     * ICON_NOTIFY against that default.
     */
    protected static int ICON_NOTIFY_GRAY = android.R.drawable.stat_sys_warning;;
    protected static int ICON_NOTIFY = android.R.drawable.stat_sys_warning;;
    protected static String STR_APPNAME = null;
    protected static String MSG_WELCOME = null;
    protected static String MSG_CONNECTED = null;
    protected static String MSG_DISCONNECTED = null;
    protected static String MSG_CONNECTIONLOST = null;

    private CtWifiApi api;
    private NotificationManager notificationManager;
    private LocalBinder binder = new LocalBinder();
    
    private void showConnectedNotification() {
    	showNotification(true);
    }

    /**
     * A custom connected icon makes the notification impossible to clear; with the default icon it
     * is dismissed when tapped.
     */
    private void showNotification(boolean isConnected) {

        final Intent intent = new Intent();
        if(INT_ACT!=null){
            intent.setClass(this, INT_ACT);
        }
        boolean customIcon = ICON_NOTIFY != android.R.drawable.stat_sys_warning;
        final Notification.Builder builder = new Notification.Builder(this)
            .setContentTitle(STR_APPNAME)
            .setContentText(isConnected ? MSG_CONNECTED : MSG_DISCONNECTED)
            .setSmallIcon(isConnected ? ICON_NOTIFY : ICON_NOTIFY_GRAY)
            .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // From Android 8 on, a notification must name a channel to be shown, and onCreate creates
        // that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(CHANNEL_ID);
        final Notification notification = builder.build();
        notification.flags |= (customIcon ? Notification.FLAG_NO_CLEAR
                : Notification.FLAG_AUTO_CANCEL);
        notificationManager.notify(NOTIFY_ID, notification);
    }
    
    private void showDisconnectedNotification() {
    	showNotification(false);
    }
    
    public static CtWifiService getInstance() {
        return instance;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public void onCreate() {
        // Set first so getInstance works while the rest of setup runs.
        instance = this;
        // Must come before the channel and the notifications, which use STR_APPNAME and the
        // message texts.
        onLoadData();
        
        api = new CtWifiApi();
        api.init(this, new ServiceDialerListener(this));
        
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, STR_APPNAME, NotificationManager.IMPORTANCE_LOW));

        // startForeground is looked up and called through reflection. If that fails, an empty
        // notification is posted under id 0 instead.
        try{
            Class c = getClass();
            Method m = c.getMethod("startForeground", new Class[] { Integer.TYPE , Notification.class});
            Notification.Builder fgBuilder = new Notification.Builder(this)
                .setContentTitle(STR_APPNAME)
                .setContentText(MSG_DISCONNECTED)
                .setSmallIcon(ICON_NOTIFY_GRAY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                fgBuilder.setChannelId(CHANNEL_ID);
            m.invoke(this, NOTIFY_ID, fgBuilder.build());
        }catch(Exception e){
            notificationManager.notify(0, new Notification());
        }

        // Replaces the foreground notification, which has the same id, with one that carries the
        // tap intent.
        showNotification(false);
    }

    @Override
    public void onDestroy() {
        instance = null;
        notificationManager.cancel(NOTIFY_ID);
        try{
            if(api != null)
                api.release();

        	// stopForeground(true) also removes the foreground notification; if it fails, the
        	// fallback cancels id 0.
        	Method m = getClass().getMethod("stopForeground", new Class[] { boolean.class});
            m.invoke(this, true);
        }catch(Exception e){
            notificationManager.cancel(0);
        }
    }

    protected void onLoadData(){
        //load resource
        ResourceBundle tBundle = ResourceBundle.getBundle("com.nordetra.api.ctwifi.res.ctwifi_service", getResources().getConfiguration().locale);
        if (MSG_WELCOME==null) {
            MSG_WELCOME = tBundle.getString("notify_welcome");;
        }
        if (MSG_CONNECTED==null) {
            MSG_CONNECTED = tBundle.getString("notify_connected");
        }
        if (MSG_DISCONNECTED==null) {
            MSG_DISCONNECTED = tBundle.getString("notify_disconnected");
        }
        if (MSG_CONNECTIONLOST==null) {
            MSG_CONNECTIONLOST = tBundle.getString("notify_connectionlost");
        }
        if (STR_APPNAME==null) {
            STR_APPNAME = tBundle.getString("app_name");
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is ignored.
        return Service.START_STICKY;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    /**
     * Forwards each call to the service's api. The getters fall back to -1, null or false when api
     * is null.
     */
    private class LocalBinder extends Binder implements IService {

        public CtWifiApi getApi() {
            return api;
        }

        public int getLoginTime() {
            return api == null ? -1 : api.getLoginTime();
        }

        public String getStatusMsg(int code) {
            return api == null ? null : api.getStatusMsg(code);    
        }

        public int getTimeLeft() {
            return api == null ? -1 : api.getTimeLeft();
        }

        /**
         * While the service's api is initialised, this call is ignored and the caller's listener
         * is not installed. Only after release can it initialise the api with the caller's
         * listener.
         */
        public void init(Context context, CtWifiApi.IDialerListener listener) {
            if(api != null)
                api.init(context, listener);
        }

        public boolean isLogined() {
            return api == null ? false : api.isLogined();
        }

        /**
         * The connected notification is shown only when login's immediate return equals
         * LOGIN_SUCCESS.
         */
        public int login(String account, String password, int timeout) {
        	int ret = api.login(account, password, timeout);
        	if (ret == CtWifiApi.LOGIN_SUCCESS) {
        		showConnectedNotification();
        	}
            return ret;
        }

        /**
         * The disconnected notification is shown as soon as logout is requested, whatever its
         * outcome.
         */
        public void logout(int timeout) {
            if(api != null)
            {
                api.logout(timeout);
                showDisconnectedNotification();
            }
        }

        /**
         * api stays non-null after this, but uninitialised, so init through the binder can start
         * it again.
         */
        public void release() {
            if(api != null) {
            	api.release();
            }
        }

    }
    
    /**
     * What bound clients get when they cast the binder returned from onBind.
     */
    public interface IService {
        CtWifiApi getApi();
        int getLoginTime();
        String getStatusMsg(int code);
        int getTimeLeft();
        void init(Context context, CtWifiApi.IDialerListener listener);
        boolean isLogined();
        int login(String account, String password, int timeout);
        void logout(int timeout);
        void release();
        
    }

}
