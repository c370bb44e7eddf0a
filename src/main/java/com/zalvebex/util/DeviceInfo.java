package com.zalvebex.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalvebex.ActivityProvider;
import com.zalvebex.log.FuseLog;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Stores Android Device Information to be used during a session.
 * If you have a member that is dynamic and needs to be regenerated
 * it should be derived at the time the getter is called.
 */
public class DeviceInfo
{
	private static final String TAG = "DeviceInfo";
	@NonNull
	private final Context mContext;
	@NonNull
	private final PersistentStorage mPersistentStorage;
	@NonNull
	private final ActivityProvider mActivityProvider;
	@NonNull
	private final Rect mWindowRect;
	public final boolean isTablet;
	private final double mScreenScale;
	@NonNull
	private final String mAppName;
	private final String mAndroidId;
	@Nullable
	private String macAddress;

	public DeviceInfo(@NonNull Activity activity, @NonNull PersistentStorage storage, @NonNull ActivityProvider activityProvider) {
        // Only the application context is kept. The activity is used just inside this constructor,
        // so the window frame and display metrics below are fixed once per session.
        mContext = activity.getApplicationContext();
        mPersistentStorage = storage;
		mActivityProvider = activityProvider;

		android.graphics.Rect r = new android.graphics.Rect();
		Window w = activity.getWindow();
		w.getDecorView().getWindowVisibleDisplayFrame(r);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;

		// Pixels divided by dots per inch gives inches. For 1080x1920 at 401 dpi that is about
		// 2.69 x 4.79, a diagonal of about 5.49, which is not a tablet. A diagonal of 6.5 inches
		// or more counts as a tablet.
		double physicalHeight = displayMetrics.heightPixels / displayMetrics.ydpi;
		double physicalWidth = displayMetrics.widthPixels / displayMetrics.xdpi;
		double screenSize = Math.sqrt(Math.pow(physicalHeight, 2) + Math.pow(physicalWidth, 2));

		isTablet = screenSize >= 6.5;

		// Height and width are the full display metrics, while top and bottom come from the
		// visible frame, so the status bar is excluded only from top and bottom.
		this.mWindowRect = new DeviceInfo.Rect(height, width, r.top, r.bottom);
		this.mScreenScale = displayMetrics.density;
		ApplicationInfo appInfo = mContext.getApplicationInfo();
		String appName = mContext.getPackageManager().getApplicationLabel(appInfo).toString();
		// If the package manager gives an empty label, fall back to the label resource of the
		// application.
		if (StringUtil.isNullOrEmpty(appName)) {
			int resID = appInfo.labelRes;
			appName = mContext.getString(resID);
		}
		mAppName = appName;
		// Captured once here. getDeviceIdentifier reads ANDROID_ID again instead of using this
		// field.
		this.mAndroidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Any failure, including a null WifiManager or a null address that makes equals throw,
		// leaves macAddress null.
		try {
			WifiManager wifiManager = (WifiManager) activity.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			this.macAddress = wifiManager.getConnectionInfo().getMacAddress();

			// The placeholder MAC address is not a real one; don't use it.
			if (macAddress.equals("02:00:00:00:00:00")) {
				macAddress = null;
			}
		} catch (Exception e) {
			// The MAC address could not be read, ignore.
		}
	}

	/*
	 * Retrieves the device's Android ID
	 */
	public String getAndroidID()
	{
		return mAndroidId;
	}

	/**
	 * Returns this device's identifier.
	 * It's the ANDROID_ID converted to a UUID with UUID.nameUUIDFromBytes,
	 * or a random UUID if no usable ANDROID_ID is available.
	 * The result is cached in persistent storage and reused on later calls.
     */
	public String getDeviceIdentifier()
	{
		// A stored value always wins, so the identifier stays stable even if ANDROID_ID later
		// changes. A random UUID also stays stable once it is stored.
		String deviceID = mPersistentStorage.getValue("deviceID");
		if (null != deviceID) {
			FuseLog.v(TAG, "Using cached device identifier: " + deviceID);
			return deviceID;
		}
		
		String androidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidID != null) {
			// 9774d56d682e549c is a known bad ANDROID_ID
			if (!androidID.equals("9774d56d682e549c")) {
				try {
					// nameUUIDFromBytes is deterministic, so the same ANDROID_ID always maps to
					// the same UUID.
					deviceID = UUID.nameUUIDFromBytes((androidID).getBytes("utf8")).toString();
					FuseLog.i(TAG, "Using UUID from Android ID: " + androidID + " -> " + deviceID);
				}
				catch (UnsupportedEncodingException e) {
					// Doesn't happen on Android
				}
			}
		}
		// If deviceID is still null then generate a new UUID
		if (deviceID == null) {
			deviceID = UUID.randomUUID().toString();
			FuseLog.i(TAG, "Using generated UUID: " + deviceID);
		}
		// Stored on every path that reaches here, including the random fallback.
		mPersistentStorage.setValue("deviceID", deviceID);

		return deviceID;
	}

	/*
	 * Retrieves the the game version from the android manifest
	 */
	public String getGameVersion()
	{
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			return packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			FuseLog.e(TAG, "Could not retrieve game version from the manifest", e);
			return "unknown";
		}
	}

	/**
	 * Does the application want Fuse to use SSL?
	 * @return boolean if SSL should be used
     */
	public boolean useSSL() {
		PackageManager pm = mContext.getPackageManager();
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			// A missing meta-data bundle or key means SSL is off.
			boolean useSSL = metaData != null && metaData.getBoolean("com.zalvebex.usessl", false);
			if (useSSL) {
				Log.i("FuseSDK", "SSL has been enabled");
			}
			return useSSL;
		}
		catch (PackageManager.NameNotFoundException e) {
			FuseLog.e(TAG, "Could not get package info for expected package name", e);
			return false;
		}
	}

	/**
	 *  Get the build user as reported by the OS
	 */
	public String getBuildUser()
	{
		// This is the build's user name, not a name the device owner chose.
		return Build.USER;
	}
	
	/**
	 *  Get the Device's Model name as defined by the OS
	 */
	public String getDeviceModel()
	{
		return Build.MODEL;
	}
	
	/**
	 *  Get the Device's Hardware name
	 */
	public String getDeviceHardwareName()
	{
		return Build.HARDWARE;
	}
	
	/**
	 *  Get the SDK Level
	 */
	public String getDeviceSDKLevel()
	{
		return String.valueOf(Build.VERSION.SDK_INT);
	}
	
	/**
	 * Get the device's current language 
	 */
	public String getLocaleLanguage()
	{
		// Read on every call, so a locale change while running is picked up.
		return mContext.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * Get the device's current country
	 */
	public String getLocaleCountry()
	{
		return mContext.getResources().getConfiguration().locale.getCountry();
	}

	/**
	 * Information about the screen
	 */
	public static class Rect {
		public Rect(int height, int width, int top, int bottom) {
			this.height = height;
			this.width = width;
			this.top = top;
			this.bottom = bottom;
		}
		public final int height;
		public final int width;
		public final int top;
		public final int bottom;
	}

	/**
	 * The same object captured at construction; it is not refreshed on rotation or resize.
	 */
	public Rect getVisibleWindowSize() {
		return mWindowRect;
	}

	/**
	 * Does the current device have a flag saying it's connected to WIFI
	 * 
	 * @return True if the device is connected to WIFI
     */
	public boolean isConnectedToWifi() {

		// A SecurityException, for example when network state permission is missing, is reported
		// as not connected.
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo netInfo = cm.getActiveNetworkInfo();
			return netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (SecurityException ex) {
			FuseLog.w(TAG, "Could not determine if connected to wifi", ex);
		}
		return false;
	}

	/**
	 * Is the device connected to an internet connection?
	 *
	 * @return true if connected to the internet
     */
	public boolean isConnectedToInternet() {

		try {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo netInfo = cm.getActiveNetworkInfo();
			return netInfo != null && netInfo.isConnected();
		} catch (SecurityException ex) {
			FuseLog.w(TAG, "Could not determine if connected to internet", ex);
		}
		return false;
	}

	/**
	 * Get the user agent of the web view default in this device.
	 * 
	 * @return the user agent, or null if it could not be determined
	 */
	public String getUserAgent() {
		String userAgent = null;

		/*
		 * From API level 17 the default user agent is available through
		 * WebSettings.getDefaultUserAgent(); otherwise fall back to
		 * creating a WebView.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				userAgent = WebSettings.getDefaultUserAgent(mContext);
			} catch (Exception ex) {
				FuseLog.d(TAG, "Could get not user agent through WebSettings.getDefaultUserAgent");
			}
		}

		// This branch runs below API 17 and also when getDefaultUserAgent threw or returned null.
		if (userAgent == null) {
			try {
				userAgent = new WebView(mContext).getSettings().getUserAgentString();
			} catch (Exception ex) {
				FuseLog.d(TAG, "Could get not user agent through new WebView(activity).getSettings().getUserAgentString();");
			}
		}
		return userAgent;
	}

	/**
	 * Retrieves the application bundle name
	 * @return package name of the application
     */
	public String getApplicationBundleName() {
		return mContext.getApplicationContext().getPackageName();
	}

	public double getScreenScale() {
		return mScreenScale;
	}

	@Nullable
	public String getMacAddress() {
		return macAddress;
	}

	@NonNull
	public String getAppName() {
		return mAppName;
	}
}
