/*
 * Reads operator, country and network facts for one SIM slot. forSlot finds the active
 * subscription in the slot and returns a TelephonyManager bound to it, or null when there is no
 * telephony service, no subscription, or the lookup throws. Every public getter turns that null,
 * and any null value, into "", so callers never see null.
 */
package app.task;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * Per-slot SIM and network facts. Each returns "" when the slot is empty or the lookup is not
 * allowed.
 */
public class SimInfo {

    /**
     * slot is the SIM slot index passed to getActiveSubscriptionInfoForSimSlotIndex. Any
     * exception, not only a missing permission, ends in null.
     */
    private static TelephonyManager forSlot(Context context, int slot) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return null;
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // An empty slot yields null here, so every getter returns "" for it.
            SubscriptionInfo info = sm == null ? null : sm.getActiveSubscriptionInfoForSimSlotIndex(slot);
            if (info == null) return null;
            // The manager returned is tied to that subscription, so the getters report this slot
            // rather than the default SIM.
            return tm.createForSubscriptionId(info.getSubscriptionId());
        } catch (Exception e) {
            // No READ_PHONE_STATE permission: the slot can't be read.
            return null;
        }
    }

    private static String nonNull(String s) {
        // Used by every getter so a null from the platform becomes "" just like an unreadable
        // slot.
        return s == null ? "" : s;
    }

    public static String getSimOperatorName(Context context, int slot) {
        TelephonyManager tm = forSlot(context, slot);
        // Both an unreadable slot and a null name come out as "", so callers cannot tell them
        // apart.
        return tm == null ? "" : nonNull(tm.getSimOperatorName());
    }

    public static String getNetworkOperatorName(Context context, int slot) {
        TelephonyManager tm = forSlot(context, slot);
        return tm == null ? "" : nonNull(tm.getNetworkOperatorName());
    }

    public static String getSimCountryIso(Context context, int slot) {
        TelephonyManager tm = forSlot(context, slot);
        return tm == null ? "" : nonNull(tm.getSimCountryIso());
    }

    public static String getNetworkCountryIso(Context context, int slot) {
        TelephonyManager tm = forSlot(context, slot);
        return tm == null ? "" : nonNull(tm.getNetworkCountryIso());
    }

    public static String getSimOperator(Context context, int slot) {
        TelephonyManager tm = forSlot(context, slot);
        return tm == null ? "" : nonNull(tm.getSimOperator());
    }

    public static String getNetworkOperator(Context context, int slot) {
        TelephonyManager tm = forSlot(context, slot);
        return tm == null ? "" : nonNull(tm.getNetworkOperator());
    }
}
