/*
 * Stores one device id in several places and reads it back by majority vote, alongside small
 * static helpers for app version, manifest metadata, display and device facts. setCachedDeviceId
 * writes the id to shared preferences, a one-row SQLite table and a ".fnid" file in each app-owned
 * writable directory. getCachedDeviceId reads every copy back and returns the value seen most
 * often, so losing or corrupting some copies does not change the result. The reflective id lookup
 * and the hardware JSON are computed once and memoised in static fields. advertisingIdInfo is
 * package-visible and only read here.
 */
package com.fensatec.midplat.core;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.Keep;
import androidx.core.content.pm.PackageInfoCompat;

import com.fensatec.midplat.core.logger.ILogger;
import com.fensatec.midplat.core.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@Keep
public class MidPlatCoreNative {
  /**
   * Created lazily by getDBHelper with double-checked locking; volatile so another thread never
   * sees a partly built helper.
   */
  private static volatile DeviceIdSQLHelper dbHelper;
  /**
   * Memo for getAdjustId: null means not resolved yet or the last lookup threw, "" means the class
   * is absent or returned null.
   */
  private static String adjustId = null;
  /**
   * Never assigned in this class; getAdvertisingIdInfo maps null to "" until something in the
   * package sets it.
   */
  static String advertisingIdInfo = null;
  /**
   * Memo for getHardwareInfo; set to "" after a failed build so that build is not retried.
   */
  static String hardwareInfo = null;
  private static ILogger logger = Logger.getLogger(MidPlatCoreNative.class);

  private static class DeviceIdSQLHelper extends SQLiteOpenHelper {
    private static final String DBName = ".MidPlat";
    private static final int DBVersion = 1;

    public DeviceIdSQLHelper(final Context ctx) {
      // On corruption the database file is deleted, so the next open recreates an empty table
      // through onCreate and getDeviceIdFromDb returns null until the id is written again.
      super(ctx, DBName, null, DBVersion, new DatabaseErrorHandler() {
        @Override
        public void onCorruption(SQLiteDatabase db) {
          try {
            db.close();
          } catch (Throwable ignored) {
            logger.debug(ignored);
          }
          ctx.deleteDatabase(DBName);
        }
      });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // The table has no key; writeDeviceIdToDb keeps it at one row by deleting before each
      // insert.
      db.execSQL("create table device_id_storage (device_id varchar(128))");
    }

    /**
     * Empty, so raising DBVersion would leave the existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }

  /**
   * "unknown" is returned only when the package lookup fails; a null versionName is passed through
   * as is.
   */
  public static String getApplicationVersionName() {
    String versionName = "unknown";
    Context context = MidPlat.getApplicationContext();
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo = null;
    try {
      packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException ex) {
      logger.warn(ex);
    }
    return versionName;
  }

  /**
   * PackageInfoCompat returns the full long version code, major bits included; 1 is the fallback
   * when the lookup fails.
   */
  public static long getApplicationVersionCode() {
    long versionCode = 1;
    Context context = MidPlat.getApplicationContext();
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo = null;
    try {
      packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      versionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
    } catch (PackageManager.NameNotFoundException ex) {
      logger.warn(ex);
    }
    return versionCode;
  }

  /**
   * Returns "" if the package lookup fails, but null when the key is missing from the metadata
   * bundle or the manifest has no metadata.
   */
  public static String readApplicationMetaData(String key) {
    String result = "";
    Context context = MidPlat.getApplicationContext();
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo = null;
    try {
      // Without GET_META_DATA, applicationInfo.metaData stays null and every key would read as
      // null.
      packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = packageInfo.applicationInfo.metaData;
      result = bundle == null ? null : bundle.getString(key);
    } catch (PackageManager.NameNotFoundException ex) {
      logger.warn(ex);
    }
    return result;
  }

  /**
   * Treats any shortfall of the app's display size against the physical size as a navigation bar.
   * Example: real 1080x2340 against app 1080x2214 gives a height gap of 126, so true. Below API 17
   * realMetrics stays zero, both gaps are negative, and the result is false.
   */
  public static boolean hasNavigationBar() {
    final Display display = MidPlat.getUnityActivity().getWindowManager().getDefaultDisplay();
    DisplayMetrics realMetrics = new DisplayMetrics();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      display.getRealMetrics(realMetrics);
    }

    final int realHeight = realMetrics.heightPixels;
    final int realWidth = realMetrics.widthPixels;

    DisplayMetrics appMetrics = new DisplayMetrics();
    display.getMetrics(appMetrics);
    final int appWidth = appMetrics.widthPixels;
    final int appHeight = appMetrics.heightPixels;

    return realWidth - appWidth > 0 || realHeight - appHeight > 0;
  }

  /**
   * Milliseconds since boot including deep sleep, unaffected by wall-clock changes.
   */
  public static long getUptime() {
    return SystemClock.elapsedRealtime();
  }

  public static String getAdjustId() {
    if (adjustId == null) {
      try {
        // Reflection lets this run when the SDK class is not on the classpath.
        final Class adjustClass = Class.forName("com.adjust.sdk.Adjust");
        adjustId = (String)adjustClass.getMethod("getAdid").invoke(adjustClass);
        if (adjustId == null) {
          adjustId = "";
        }
      } catch (ClassNotFoundException ex) {
        logger.debug("Adjust sdk not found");
        adjustId = "";
      } catch (Throwable ignored) {
        logger.debug(ignored);
      }
    }
    logger.debug("got adjust id: " + adjustId);
    return adjustId == null ? "" : adjustId;
  }

  public static String getAdvertisingIdInfo() {
    logger.debug("got advertisingIdInfo: " + advertisingIdInfo);
    return advertisingIdInfo == null ? "" : advertisingIdInfo;
  }

  @SuppressWarnings("deprecated")
  @SuppressLint({"HardwareIds", "deprecated"})
  public static String getHardwareInfo() {
    if (hardwareInfo == null) {
      try {
        // If reading the secure setting fails, androidId stays "" and the JSON is still built.
        String androidId = "";
        try {
          final ContentResolver cr = MidPlat.getApplicationContext().getContentResolver();
          androidId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
          logger.warn(t);
        }
        JSONObject jo = new JSONObject();
        jo.put("androidId", androidId);
        jo.put("SERIAL", Build.SERIAL);
        jo.put("BOARD", Build.BOARD);
        jo.put("BRAND", Build.BRAND);
        jo.put("DEVICE", Build.DEVICE);
        jo.put("DISPLAY", Build.DISPLAY);
        jo.put("HARDWARE", Build.HARDWARE);
        jo.put("MANUFACTURER", Build.MANUFACTURER);
        jo.put("MODEL", Build.MODEL);
        jo.put("PRODUCT", Build.PRODUCT);
        hardwareInfo = jo.toString();
        logger.debug("hardwareInfo: " + hardwareInfo);
      } catch (Throwable ignored) {
        logger.warn(ignored);
        // Caching "" makes later calls return it without rebuilding.
        hardwareInfo = "";
      }
    }
    return hardwareInfo == null ? "" : hardwareInfo;
  }

  /**
   * Returns null when no store holds a nonempty id.
   */
  public static String getCachedDeviceId() {
    String result = null;
    final List<String> gotDeviceIdList = new ArrayList<String>();
    Context context = MidPlat.getApplicationContext();
    SharedPreferences sp = context.getSharedPreferences("MidPlat", Context.MODE_PRIVATE);
    String sharedPreferencesDeviceId = sp.getString("cachedDeviceId", null);
    if (sharedPreferencesDeviceId != null && !sharedPreferencesDeviceId.isEmpty()) {
      gotDeviceIdList.add(sharedPreferencesDeviceId);
    }
    logger.debug("SharedPreferences deviceId " + sharedPreferencesDeviceId);

    String dbDeviceId = getDeviceIdFromDb(context);
    if (dbDeviceId != null && !dbDeviceId.isEmpty()) {
      gotDeviceIdList.add(dbDeviceId);
    }
    logger.debug("db deviceId " + dbDeviceId);

    // Each directory is read separately, so the same id in three files counts as three votes.
    Set<String> writablePaths = getWritablePaths(context);
    for (String writablePath : writablePaths) {
      logger.debug("path: " + writablePath);
      String deviceId = readDeviceIdFromPath(writablePath);
      if (deviceId != null && !deviceId.isEmpty()) {
        gotDeviceIdList.add(deviceId);
      }
    }

    // 从多处收集到的设备 id
    logger.debug("gotDeviceIdList: " + Arrays.deepToString(gotDeviceIdList.toArray(new String[0])));

    // 统计每个设备 id 出现的次数
    Map<String, Integer> deviceIdCountMap = new HashMap<String, Integer>();
    // Counts occurrences; for example [A, A, B] gives {A=2, B=1}.
    for (String gotDeviceId : gotDeviceIdList) {
      if (deviceIdCountMap.containsKey(gotDeviceId)) {
        Integer count = deviceIdCountMap.get(gotDeviceId);
        if (count != null) {
          deviceIdCountMap.put(gotDeviceId, count + 1);
        } else {
          deviceIdCountMap.put(gotDeviceId, 1);
        }
      } else {
        deviceIdCountMap.put(gotDeviceId, 1);
      }
    }

    // 只有一个设备 id
    if (deviceIdCountMap.keySet().size() == 1) {
      for (Map.Entry<String, Integer> entry : deviceIdCountMap.entrySet()) {
        result = entry.getKey();
        break;
      }
      return result;
    }

    // 有多个设备 id, 取出现次数最多的一个
    int maxCount = 0;
    for (Map.Entry<String, Integer> entry : deviceIdCountMap.entrySet()) {
      int count = entry.getValue().intValue();
      if (count > maxCount) {
        maxCount = count;
        result = entry.getKey();
      }
    }
    return result;
  }

  /**
   * deviceId must be non-null, because the file loop calls deviceId.equals after the preferences
   * and database have already been written.
   */
  public static void setCachedDeviceId(String deviceId) {
    Context context = MidPlat.getApplicationContext();

    SharedPreferences sp = context.getSharedPreferences("MidPlat", Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = sp.edit();
    editor.putString("cachedDeviceId", deviceId);
    editor.apply();
    editor.commit();
    logger.debug("write to SharedPreferences done.");

    writeDeviceIdToDb(context, deviceId);

    Set<String> writablePaths = getWritablePaths(context);
    for (String writablePath : writablePaths) {
      logger.debug("path: " + writablePath);
      // Only files whose content differs are rewritten; a missing or unreadable file reads as null
      // and is always rewritten.
      if (!deviceId.equals(readDeviceIdFromPath(writablePath))) {
        writeDeviceIdToPath(deviceId, writablePath);
      }
    }
  }

  /**
   * A set drops duplicates when two directories resolve to the same absolute path.
   */
  private static Set<String> getWritablePaths(Context context) {
    Set<String> writablePaths = new HashSet<String>();
    writablePaths.add(context.getFilesDir().getAbsolutePath());
    writablePaths.add(context.getCacheDir().getAbsolutePath());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      File[] extCacheDirs = context.getExternalCacheDirs();
      // An entry is null while its volume is unmounted or removed; those are skipped.
      if (extCacheDirs != null && extCacheDirs.length > 0) {
        for (File extCacheDir : extCacheDirs) {
          if (extCacheDir != null) {
            writablePaths.add(extCacheDir.getAbsolutePath());
          }
        }
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The no-backup directory is excluded from automatic backup.
      writablePaths.add(context.getNoBackupFilesDir().getAbsolutePath());
    }
    return writablePaths;
  }

  /**
   * Even for reading, the directory must be writable, so a copy in a read-only directory counts as
   * absent.
   */
  private static String readDeviceIdFromPath(String path) {
    File dir = new File(path);
    if (!dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
      return null;
    }

    File deviceIdFile = new File(path + File.separator + ".fnid");
    if (!deviceIdFile.exists() || !deviceIdFile.isFile() || !deviceIdFile.canRead()) {
      return null;
    }

    String result = null;
    FileInputStream fis = null;
    try {
      byte[] bytes = new byte[256];
      fis = new FileInputStream(deviceIdFile);
      // A single read of at most 256 bytes is taken. A longer file is truncated, and an empty one
      // returns null.
      int len = fis.read(bytes);
      if (len > 0) {
        result = new String(bytes, 0, len, Charset.forName("UTF-8"));
        logger.warn("got device id: " + result + " path: " + deviceIdFile.getAbsolutePath());
      }
    } catch (Throwable ignored) {
      logger.debug(ignored);
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (Throwable ignored) {
          // 忽略关闭失败
        }
      }
    }
    return result;
  }

  private static void writeDeviceIdToPath(String deviceId, String path) {
    File dir = new File(path);
    if (!dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
      return;
    }

    File deviceIdFile = new File(path + File.separator + ".fnid");
    // A previous write left the file read-only, so it is made writable and deleted before a fresh
    // file is created.
    if (deviceIdFile.exists()) {
      if (!deviceIdFile.canWrite()) {
        deviceIdFile.setWritable(true, true);
      }
      deviceIdFile.delete();
    }

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(deviceIdFile);
      fos.write(deviceId.getBytes(Charset.forName("UTF-8")));
      fos.flush();
      logger.debug("write device id: " + deviceId + " path: " + deviceIdFile.getAbsolutePath());
    } catch (Throwable ignored) {
      logger.debug(ignored);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (Throwable ignored) {
          // 忽略关闭失败
        }
      }
    }

    // Runs even when the write threw, so a partly written file is also locked read-only.
    deviceIdFile.setReadOnly();
  }

  /**
   * The context from the first call is kept by the helper for its whole lifetime.
   */
  private static DeviceIdSQLHelper getDBHelper(Context context) {
    if (dbHelper == null) {
      synchronized(MidPlatCoreNative.class) {
        if (dbHelper == null) {
          dbHelper = new DeviceIdSQLHelper(context);
        }
      }
    }
    return dbHelper;
  }

  /**
   * Returns the first row's id, or null on an empty table or any error. The database is closed
   * after every call, so each call reopens it.
   */
  private static String getDeviceIdFromDb(Context context) {
    String result = null;
    DeviceIdSQLHelper dbHelper = getDBHelper(context);
    SQLiteDatabase db = null;
    Cursor cursor = null;
    try {
      db = dbHelper.getWritableDatabase();
      cursor = db.rawQuery("select device_id from device_id_storage", new String[0]);
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        final int columnIndex = cursor.getColumnIndex("device_id");
        result = cursor.getString(columnIndex);
      }
    } catch (Throwable ex) {
      logger.error(ex);
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
      if (db != null) {
        db.close();
      }
    }

    return result;
  }

  private static void writeDeviceIdToDb(Context context, String deviceId) {
    DeviceIdSQLHelper dbHelper = getDBHelper(context);
    SQLiteDatabase db = null;
    try {
      db = dbHelper.getWritableDatabase();
      // Deleting before inserting keeps exactly one row, so the first-row read in
      // getDeviceIdFromDb sees the latest id.
      db.execSQL("delete from device_id_storage");
      db.execSQL("insert into device_id_storage(device_id) values(?)", new String[] { deviceId });
    } catch (Throwable ex) {
      logger.error(ex);
    }
    finally {
      if (db != null) {
        db.close();
      }
    }
  }

}
