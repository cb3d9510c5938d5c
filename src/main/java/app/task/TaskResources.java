/*
 * Fixed English texts for the offer wall, plus parsing of a task's content JSON. Each text getter
 * returns a constant, and two of them reuse another getter's value. parseContentJson chooses the
 * block for one language, or falls back to the whole object.
 */
package app.task;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The offer wall's fixed texts, and the reading of a task's per-language content JSON.
 */
public class TaskResources {

    public static String getEarnRewards() {
        return "Earn";
    }

    public static String getEarnRewardsText() {
        // Returns the same text as getEarnRewards.
        return getEarnRewards();
    }

    public static String getRunningTip() {
        return "In progress";
    }

    public static String getFinishedTip() {
        return "Completed";
    }

    public static String getTaskDescTips() {
        return "Task description";
    }

    public static String getTaskPicDescTips() {
        return "How to do it";
    }

    public static String getDefaultRewardName() {
        return "Coins";
    }

    public static String getDefaultTitle() {
        return "Free Rewards";
    }

    public static String getHeadTitle() {
        // Returns the same text as getDefaultTitle.
        return getDefaultTitle();
    }

    public static String getHeadDetail() {
        return "Complete tasks to earn free rewards";
    }

    public static String getCopyButtonText() {
        return "Copy";
    }

    public static String getCopySuccessMessage() {
        return "Copied to clipboard";
    }

    public static String getCongratulationText() {
        return "Congratulations!";
    }

    public static String getButtonText() {
        return "OK";
    }

    public static String getRewardsMsgPrefix() {
        return "You got ";
    }

    /**
     * The content object for the language: the sub-object under langType when there is one,
     * otherwise the whole object; null for text that is not a JSON object.
     */
    public static JSONObject parseContentJson(String json, String langType) {
        // Empty or null input returns null without logging.
        if (TextUtils.isEmpty(json)) return null;
        try {
            JSONObject obj = new JSONObject(json);
            if (!TextUtils.isEmpty(langType)) {
                // optJSONObject gives null when the key is missing or holds no object. Example:
                // for {"en":{"t":"a"},"t":"b"}, "en" returns {"t":"a"} and "fr" returns the whole
                // object.
                JSONObject lang = obj.optJSONObject(langType);
                if (lang != null) return lang;
            }
            return obj;
        } catch (Exception e) {
            // Bad JSON is only logged at info level and returns null, the same as empty input.
            AdLog.info("TaskResources parseContentJson bad json: " + e.getMessage());
            return null;
        }
    }
}
