/*
 * Launches a share of a task's copy and images to a target app, then on older platform versions
 * watches on a background thread for the target to come up so the task can be confirmed. share
 * picks a direct multi-image timeline intent for one special-cased feature with its app installed,
 * and a chooser intent otherwise; the chooser route falls back to a file-URI intent when launching
 * fails. Every successful launch calls startShareCheck, which either skips the task or starts a
 * ShareRetryRunnable. The polling thread, retry counter and stop limit are static and shared by
 * all instances.
 */
package app.task;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galrotix.sdk.task.service.TaskCheckService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaskShareManager {

    /**
     * Log prefix, also read by ShareRetryRunnable.
     */
    String tag = "TaskShare";

    public void share(Activity activity, TaskInfo info) {
        try {
            TaskBranch branch = info.getCurTaskBranch();
            TaskOffer content = info.getTaskContentBean();
            // Copy comes from the current branch and the target app from the offer; a target that
            // is not installed becomes null, so the chooser is not tied to any package.
            String shareCopy = branch.getDetail_copy();
            String shareType = content.getTarget_feature();
            String sharePkgName = content.getTarget_pkgname();
            if (!AppUtils.isAppInstalled(activity, sharePkgName)) {
                sharePkgName = null;
            }
            List<File> picList = null;
            // The first image URL is mapped through getShareImgUrl to the path for the
            // single-image route; with no URLs an empty string is passed on.
            List<String> imgUrls = AppUtils.splitList(branch.getDetail_describe_img());
            String imgUrl = "";
            if (imgUrls != null && imgUrls.size() > 0) {
                imgUrl = imgUrls.get(0);
            }
            imgUrl = info.getShareImgUrl(imgUrl);
            AdLog.info(tag + " share imgPath:" + imgUrl + " share target pkgName：" + sharePkgName);
            if("wechat".equals(shareType) && AppUtils.isAppInstalled(activity, sharePkgName)){
                // The timeline route maps every image URL, not only the first, to a local file,
                // skipping any whose mapped path is empty.
                if (imgUrls != null && imgUrls.size() > 0) {
                    picList = new ArrayList<File>();
                    for (String url : imgUrls) {
                        String localPicPath = info.getShareImgUrl(url);
                        if (!TextUtils.isEmpty(localPicPath)) {
                            picList.add(new File(localPicPath));
                        }
                    }
                }
                shareToWechatTimeline(activity, info, sharePkgName, shareCopy, picList);
            } else {
                shareViaIntent(activity, info, shareCopy, sharePkgName, imgUrl);
            }
        } catch (Exception e) {
            AdLog.error(tag + " share err:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void shareViaIntent(Activity activity, TaskInfo info, String text, String sharePkgName, String imgPath) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        if (!TextUtils.isEmpty(text)) {
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        try {
            if (!TextUtils.isEmpty(imgPath)) {
                File picFile = new File(imgPath);
                if (picFile.exists()) {
                    String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), imgPath, picFile.getName(), "");
                    sendIntent.setType("image/*");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
                }
            }
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An empty package leaves the chooser open to every handler.
            if (!TextUtils.isEmpty(sharePkgName)) {
                sendIntent.setPackage(sharePkgName);
            }
            activity.startActivity(Intent.createChooser(sendIntent, "分享到"));
            startShareCheck(activity, info, sharePkgName);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the insert or the launch retries through the file-URI route with
            // the same arguments.
            shareViaFileUri(activity, info, text, sharePkgName, imgPath);
            AdLog.error(tag + " share task is error: " + e.getMessage());
        }
    }

    /**
     * Targets a fixed component directly with no chooser; images go as a multi-send of file URIs
     * and the copy in the "Kdescription" extra, and without images the intent carries no action or
     * type.
     */
    private void shareToWechatTimeline(Activity activity, TaskInfo info, String sharePkgName, String shareCopy, List<File> picList) {
        try {
            Intent mIntent = new Intent();
            mIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
            mIntent.setPackage("com.tencent.mm");
            if (picList != null && picList.size() > 0) {
                mIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                mIntent.setType("image/*");
                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                for (File f : picList) {
                    imageUris.add(Uri.fromFile(f));
                }
                mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            }
            if (!TextUtils.isEmpty(shareCopy)) {
                mIntent.putExtra("Kdescription", shareCopy);
            }
            activity.startActivity(mIntent);
            startShareCheck(activity, info, sharePkgName);
        } catch (Exception e) {
            AdLog.error(tag + " share task is error: " + e.getMessage());
            e.printStackTrace();
        }
    }



    /**
     * Like shareViaIntent but attaches a file URI directly; a failure here is only logged, with no
     * further fallback and no share check.
     */
    private void shareViaFileUri(Activity activity, TaskInfo info, String text, String sharePkgName, String imgPath) {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        if (!TextUtils.isEmpty(text)) {
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        try {
            if (!TextUtils.isEmpty(imgPath)) {
                File picFile = new File(imgPath);
                if (picFile.exists()) {
                    sendIntent.setType("image/*");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picFile));
                }
            }
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!TextUtils.isEmpty(sharePkgName)) {
                sendIntent.setPackage(sharePkgName);
            }
            activity.startActivity(Intent.createChooser(sendIntent, "分享到"));
            startShareCheck(activity, info, sharePkgName);
        } catch (Exception e) {
            e.printStackTrace();
            AdLog.error(tag + " share task is error: " + e.getMessage());
        }
    }

    /**
     * The single polling thread; it is replaced, not joined, when a new check starts.
     */
    static Thread shareThread = null;
    public static int shareLimit = 10;
    /**
     * Misses so far, shared by all instances and the runnable; with a 5 s wait and a limit of 12,
     * polling lasts about a minute.
     */
    static int retryCount = 0;
    static int stopRetryCount = 12;

    public void startShareCheck(Activity activity, TaskInfo taskInfo, String sharePkgName) {
        try {
            // Above API 23 the task is skipped with no polling; at 23 or lower a missing target
            // app skips it, so polling runs only on API 23 or lower with the target installed.
            if (Build.VERSION.SDK_INT > 23) {
                AdLog.info(tag + " share version > 23");
                AppUtils.skipTask(taskInfo);
            } else if (Build.VERSION.SDK_INT >= 21 && !AppUtils.isAppInstalled(activity, sharePkgName)) {
                AdLog.info(tag + " share version >= 21");
                AppUtils.skipTask(taskInfo);
            } else if (!AppUtils.isAppInstalled(activity, sharePkgName)) {
                AdLog.info(tag + " share version < 21, not install target app");
                AppUtils.skipTask(taskInfo);
            } else {
                // An earlier thread reference is dropped and the counter reset before starting;
                // nothing interrupts that older thread.
                if (shareThread != null) {
                    shareThread = null;
                    retryCount = 0;
                }
                shareThread = new Thread(new ShareRetryRunnable(this, activity, sharePkgName, taskInfo));
                shareThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopShareCheck() {
        if (shareThread != null) {
            try {
                AdLog.info("task stop check share task thread");
                // Pushing the counter past the limit ends polling at the runnable's next check,
                // after its current wait.
                retryCount = stopRetryCount + 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final void waitBeforeRetry() {
        try {
            // Five seconds between polls.
            Thread.sleep(1000 * 5);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void onShareConfirmed(Activity activity, TaskInfo taskInfo) {
        try {

            // Clears the branch's experience time and stamps the start time in seconds before
            // saving the task and handing it to the check service; the shared thread and counter
            // are then cleared.
            taskInfo.getCurTaskBranch().setExprienceTime(0L);
            taskInfo.setTaskStartTime(System.currentTimeMillis() / 1000);
            TaskPoolManager.updateTaskState(taskInfo);
            TaskCheckService.addCheckTaskWithActivity(activity, taskInfo);
            TaskUtils.trackOpenTarget(taskInfo);
            shareThread = null;
            retryCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
