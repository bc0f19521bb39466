/*
 * Builds local storage folder paths and outgoing SMS URLs for the app, and normalizes phone
 * numbers. getRootPath finds or creates a "Lanvatia" folder, falling back through several
 * app-accessible locations. getImageHidePath, getImagePath and getDownload each call it afresh,
 * then add and create one subfolder. smsURL joins WebURL with an encoded message, and checkMobile
 * picks between two numbers and trims the result to ten characters; the string constants are fixed
 * names with no logic.
 */
package com.lanvatia.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLString {
    
	/**
	 * Base address that smsURL prefixes; it ends in a slash so relative names are appended
	 * directly.
	 */
	public static final String WebURL = "https://clinic-portal.example/";

	public static final String strRegistration = "storeA_Registration";
	public static final String strPatientDetails = "storeA_PatientDetails";
	public static final String strGetBanner = "storeA_GetBanner";
	public static final String strLogin = "storeA_Login";

	public static final String strGetCity = "storeA_GetCity";
	public static final String strGetState = "storeA_GetState";
	public static final String strCheckOldOrNew = "storeA_CheckOldOrNew";
	public static final String strGetLastCall = "storeA_GetLastCall";

	public static final String strUserIMEI = "storeA_UserIMEI";


	public static final String strBookAppointment= "storeA_BookAppointment";
	public static final String strGetAppointmentList = "storeA_GetAppointmentList";
	public static final String strSaveAppointment = "storeA_SaveAppointment";
	public static final String strGetHolidayList = "storeA_GetHolidayList";

	public static final String strGetAppointmentHistory = "storeA_GetAppointmentHistory";
	public static final String strGetTestimonial = "storeA_GetTestimonial";
	public static final String strUpdateCallStatus = "storeA_UpdateCallStatus";

	public static final String strConConditions = "storeA_ConConditions";

	public static final String strCourierDetail = "storeA_CourierDetail";
	public static final String strGetCoupon = "storeA_GetCoupon";

	public static final String strSaveCallLog = "storeA_SaveCallLog";

	public static final String strGetAllSlot = "storeA_GetAllSlot";
	public static final String strGetCourier = "storeA_GetCourier";

	public static final String strGetHealthTips = "storeA_GetHealthTips";
	public static final String strGetPatientLabReport = "storeA_GetPatientLabReport";
	public static final String strSaveLabReport = "storeA_SaveLabReport";
	public static final String strGetFeesDetails = "storeA_GetFeesDetails";
	public static final String strPaymentSucess = "storeA_PaymentSucess";
	public static final String strGetDiseaseType = "storeA_GetDiseaseType";

	public static final String ssavefeedback = "savefeedback";

	/**
	 * Returns the first usable folder, trying in order: external storage + "/Lanvatia"; then "/Lanvatia"
	 * under the external root (API 28 and below) or the app's Downloads folder (newer), the cache
	 * dir, or the external cache dir. Returns "" when none is found.
	 */
	public static String getRootPath(Context context){
		String Path="";
		File file=null;
		try{
			// Any exception from here down, including one from createNewFile below, leaves file
			// null so the fallback branch runs.
			Path = Path + Environment.getExternalStorageDirectory().getAbsolutePath();
			Path=Path+"/Lanvatia";

			File rootDir = new File(Path);
			if(!rootDir.exists()){
				// The mkdirs result is not inspected; the exists check after this block decides
				// whether the folder was really made.
				rootDir.mkdirs();
				file=rootDir;
			}else{
				// Probe that the existing folder is really readable and writable
				String testPath=rootDir.getAbsolutePath()+"/test.txt";
				File myFile = new File(testPath);
				// The probe file is created and left in place; a folder that refuses writes makes
				// this throw and drops to the outer catch with file still null.
				myFile.createNewFile();

				try {
					if (myFile.exists()) {
						// Opening and closing a stream confirms read access; rootDir is accepted
						// only if this completes.
						new FileInputStream(myFile).close();
					}
					file=rootDir;
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}catch(Exception e){
				e.printStackTrace();
		}
		try{
			// file is set only when the folder was just made or passed the probe, and Path still
			// holds the external root plus /Lanvatia.
			if(file!=null && file.exists()) {
				return Path;
			}
		}catch(Exception e){
			e.printStackTrace();
			return Path;
		}

		// Fall back to an app-accessible location
		try{
			// On API 28 and lower the external root is retried; on newer versions the app-specific
			// Downloads folder is used, which getExternalFilesDir can return as null, leaving Path
			// empty.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				Path = "";
				Path = Path + Environment.getExternalStorageDirectory().getAbsolutePath();
			} else {
				Path = "";
				File downloadDir=context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				if(downloadDir!=null) {
					Path = Path + downloadDir.getAbsolutePath();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}

		String rootPath;
		try{
			// The literal text "null" is treated like an empty path, so a string built from a null
			// value does not count as a location.
			if(Path.equals("") || Path.toLowerCase().equals("null")){
				file = context.getCacheDir();
				if(file!=null) {
					Path=""+file.getAbsolutePath();
				}
			}

			if(Path.equals("") || Path.toLowerCase().equals("null")){
				file = context.getExternalCacheDir();
				if(file!=null) {
					Path = ""+file.getAbsolutePath();
				}
			}
			// When every source failed, the empty string is returned, and the subfolder helpers
			// below test for it before appending anything.
			if(Path.equals("") || Path.toLowerCase().equals("null")){
				return Path;
			}
			// Example: with a Downloads folder of /x/files/Download the result is
			// /x/files/Download/Lanvatia.
			rootPath=Path+"/Lanvatia";
		}catch(Exception e){
			e.printStackTrace();
			return Path;
		}

		try{
			file = new File(rootPath);
			if(!file.exists()){
				file.mkdirs();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// Returned whether or not mkdirs succeeded above.
		return rootPath;
	}


	/**
	 * Adds a .Image subfolder; if getRootPath gave an empty or "null" path it is returned
	 * unchanged and nothing is created.
	 */
	public static String getImageHidePath(Context context){
		String Path = getRootPath(context);
		if(!Path.equals("") && !Path.toLowerCase().equals("null")) {
			Path = Path + "/.Image";
			File file = new File(Path);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return Path;
	}

	/**
	 * Same pattern with an Image subfolder, repeating the full root probe on every call.
	 */
	public static String getImagePath(Context context){
		String Path = getRootPath(context);
		if(!Path.equals("") && !Path.toLowerCase().equals("null")) {
			Path = Path + "/Image";
			File file = new File(Path);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return Path;
	}

	/**
	 * Same pattern with a Download subfolder.
	 */
	public static String getDownload(Context context){
		String Path = getRootPath(context);
		if(!Path.equals("") && !Path.toLowerCase().equals("null")) {
			Path = Path + "/Download";
			File file = new File(Path);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return Path;
	}

	public static String smsURL(String mobileno, String sms) {
		String URLString="";
		try {
			// UTF-8 form encoding turns spaces into +, which is rewritten to %20, so "Hi there&"
			// becomes "Hi%20there%26"; if encoding fails, sms is used raw.
			sms = URLEncoder.encode(sms, "utf-8").replaceAll("\\+","%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// mobileno is inserted without encoding, so it must already be URL-safe.
		URLString=WebURL+"sms.ashx?number="+mobileno+"&sms="+sms;
		Log.e("SMS URL","-"+URLString);
		return URLString;
	}

	/**
	 * Uses mobile unless it is null, empty or "null". alternatemobile is taken as given, without
	 * that check (null as "").
	 */
	public static String checkMobile(String mobile, String alternatemobile){
		String sMobile="";
		if(mobile==null && alternatemobile==null){
			return "";
		}else{
			if(mobile==null){
				sMobile=alternatemobile;
			}else{
				if(mobile.equals("") || mobile.toLowerCase().equals("null")){
					sMobile=alternatemobile==null?"":alternatemobile;
				}else{
					sMobile=mobile;
				}
			}
		}

		// Strips spaces, hyphens, plus signs and commas, then keeps the last ten characters: "+91
		// 12345-67890" becomes "911234567890" and then "1234567890". Shorter results are left as
		// they are.
		sMobile=sMobile.replaceAll(" ","");
		sMobile=sMobile.replaceAll("-","");
		sMobile=sMobile.replaceAll("\\+","");
		sMobile=sMobile.replaceAll(",", "");
		if(sMobile.length()>10){
			sMobile=sMobile.substring(sMobile.length()-10);
		}
		return sMobile;
	}

}
