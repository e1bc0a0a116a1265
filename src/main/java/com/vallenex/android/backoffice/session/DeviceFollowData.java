/*
 * Gathers device identity and network details for a session and serializes them as {"device":
 * {...}} JSON. The constructor copies the DeviceType strings, reads the app version and resolves a
 * MAC address through a fallback chain: the value stored in default SharedPreferences, then
 * WifiManager, then /sys/class/net/wlan0 and eth0, and finally one generated from the Android ID.
 * Each successful step persists its result through setMacAddress, so later instances reuse it. The
 * uuid is derived from the MAC unless a client sets one, getDefaultClientCasId hashes that uuid,
 * and the remaining fields are plain values read back by toJSON.
 */
package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Security;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFollowData 
{

	private static final String TAG = DeviceFollowData.class.getSimpleName();
	/**
	 * SharedPreferences key under which a resolved MAC is persisted.
	 */
	private static final String STORED_MAC_KEY = "RETRIEVED_MAC_ADDRESS";
	/**
	 * A MAC value the code will not keep: a stored copy is deleted, and a WifiManager result equal
	 * to it is replaced by one generated from the Android ID.
	 */
	private static final String INVALID_MAC = "02:00:00:00:00:00";
	
	/**
	 * For each device kind, the strings sent as platform, follow type and middleware argument,
	 * plus an integer for analytics; FIRE_TV reuses TABLET's strings and differs only in that
	 * integer.
	 */
	public enum DeviceType 
	{
		TABLET("Android", "tablet", "AndroidTablet", 5), 
		PHONE("Android", "phone", "AndroidPhone", 4),
		ANDROID_STB("Android", "android_stb", "AndroidStb", 1),	
		FIRE_TV("Android", "tablet", "AndroidTablet", 11); // fire TV is also listed as a generic android tablet
		
		private final String platform;
		private final String followArgType;
		private final String mwArg;
		private final int analyticsSubsystemType;

		private DeviceType(String platform, String followArg, String mwArg, int analyticsSubsystemType) 
		{
			this.platform = platform;
			this.followArgType = followArg;
			this.mwArg = mwArg;
			this.analyticsSubsystemType = analyticsSubsystemType;
		}
		
		public String getPlatform() 
		{
			return platform;
		}
		
		public String getFollowArgType() 
		{
			return followArgType;
		}

		public String getMwArg()
		{
			return mwArg;
		}

		public int getAnalyticsSubsystemType() 
		{
			return analyticsSubsystemType;
		}
	}

	private final String deviceFollowArgType;
	private final String deviceMwArgType;
	private final String devicePlatform;
	
	private String deviceName = null;
	/**
	 * Read from Build.MANUFACTURER when the object is created.
	 */
	private String deviceBrand = Build.MANUFACTURER;
	private String version;
	private String macAddress = null;
	private String platformVersion;
	private String ipAddress;
	private boolean dhcp = true;
	/**
	 * Set from the MAC by setUuid(), or directly by setUuid(String); stays null if neither
	 * succeeds.
	 */
	private String uuid = null;
	private String deviceModel;
	private String externalIp;
	private String externalPort;
	private long startDate;
	private boolean status;
	private String clientCasId;
	
	public DeviceFollowData(Context ctx, DeviceType deviceType) 
	{
		
		deviceFollowArgType = deviceType.getFollowArgType();
		deviceMwArgType = deviceType.getMwArg();
		devicePlatform = deviceType.getPlatform();
				
		// Package manager
		try 
		{
			PackageManager manager = ctx.getPackageManager();
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			version = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			// Missing package info falls back to "Unknown".
			version = "Unknown";
		}
		
		macAddress = getStoredMacAddress(ctx);
		
		// Each step runs only when the one before it failed, so the chain stops at the first
		// source that yields a MAC.
		if (macAddress == null)							// if not already set, first try to get it from context/manager
			if (!setMacFromContext(ctx))				// then try to grab from active network interface
				if (!setMacFromInterface(ctx, "wlan0"))	// for wireless device
					if (!setMacFromInterface(ctx, "eth0"))		// for interface on stb
						setMacFromAndroidId(ctx);				// finally from android id
		
		platformVersion = android.os.Build.VERSION.RELEASE;

		ipAddress = null;
		
		try 
		{
			// Throws only when no MAC was found, in which case uuid stays null.
			setUuid();
		}
		catch (IllegalAccessException e)
		{
			// do nothing - leave the uuid empty unless explicitly set by client
		}
		
		deviceModel = android.os.Build.MODEL;
		externalIp = null;
		externalPort = null;
		
		// Milliseconds since the epoch at construction.
		startDate = System.currentTimeMillis();
		
		status = true;
	}
	
	public boolean hasMacAddress()
	{
		return macAddress != null;
	}
	
	public DeviceFollowData setDeviceName(String name) 
	{
		this.deviceName = name;
		return this;
	}
	
	public String getDeviceName() 
	{
		return deviceName;
	}
	
	public String getDeviceFollowArgType() 
	{
		return deviceFollowArgType;
	}
	
	public String getDeviceBrand()
	{
		return deviceBrand;
	}
	
	/**
	 * Reads exactly 17 bytes, the length of a colon-separated MAC such as "aa:bb:cc:dd:ee:ff",
	 * from the interface's sysfs address file; a missing file, shorter content or any other
	 * exception is logged and returns false. On success the bytes become a String in the default
	 * charset and are persisted, and setUuid() then fills uuid if it is still null.
	 */
	public boolean setMacFromInterface(Context ctx, String interfaceName)
	{
		boolean macSet = false;
		
	    try 
	    {
	    	RandomAccessFile f = new RandomAccessFile(new File("/sys/class/net/" + interfaceName, "address"), "r");
		    byte[] _macAdr = new byte[17];
		    try
		    {
		        f.readFully(_macAdr, 0, 17);
		    }
		    finally
		    {
		        f.close();
		    }
		    
		    setMacAddress(ctx, new String(_macAdr));
		    ItvLog.d("MAC_ADDRESS", "MAC address " + macAddress + " set successfully from interface " + interfaceName);
		    setUuid();
		    
		    macSet = true;
	    }
	    catch (Exception ex) 
	    {
	        ItvLog.w("MAC_ADDRESS", "MAC address unsuccessfuly set from interface " + interfaceName + " " + ex.toString());
	    } 
		
		return macSet;
	}
	
	public String getDefaultClientCasId()
	{
		// Security.Encrypt computes the SHA-1 value of uuid, then that string's bytes are
		// Base64-encoded without line breaks.
		String strMac_SHA1 = Security.Encrypt(uuid, "SHA-1");
		return Base64.encodeToString(strMac_SHA1.getBytes(), Base64.NO_WRAP);
	}
	
	public void setCasId(String casId)
	{
		this.clientCasId = casId;
	}
	
	public void setDhcp(boolean dhcp) {
		this.dhcp = dhcp;
	}

	public boolean isDhcp() {
		return dhcp;
	}

	public String getDevicePlatform() {
		return devicePlatform;
	}

	public String getVersion() {
		return version;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * Keeps an existing uuid; otherwise copies the MAC, and throws when there is none so callers
	 * can tell nothing was set.
	 */
	public String setUuid() throws IllegalAccessException 
	{
		if (uuid == null) {
			if (macAddress != null) {
				uuid = macAddress;
			} else {
				throw new IllegalAccessException("Mac Address could not be retrieved");
			}
		}
		
		return uuid;
	}
	
	public void setUuid(String uuid) 
	{
		this.uuid = uuid;
	}
	
	public String getUuid()
	{
		return uuid;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setExternalIp(String externalIp) {
		this.externalIp = externalIp;
	}

	public String getExternalIp() {
		return externalIp;
	}

	public void setExternalPort(String externalPort) {
		this.externalPort = externalPort;
	}

	public String getExternalPort() {
		return externalPort;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public boolean getStatus() {
		return status;
	}

	public JSONObject toJSON() 
	{
		// putOpt skips null values, so unset fields are absent rather than JSON null.
		JSONObject holdingObject = new JSONObject();
		JSONObject device = new JSONObject();
		
		try {
			device.putOpt("deviceName", deviceName);
			device.putOpt("deviceType", deviceFollowArgType);
			device.putOpt("deviceBrand", deviceBrand);
			// Colons are stripped and letters upper-cased with Locale.US, e.g. "aa:bb:cc:dd:ee:ff"
			// is sent as "AABBCCDDEEFF".
			device.putOpt("MACAddress", macAddress.replaceAll(":", "").toUpperCase(Locale.US));
			device.putOpt("dhcp", dhcp);
			device.putOpt("devicePlatform", devicePlatform);
			device.putOpt("version", version);
			device.putOpt("platformVersion", platformVersion);
			device.putOpt("IPAddress", ipAddress);
			device.putOpt("uuid", uuid);
			device.putOpt("deviceModel", deviceModel);
			device.putOpt("externalIp", externalIp);
			device.putOpt("externalPort", externalPort);
			device.putOpt("startDate", startDate);
			device.putOpt("status", status);
			device.putOpt("clientCasId", clientCasId);
			holdingObject.putOpt("device", device);
		}
		catch (JSONException ex) 
		{
			// cannot fail in any general case
		}
		
		return holdingObject;
	}
	
	@Override
	public String toString()
	{
		return toJSON().toString();
	}

	public String getMwArgType() 
	{
		return deviceMwArgType;
	}

	/**
	 * macSet is set early and cleared on the failing paths: a WifiManager value equal to
	 * INVALID_MAC is replaced by a generated one, and a null result or any exception, such as a
	 * null service, returns false.
	 */
	public boolean setMacFromContext(Context context) {
		
		boolean macSet = false;
		
		try 
		{
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String macAdr = wm.getConnectionInfo().getMacAddress();
			macSet = true;
			
			if (INVALID_MAC.equals(macAdr)) 
				macAdr = generateMac(android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			
			if (macAdr != null)
				setMacAddress(context, macAdr);
			else
			{
			    macSet = false;
			    ItvLog.w("MAC_ADDRESS", "MAC address could not be set from CONTEXT");
			}
		} 
		catch (Exception e)
		{
		    macSet = false;
		    ItvLog.w("MAC_ADDRESS", "MAC address could not be set from CONTEXT");
		}
		
		return macSet;
	}
	
	/**
	 * Returns false only when the Android ID is null or empty, since generateMac then returns
	 * null.
	 */
	public boolean setMacFromAndroidId(Context context) 
	{
		boolean macSet = false;
		
		String macAdr = generateMac(android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
		
		if (macAdr != null)
		{
			macSet = true;
			setMacAddress(context, macAdr);
		}
		
		return macSet;
	}
	
	/**
	 * commit() writes synchronously before the field is updated, so the next instance finds the
	 * value.
	 */
	private void setMacAddress(Context context, String macAddress) 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(STORED_MAC_KEY, macAddress);
		editor.commit();
		this.macAddress = macAddress;
	}
	
	private String getStoredMacAddress(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String mac = prefs.getString(STORED_MAC_KEY, null);
		
		if (INVALID_MAC.equals(mac)) 
		{
			// Deleting the stored invalid value lets the constructor's chain resolve a fresh MAC.
			prefs.edit().remove(STORED_MAC_KEY).commit();
			mac = null;
		}
		
		return mac;
	}
	
	/**
	 * Short inputs are doubled 12/len times, longer ones keep their last 12 characters, then the
	 * first 12 characters become six colon-separated pairs. E.g. "abcde" (len 5) doubles twice to
	 * 20 characters and yields "ab:cd:ea:bc:de:ab"; len keeps the original length, so a doubled
	 * short input is never trimmed.
	 */
	private String generateMac(String base)
	{
		String mac = "";
		
		if (base == null || base.length() == 0)
			return null;

		ItvLog.d(TAG, "base for mac generation " + base);
		
		int len = base.length();
		
		if (len < 12) {
			int times = 12/len;
			
			for (int i = 0; i < times; i++)
				base += base;
		}
		
		if (len > 12)
			base = base.substring(len - 12);
		
		for (int i = 0; i < 6; i++)
		{
			mac += ":" + base.substring(i * 2, i * 2 + 2);
		}
		
		// Drops the colon that the loop placed before the first pair.
		mac = mac.substring(1);
		
		ItvLog.d(TAG, "generated mac " + mac);

		return mac;
	}

}
