/*
 * Reads and writes string values in SharedPreferences files: a single fixed key in a caller-named
 * file, and several fixed keys (login id and password, migration ids, terminal UUID) in the file
 * "pref". The instance methods use the Activity given to the constructor, and the static methods
 * use whatever Context is passed in. readPreferencesData depends on the package list that the
 * constructor loads. It opens each listed package's context in turn and returns the first stored
 * value it finds. On one device model, matched by Build.DEVICE, the instance methods skip storage
 * entirely.
 */
package jp.co.bririnix.android.connect.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.R;

/**
 * 共有データ管理クラス
 *
 */
public class SharedDataManager {
    /** 履歴データ保存用のキー */
    private static final String PREFERENCES_KEY = "key";
    /** preferencesに保存する際の区切り文字 */
    private static final String PREFERENCES_DATA_SEPARATE = ",";
    /** 履歴データindex = 履歴文字列 */
    private static final int PREFERENCESDATA_INDEX_DATA = 0;
    /** 履歴データindex = 現在時間 */
    private static final int PREFERENCESDATA_INDEX_TIME = 1;
    /** 履歴データindex = 履歴数 */
    private static final int PREFERENCESDATA_INDEX_MAX  = 2;
 
    /**
     * Supplies the app's own preference files and the package contexts opened by
     * readPreferencesData.
     */
    private Activity     mActivity;
    /**
     * Static, so every new SharedDataManager replaces the list seen by all instances. It stays
     * null if the resource read fails, and then readPreferencesData always returns null.
     */
    private static String[]   mPackageNameList;

    /**
     * コンストラクタ
     *
     * @param activity
     *            Activity
     */
    public SharedDataManager(Activity activity) {
        mActivity = activity;

        try {
            // The resource holds comma-separated package names. For example "a.b,c.d" gives two
            // entries, and that order is the order readPreferencesData searches them.
            mPackageNameList = mActivity.getString(R.string.app_package_name_list).split(",");
        } catch (Exception e) {
            DebugLog.d("SharedDataManager", "SharedDataManager() error : " + e);
            mPackageNameList = null;
        }
    }

    /**
     * 共有プリファレンスデータの書き込み
     *
     * @param writeData
     *            String
     * @return true:書き込み成功、false:書き込み失敗
     */
    public boolean writePreferencesData(String writeData, String writePrefName) {
        // Stays false on the excluded device model, so the caller cannot tell a skipped write from
        // a failed one.
        boolean result = false;
        SharedPreferences.Editor editor;
        SharedPreferences        pref;
        try {
            if (!Build.DEVICE.equals("SC-02B")) {
                pref = mActivity.getSharedPreferences(writePrefName, Context.MODE_PRIVATE);
                editor = pref.edit();
                // Every file uses the same single key, so a new write replaces the previous value
                // in that file.
                editor.putString(PREFERENCES_KEY, writeData);
                // データの更新を反映する。
                editor.commit();
                // commit()'s boolean is ignored, so true only means no exception was thrown.
                result = true;
                DebugLog.d("SharedDataManager", "writePreferencesData() writeData : " + writeData);
            }
        } catch (Exception e) {
            DebugLog.d("SharedDataManager", "writePreferencesData() error : " + e);
            result = false;
        }
        return result;
    }

    /**
     * Reads only this app's own file named readPrefName, unlike readPreferencesData, which
     * searches the listed packages. Returns null when the key is absent, on the excluded device,
     * or on any exception.
     */
    public String readPreferenceData(String readPrefName) {
        String readStr = null;

        try {
            if (!Build.DEVICE.equals("SC-02B")) {
                SharedPreferences pref;
                pref = mActivity.getSharedPreferences(readPrefName, Context.MODE_PRIVATE);
                readStr = pref.getString(PREFERENCES_KEY, null);
                DebugLog.d("SharedDataManager", "readPreferencesData() readStr="+readStr);
            }
        } catch (Exception e) {
            DebugLog.d("SharedDataManager", "readPreferenceData() error : " + e);
            readStr = null;
        }
        return readStr;

    }
    
    /**
     * 共有プリファレンスデータの読み込み
     *
     * @return 取得データ（取得出来なかった場合はnull）
     */
    public String readPreferencesData(String readPrefName) {
        String readStr = null;
        SharedPreferences pref;
        Context context;
        try {
            // Both conditions must hold: not the excluded device, and a package list loaded by the
            // constructor.
            if (!Build.DEVICE.equals("SC-02B") && mPackageNameList != null) {
                DebugLog.d("SharedDataManager", "readPreferencesData() mPackageNameList.length : " + mPackageNameList.length);
                
                for (int i=0; i<mPackageNameList.length; i++) {
                    try {
                        // Flags 0 give a plain context for the other package. A package that is
                        // not installed is logged and skipped rather than ending the search.
                        context = mActivity.createPackageContext(mPackageNameList[i], 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        DebugLog.d("SharedDataManager", "readPreferencesData() not installed : " + mPackageNameList[i]);
                        continue;
                    }
                    pref = context.getSharedPreferences(readPrefName, Context.MODE_PRIVATE);
                    readStr = pref.getString(PREFERENCES_KEY, null);
                    DebugLog.d("SharedDataManager", "readPreferencesData() mPackageNameList["+i+"] : " + mPackageNameList[i]);
                    // The first non-null value wins. For example, with list "a.b,c.d", if a.b
                    // lacks the key and c.d holds "x", the result is "x". If no package has the
                    // key, the result is null.
                    if (readStr != null) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception ends the search. readStr is still null here, because the loop
            // only continues while values are null.
            DebugLog.d("SharedDataManager", "readPreferencesData() error : " + e);
        }

        DebugLog.d("SharedDataManager", "readPreferencesData() readStr : " + readStr);
        return readStr;
    }

    /*
     * 認証処理の履歴保存
     */
    public static void saveAutoInputId(Context context, String autoInputId, String autoInputPw) {
        DebugLog.d("saveAutoInputId", "autoInputId : " + autoInputId);
        // The password itself is never written to the log.
        DebugLog.d("saveAutoInputId", "autoInputPw : ***");
        // 入力値が空でなければ履歴保存
        if ((autoInputId != null && !autoInputId.equals(""))
         || (autoInputPw != null && !autoInputPw.equals(""))) {
            // Runs if either value is non-empty, and then both keys are overwritten together. For
            // example, id "" with password "p" replaces a stored id with "".
            try {
                // プリファレンス取得
                SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // All static save and load methods share the file "pref", each under its own key.
                editor.putString("connect_auto_input", autoInputId);
                editor.putString("connect_auto_input_pw", autoInputPw);
                // データの更新を反映
                editor.commit();
            } catch (Exception e) {
                // Failures are only logged; the caller gets no signal.
                DebugLog.e("saveAutoInputId", "preference save error. autoInputId : " + autoInputId);
            }
        }
    }

    
    /*
     * 機種変更移行IDの保存
     */
    public static void saveMigrationId(Context context, String migrationId) {
        DebugLog.d("saveMigrationId", "migrationId : " + migrationId);
        // 入力値が空でなければ履歴保存
        if (migrationId != null && !migrationId.equals("")) {
            // A null or empty id leaves any previously saved value untouched.
            try {
                // プリファレンス取得
                SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("migration_id", migrationId);
                // データの更新を反映
                editor.commit();
            } catch (Exception e) {
                DebugLog.e("saveMigrationId", "preference save error. saveMigrationId : " + migrationId);
            }
        }
    }

    /*
     * スマートフォン機種変更移行IDの保存
     */
    public static void saveSmartphoneMigrationId(Context context, String smartphoneMigrationId) {
        DebugLog.d("saveSmartphoneMigrationId", "smartphoneMigrationId : " + smartphoneMigrationId);
        // 入力値が空でなければ履歴保存
        if (smartphoneMigrationId != null && !smartphoneMigrationId.equals("")) {
            // Same rule as saveMigrationId: empty input keeps the old value, and errors are only
            // logged.
            try {
                // プリファレンス取得
                SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("smartphone_migration_id", smartphoneMigrationId);
                // データの更新を反映
                editor.commit();
            } catch (Exception e) {
                DebugLog.e("saveSmartphoneMigrationId", "preference save error. saveSmartphoneMigrationId : " + smartphoneMigrationId);
            }
        }
    }

    /*
     * 認証処理の履歴読込
     */
    public static String loadAutoInputId(Context context) {
        // プリファレンス取得
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // 履歴から情報取得
        return pref.getString("connect_auto_input", "");
    }

    /**
     * Like the other load methods, returns "" rather than null when nothing has been saved.
     */
    public static String loadAutoInputPw(Context context) {
        // プリファレンス取得
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // 履歴から情報取得
        return pref.getString("connect_auto_input_pw", "");
    }

    /*
     * 機種変更移行IDの読込
     */
    public static String loadMigrationId(Context context) {
        // プリファレンス取得
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // 履歴から情報取得
        return pref.getString("migration_id", "");
    }

    /*
     * スマートフォン機種変更移行IDの読込
     */
    public static String loadSmartphoneMigrationId(Context context) {
        // プリファレンス取得
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // 履歴から情報取得
        return pref.getString("smartphone_migration_id", "");
    }

    /*
     * 端末識別コードの読込
     */
    public static String loadTermUUID(Context context) {
        // プリファレンス取得
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // 履歴から情報取得
        return pref.getString("term_uuid", "");
    }

    /*
     * 端末識別コードの保存
     */
    public static boolean saveTermUUID(Context context, String termUUID) {
        // フラグ
        boolean result = true;
        // 入力値が空でなければ履歴保存
        if (termUUID != null && termUUID.length() > 0) {
            // The result stays true only for non-empty input that commits without an exception;
            // commit()'s own result is not checked.
            try {
                // プリファレンス取得
                SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("term_uuid", termUUID);
                // データの更新を反映
                editor.commit();
            } catch (Exception e) {
                DebugLog.e("saveTermUUID", "preference save error. saveTermUUID : " + termUUID);
                result = false;
            }
        } else {
            // Null or empty input returns false without touching the stored UUID.
            result = false;
        }
        return result;
    }
}
