/*
 * Service that obtains the RequestFileInfo for the package to download and starts an UpdateTask.
 * The info comes from its start Intent or, when it is restarted without one, from the cached
 * update reply, and is stored in the static currentFileInfo field. onCreate prepares a progress
 * notification with a 0 to 100 bar, kept in a static field. onDestroy clears that field and
 * cancels the notification.
 */
package net.renrira.smail.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.setup.AppAboutActivity;
import net.renrira.smail.helper.Logger;

/**
 * 后台服务更新
 */
public class UpdateService extends Service {
	
	NotificationManager notificationManager = null;
	/**
	 * Public and static, so it is reachable without a reference to the service; it is set to null
	 * in onDestroy.
	 */
	public static Notification progressNotification = null;
	private static final String EXTRA_FILE_INFO = "update_fileinfo";
	/**
	 * Id that onDestroy uses to cancel the progress notification.
	 */
	private static final int NOTIFICATION_ID = 18;
	int lastProgress=0;
	public static RequestFileInfo currentFileInfo = null;

	FileDownloader downloader;
	
	@SuppressLint("HandlerLeak")
	public Handler updateHandler = new UpdateHandler(this);
	
	@Override
	public IBinder onBind(Intent arg0){
		return null;
	}
	
	/**
	 * Packs fileInfo as a Parcelable extra under the same key that onStart reads it back from.
	 */
	public static void start(Context context, RequestFileInfo fileInfo) {
		
		Intent updateIntent = new Intent(context,UpdateService.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_FILE_INFO, fileInfo);
		updateIntent.putExtras(bundle);
		
		context.startService(updateIntent);
	}
	
    @Override  
    public void onCreate() {  
        super.onCreate();  
        
        progressNotification = new Notification(R.drawable.icon, "更新进度", System.currentTimeMillis());  
        progressNotification.contentView = new RemoteViews(getPackageName(),R.layout.notify_update_progress );
        // Maximum 100 and current 0 on a determinate bar; the text shows 0% to match.
        progressNotification.contentView.setProgressBar(R.id.updateProgressBar, 100, 0, false);
        progressNotification.contentView.setTextViewText(R.id.progressText,"0%");
        progressNotification.icon=R.drawable.icon;
        Intent noti = new Intent(this, AppAboutActivity.class);
        // Tapping the notification opens the about screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, noti, 0);  
        progressNotification.contentIntent =pendingIntent;
        // FLAG_NO_CLEAR keeps the user from clearing the notification; onDestroy removes it.
        progressNotification.flags = Notification.FLAG_AUTO_CANCEL|Notification.FLAG_NO_CLEAR;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
       
    }  
   
    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
  
        // Delegating to super lets the framework call onStart below, where the work happens.
        return super.onStartCommand(intent, flags, startId);  
    }  
    
    @Override 
    public void onDestroy() {  
        super.onDestroy();  
        progressNotification =null;
        notificationManager.cancel(NOTIFICATION_ID); 
    }  
	
	@Override
	public void onStart(Intent intent, int startId){
		// With a null intent the cached reply is parsed instead; if nothing is cached either, no
		// task is started.
		if(intent==null){
			// no extras: fall back to the cached update info
			Secmail app = (Secmail) getApplication();
			String response = Secmail.getCachedUpdateInfo();
			if(response==null)
				return;
			else
				currentFileInfo = new RequestFileInfo(true, response);
		}else{
		    Bundle bundle = intent.getExtras();
		    try {
			   // A missing bundle makes this throw; the exception is logged and the method returns
			   // without starting a task.
			   currentFileInfo = bundle.getParcelable(EXTRA_FILE_INFO);
		    } catch (Exception e) {
			   Logger.e("secmail", "UpdateService init downloader failed: " + e);
			   return;
		    }
		}
		
	    // A new UpdateTask is started on every start request that gets this far.
	    new UpdateTask(this).execute();
	}
}
