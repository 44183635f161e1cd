/*
 * Turns a push payload into a posted system notification. Each of the three public methods takes a
 * different request type but runs the same steps. It splits the payload on "&" and reads the
 * action, target, title and text. It then builds a notification with vibration, the default sound
 * and auto-cancel, plus an optional large icon and big-picture style. It attaches the tap intent
 * from createIntent, if there is one, and posts under the request's transaction id. That id is
 * both the notification id and the PendingIntent request code, so a later push with the same id
 * replaces the shown notification and updates its pending intent.
 */
package com.wellevik.lib.popup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.wellevik.lib.R;
import com.wellevik.lib.net.data.AdaptivePushRequest;
import com.wellevik.lib.net.data.GCMPushData;
import com.wellevik.lib.net.data.PushRequest;
import com.wellevik.lib.util.Utils;

public class PopupUtil
{
	public static void createNotification(Context context, PushRequest pushData, Bitmap largeIcon, Bitmap bigStyleImage)
	{
		String payload = pushData.getPayloadStr();
		String[] split = payload.split("&");		
		String action = Utils.getNoticeValue(split, "data.noti_action");	// app : 어플실행, web : 웹 주소로 이동, popup : 팝업
		String actionvalue = Utils.getNoticeValue(split, "data.noti_to");
		String title = Utils.getNoticeValue(split, "data.noti_title");
		String message = Utils.getNoticeValue(split, "data.noti_content");
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setContentTitle(title)
		        .setContentText(message)
		        .setDefaults(Notification.DEFAULT_VIBRATE)	// 진동
		        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		        .setAutoCancel(true);
		
		if(largeIcon != null)
		mBuilder.setLargeIcon(largeIcon);
		
		// The small icon is set on every path; the system expects one for a notification.
		mBuilder.setSmallIcon(R.drawable.kpns_default_notice_symbol);
		
		// When expanded, the big-picture style repeats the title and shows the message as summary
		// text under the image.
		if(bigStyleImage != null)
		{
			NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
			bigStyle.setBigContentTitle(title);
			bigStyle.setSummaryText(message);
			bigStyle.bigPicture(bigStyleImage);
			
			mBuilder.setStyle(bigStyle);
		}
		
		// The whole raw payload is passed on so that the "popup" action can hand it to the notice
		// screen for parsing again.
		Intent intent = createIntent(context, action, actionvalue, pushData.getPayloadStr());
		
		if(intent != null)
		{
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(intent);
			// With FLAG_UPDATE_CURRENT, a pending intent that shares this transaction id gets its
			// extras replaced instead of a new one being made.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(pushData.getTransactionId(), PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		}
		
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Posting with an id that is already shown updates that notification in place.
		mNotificationManager.notify(pushData.getTransactionId(), mBuilder.build());
	}
	
	/**
	 * Same steps as the PushRequest version, but for an AdaptivePushRequest; a change to one
	 * should be made in all three methods.
	 */
	public static void createAdaptiveNotification(Context context, AdaptivePushRequest pushData, Bitmap largeIcon, Bitmap bigStyleImage)
	{
		String payload = pushData.getPayloadStr();
		String[] split = payload.split("&");		
		String action = Utils.getNoticeValue(split, "data.noti_action");	// app : 어플실행, web : 웹 주소로 이동, popup : 팝업
		String actionvalue = Utils.getNoticeValue(split, "data.noti_to");
		String title = Utils.getNoticeValue(split, "data.noti_title");
		String message = Utils.getNoticeValue(split, "data.noti_content");
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setContentTitle(title)
		        .setContentText(message)
		        .setDefaults(Notification.DEFAULT_VIBRATE)	// 진동
		        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		        .setAutoCancel(true);
		
		if(largeIcon != null)
			mBuilder.setLargeIcon(largeIcon);
		
		mBuilder.setSmallIcon(R.drawable.kpns_default_notice_symbol);
		
		if(bigStyleImage != null)
		{
			NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
			bigStyle.setBigContentTitle(title);
			bigStyle.setSummaryText(message);
			bigStyle.bigPicture(bigStyleImage);
			
			mBuilder.setStyle(bigStyle);
		}
		
		Intent intent = createIntent(context, action, actionvalue, pushData.getPayloadStr());
		
		if(intent != null)
		{
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(intent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(pushData.getTransactionId(), PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		}
		
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		mNotificationManager.notify(pushData.getTransactionId(), mBuilder.build());
	}
	
	/**
	 * Same steps again for GCMPushData, which uses the same payload keys and the same
	 * transaction-id scheme.
	 */
	public static void createAdaptiveNotification(Context context, GCMPushData pushData, Bitmap largeIcon, Bitmap bigStyleImage)
	{
		String payload = pushData.getPayloadStr();
		String[] split = payload.split("&");		
		String action = Utils.getNoticeValue(split, "data.noti_action");	// app : 어플실행, web : 웹 주소로 이동, popup : 팝업
		String actionvalue = Utils.getNoticeValue(split, "data.noti_to");
		String title = Utils.getNoticeValue(split, "data.noti_title");
		String message = Utils.getNoticeValue(split, "data.noti_content");
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setContentTitle(title)
		        .setContentText(message)
		        .setDefaults(Notification.DEFAULT_VIBRATE)	// 진동
		        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		        .setAutoCancel(true);
		
		if(largeIcon != null)
			mBuilder.setLargeIcon(largeIcon);
		
		mBuilder.setSmallIcon(R.drawable.kpns_default_notice_symbol);
		
		if(bigStyleImage != null)
		{
			NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
			bigStyle.setBigContentTitle(title);
			bigStyle.setSummaryText(message);
			bigStyle.bigPicture(bigStyleImage);
			
			mBuilder.setStyle(bigStyle);
		}
		
		Intent intent = createIntent(context, action, actionvalue, pushData.getPayloadStr());
		
		if(intent != null)
		{
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(intent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(pushData.getTransactionId(), PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		}
		
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		mNotificationManager.notify(pushData.getTransactionId(), mBuilder.build());
	}
	
	/**
	 * Maps the action to a tap intent. A null action gives an empty Intent. "app" gives the launch
	 * intent of the package named by actionValue, or an empty Intent if there is none. "popup"
	 * opens the notice screen with the payload, and "web" views actionValue as a URI. Any other
	 * action returns null, so the notification gets no content intent.
	 */
	private static Intent createIntent(Context context, String action, String actionValue, String payload)
	{
		Intent intent = null;
		
		if(action == null)
		{
			intent = new Intent();
		}
		else if(action.equals("app"))
		{
			intent = context.getPackageManager().getLaunchIntentForPackage(actionValue);
			
			if(intent != null)
				intent.setAction(Intent.ACTION_MAIN);
			else
				intent = new Intent();
		}
		else if(action.equals("popup"))
		{
			intent = new Intent("com.wellevik.pa.action.VIEW_NOTICE_ACTIVITY");
			// The popup screen reads this same "NOTI_CONTENT" extra to rebuild the notice.
			intent.putExtra("NOTI_CONTENT", payload);
			// NEW_TASK is needed to start an activity from outside one; with MULTIPLE_TASK, each
			// tapped notice opens in a separate task rather than reusing an existing one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}
		else if(action.equals("web"))
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(actionValue));
		}
		
		return intent;
	}
}
