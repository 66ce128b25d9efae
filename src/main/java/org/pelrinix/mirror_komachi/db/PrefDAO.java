/*
 * Reads and writes the review prompt flag, the launch count and the ad counter in the shared
 * preferences obtained from PrefBase, with each setter committing at once. The ad counter is read
 * under one key with two defaults, 1 from getAidCount and 0 from getZeroAidCount. This lets
 * MainActivity both cycle the counter and tell whether it was ever stored.
 */
package org.pelrinix.mirror_komachi.db;

import android.content.Context;
import android.content.SharedPreferences;

import org.pelrinix.mirror_komachi.lib.db.PrefBase;

public class PrefDAO extends PrefBase {

    // サンプルアプリ共通項目
    private static final String ASK_REVIEW = "AskReview";
    private static final String BOOT_COUNT = "BootCount";

    // サンプルアプリ別項目
    private static final String AID_COUNT = "aid_count";

    /*
     *  サンプルアプリ共通項目
     */

    /**
     * AskReviewフラグを取得
     * @param context コンテキスト
     * @return AskReviewフラグ(未保存ならtrue)
     */
    public static boolean getAskReview(Context context) {
        SharedPreferences pref = getSettings(context);
        // Defaults to true, so the review dialog is allowed until a button clears the flag.
        return pref.getBoolean(ASK_REVIEW, true);
    }

    /**
     * 起動回数を取得
     * @param context コンテキスト
     * @return 起動回数(未保存なら0)
     */
    public static int getBootCount(Context context) {
        SharedPreferences pref = getSettings(context);
        
        return pref.getInt(BOOT_COUNT, 0);
    }

    /**
     * AskReviewフラグを保存
     * @param context コンテキスト
     * @param bool AskReviewフラグ
     */
    public static void setAskReview(Context context, boolean bool) {

        // 設定を保存
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(ASK_REVIEW, bool);
        // commit writes synchronously, so the value is stored before the next launch reads it.
        editor.commit();
    }

    /**
     * 起動回数を保存
     * @param context コンテキスト
     * @param count 起動回数
     */
    public static void setBootCount(Context context, int count) {

        // 設定を保存
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(BOOT_COUNT, count);
        editor.commit();
    }

    /*
     * サンプルアプリ別項目
     */

    public static int getAidCount(Context context) {
        SharedPreferences pref = getSettings(context);
        
        // Default 1 makes the first launch show the ad, since showAid shows it when the count mod
        // 3 is 1.
        return pref.getInt(AID_COUNT, 1);
    }

    public static int getZeroAidCount(Context context) {
        SharedPreferences pref = getSettings(context);
        
        return pref.getInt(AID_COUNT, 0);
    }

    public static void setAidCount(Context context, int count) {

        // 設定を保存
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(AID_COUNT, count);
        editor.commit();
    }
}
