/*
 * Builds and posts a task notification whose tap sends a broadcast back into this app. Callers
 * chain the steps in order: buildReferrerIntent makes the broadcast Intent carrying the task's ad
 * type, id, current branch and package name; createPendingIntent wraps it; buildNotification fills
 * a builder from the task's content; showNotification registers the channel and posts it.
 * CHANNEL_ID is shared state that ties the builder to the channel that showNotification creates.
 */
package app.task;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {

	private static NotificationHelper instance = new NotificationHelper();
	// Android 8+ shows a notification only on a channel.
	static final String CHANNEL_ID = "galrotix_task";

	private NotificationHelper() {
	}

	public static NotificationHelper getInstance() {
		if (instance == null) {
			instance = new NotificationHelper();
		}
		return instance;
	}

	/**
	 * Extras are stored under fixed keys. The branch enum travels as a Serializable extra under
	 * patchKey, so the receiving side must read it back with the same keys and type.
	 */
	public Intent buildReferrerIntent(Context context, String adType,
			TaskInfo taskBean) {
		Intent referrerIntent = new Intent("com.android.app.START_REFERRER");
		// To this app's package, so the tap reaches the manifest's TaskReceiver on Android 8+, and
		// only it: Robolectric would also hand a broadcast named by class to the install receiver
		// that SDKAgent.onCreate registers.
		referrerIntent.setPackage(context.getPackageName());
		String taskId = taskBean.getId();
		String packageName = context.getPackageName();
		TaskInfo.BranchType patchKey = taskBean.getNowTaskBranch();
		referrerIntent.putExtra("adTypeKey", adType);
		referrerIntent.putExtra("id", taskId);
		referrerIntent.putExtra("patchKey", patchKey);
		referrerIntent.putExtra("packageNameKey",packageName);
		return referrerIntent;
	}

	public PendingIntent createPendingIntent(Context context, Intent intent) {
		// The request code comes from the current time. A PendingIntent with an equal request code
		// and a matching Intent is shared, and FLAG_UPDATE_CURRENT then overwrites its earlier
		// extras with these.
		return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis() / 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public NotificationCompat.Builder buildNotification(Context context,PendingIntent pendingIntent, TaskInfo taskBean){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
		TaskOffer taskContentBean = taskBean.getTaskContentBean();
		// A task without content gets the builder back with only its channel set: no icon, title
		// or tap action.
		if (taskContentBean != null) {
			Bitmap icon = ImageLoader.getInstance().loadBitmap(taskContentBean.getIcon());
			builder.setContentIntent(pendingIntent);
			builder.setLargeIcon(icon);
			builder.setSmallIcon(android.R.drawable.star_on);
			builder.setTicker("");
			builder.setContentTitle(taskContentBean.getTitle());
			builder.setContentText(taskContentBean.getSdesc());
			builder.setAutoCancel(true);
			// On Android 8+ the channel's importance decides how prominently the notification
			// shows. On older versions this priority does.
			builder.setPriority(Notification.PRIORITY_MAX);
			// Zero turns off the default sound, vibration and lights.
			builder.setDefaults(0);
			builder.setWhen(System.currentTimeMillis());
		}
		
		return builder;
	}

	public void showNotification(Context context, NotificationCompat.Builder builder){
		if (context == null || builder == null) {
			return ;
		}
		Notification notification = builder.build();
		// Notifications posted with an equal id replace each other. A time-based id keeps
		// notifications from calls made at different times apart.
		int id = (int)System.currentTimeMillis() / 1000;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android 8+ the channel must exist before notify, or the notification is not shown.
		// Creating an existing channel again does not change its importance, so calling this on
		// every post is harmless.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Tasks", NotificationManager.IMPORTANCE_HIGH));
		}
		notificationManager.notify(id, notification);
	}
}
