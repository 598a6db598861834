/*
 * Runs on its own thread after a package is added, finds the installed APK file and copies it into
 * a shared folder, which the constructor picks once from the ro.build.id property. run first
 * deletes a matching .bpk file if there is one, and stops early when the shared folder already
 * lists the package. getApkFilePath then polls /data/app, and afterwards /mnt/asec, for the APK. A
 * replaced package, or one whose .bpk was deleted, overwrites <share>/<pkg>/<pkg>.apk and has its
 * version name recorded in <pkg>.ini, either by broadcast or by a direct write. Any other package
 * is copied to <share>/<pkg>.apk and announced with an ADD_APP_TO_BOX broadcast.
 */
package com.zennenix.xclauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

import com.zennenix.xclauncher.tool.IniFile;

import java.io.File;

public class ApkFileHandleRunnable implements Runnable {
	private Context mCtx = null;
	/**
	 * True when the package was being replaced, or set by run after a .bpk file was deleted; it
	 * selects the replace-in-place path instead of copy-and-notify.
	 */
	private boolean mbPlaced = false;
	private String mPkgName = "";
	private String mShareFolder = "";

	public ApkFileHandleRunnable(Context ctx,String PkgName,boolean bPlaced) {
		mCtx = ctx;
		mbPlaced = bPlaced;
		mPkgName = PkgName;
		// getVersion gives 1 or 2 for the two build-id substrings and 0 otherwise; a build id
		// containing both "76" and "KOT" gives 1, because "76" is tested first.
		int verId = getVersion();

		if (verId == 1){
			mShareFolder = "/sdcard/bstfolder/AppData"; 
		}
		else if (verId == 2 ){
			mShareFolder = "/sdcard/windows/AppData"; 
		}
		else{
			mShareFolder = "/mnt/shared/ShareFolder"; 
		}
	}

	/**
	 * Returns true exactly when getVersion would return nonzero; ReplaceSFApkFile uses it to
	 * choose between a broadcast and a direct ini write.
	 */
	boolean isBst() {
		String SystemId = SystemProperties.get("ro.build.id", "");
		XcLog.d("ApkFileHandleRunnable", "current build id:"+SystemId);
		return (SystemId.contains("76") || SystemId.contains("KOT"));
	}

	private int getVersion() {
		int ret = 0;
		String SystemId = SystemProperties.get("ro.build.id", "");
		XcLog.d("ApkFileHandleRunnable", "current build id:"+SystemId);
		if (SystemId.contains("76"))
			ret = 1;
		else if (SystemId.contains("KOT"))
			ret = 2;
		return ret;
	}

	boolean isExistsInBox(String pkgName) {
		//ls <share folder>/<pkgName>
		String ret = RootCmd.execRootCmd("ls "+mShareFolder+"/"+pkgName);
		XcLog.d("ApkFileHandleRunnable", "isExistsInBox return:"+ret);
		return ret.contains("apk");
	}

	@Override
	public void run() {		
		// Only a package that was not replaced is checked: finding and deleting a .bpk switches it
		// to the replace path, otherwise a package already in the shared folder ends the run.
		if (!mbPlaced) {
			XcLog.d("ApkFileHandleRunnable", "begin check");
			if (hasBpkFileAndHandleIt()) {
				mbPlaced = true;
			}
			else if(isExistsInBox(mPkgName)) {
				XcLog.d("ApkFileHandleRunnable", "adrbox has this app and no need to add");
				return;
			}
		}

		String apkFilePath;
		try {
			// This can block for about 12 seconds on /data/app (2 s wait plus ten 1 s retries) and
			// about 10 more on /mnt/asec; an interrupt ends the run with nothing copied.
			apkFilePath = getApkFilePath();
		} catch (InterruptedException e) {
			e.printStackTrace();
			XcLog.Hd("ApkFileHandleRunnable", "getApkFilePath failed! because of exception!");
			return;
		}		
		if (apkFilePath == "") {
			XcLog.d("ApkFileHandleRunnable", "get Apk File Path:null, this shoundn't be happen!");
		} else {
			if (mbPlaced) {
				ReplaceSFApkFile(apkFilePath);
			} else {
				XcLog.d("ApkFileHandleRunnable", "copy apk to sharefolder begin!");
				CopyApkToShareFolder(apkFilePath);

				XcLog.d("ApkFileHandleRunnable", "notice add to box begin!");
				NotifyAddToBox(mPkgName + ".apk");
			}
		}
	}

	private String getApkFilePath() throws InterruptedException{

		// An empty package name would match any file containing "-", so the method returns ""
		// before scanning.
		if(mPkgName.isEmpty()) {
			XcLog.d("ApkFileHandleRunnable", "mPkgName==null; this shouldn't happen!");
			return "";
		}
		
		File dataAppDir = new File("/data/app");
		if(dataAppDir.exists()) {
			String apkFileName = "";
			// The first scan waits 2 seconds, and each of up to ten scans is followed by a 1
			// second sleep while nothing matches.
			Thread.sleep(2000);
			for(int i=0;i<10;i++) {
				XcLog.d("ApkFileHandleRunnable", "getApkFilePath from /data/app loop count:"+i);
				File[] fm = dataAppDir.listFiles();
				// listFiles gives null for a folder that can't be read: it then holds no match.
				for(File file : fm != null ? fm : new File[0]) {
					if(file.isFile()) {
						String tempFileName = file.getName();
						// For package "com.a.b", "com.a.b-1.apk" matches; the first match in
						// listing order wins and ends the inner loop.
						if(tempFileName.contains(mPkgName+"-") && tempFileName.contains(".apk")) {
							apkFileName = tempFileName;
							XcLog.d("ApkFileHandleRunnable", "discover apk file:"+tempFileName);
							break;
						}
					}					
				}
				
				if(apkFileName == "") {
					Thread.sleep(1000);
				} else {
					break;
				} 
			}
			
			// No match in /data/app falls through to /mnt/asec, but a missing /data/app returns ""
			// without trying /mnt/asec.
			if(apkFileName != "") {
				return "/data/app/"+apkFileName;
			}
		} else {
			XcLog.d("ApkFileHandleRunnable", "dataAppDir not exists; this shouldn't happen!");
			return "";
		}
		
		File SdAppDir = new File("/mnt/asec");
		if(SdAppDir.exists()) {
			String sdPkgDir = "";
			for(int i=0;i<10;i++) {
				XcLog.d("ApkFileHandleRunnable", "getApkFilePath from /mnt/asec loop count:"+i);
				File[] fm = SdAppDir.listFiles();
				// listFiles gives null for a folder that can't be read: it then holds no match.
				for(File file : fm != null ? fm : new File[0]) {
					if(file.isDirectory()) {						
						String tempFileName = file.getName();
						// A directory whose name contains "<pkg>-" is taken, and its pkg.apk is
						// returned only if that file exists; otherwise the result is "".
						if(tempFileName.contains(mPkgName+"-")) {
							sdPkgDir = tempFileName;
							XcLog.d("ApkFileHandleRunnable", "discover sdcard pkg dir:"+tempFileName);
							break;
						}
					}					
				}
				
				if(sdPkgDir == "") {
					Thread.sleep(1000);
				} else {
					break;
				}				
			}
			
			if(sdPkgDir != "") {
				File apkPathFile = new File("/mnt/asec/" + sdPkgDir +"/pkg.apk");
				if(apkPathFile.exists()) {
					return apkPathFile.getAbsolutePath();
				}
			}
		} else {
			XcLog.d("ApkFileHandleRunnable", "SdAppDir not exists; this shouldn't happen!");
			return "";
		}
		
		return "";
	}

	void ReplaceSFApkFile(String apkFilePath) {
		if (apkFilePath == "") {
			XcLog.d("ApkFileHandleRunnable", "ReplaceSFApkFile return because apkFilePath == null");
			return;
		}
		//cp apkFilePath to <share folder>/<pkg name>/<pkg name>.apk
		String destApkFilePath = mShareFolder+"/"+mPkgName+"/"+mPkgName+".apk";
		RootCmd.execRootCmd("cp -f "+apkFilePath+" "+destApkFilePath);

		// set version
		String iniFilePath = mShareFolder+"/"+mPkgName+"/"+mPkgName+".ini";
		// getVersionName gives "" for an unknown package, and that empty string is still written
		// or broadcast.
		String verName = getVersionName(mPkgName);
		if (isBst()) {
			notifyWriteVersion(iniFilePath, verName);
		} else {
			writeVersionToIni(iniFilePath, verName);
		}
	}

	void CopyApkToShareFolder(String apkFilePath) {
		if (apkFilePath == "") {
			XcLog.d("ApkFileHandleRunnable", "CopyApkToDest return because apkFilePath == null");
			return;
		}
		// The file name "<pkg>.apk" matches the name that run passes to NotifyAddToBox right after
		// this copy.
		String destApkFilePath = mShareFolder+"/"+mPkgName+".apk";
		
		XcLog.d("ApkFileHandleRunnable","copy:"+apkFilePath + " to "+destApkFilePath);
		RootCmd.execRootCmd("cp -f "+apkFilePath+" "+destApkFilePath);
	}
	
	void NotifyAddToBox(String apkFileName) {
		// With no context, no broadcast is sent and nothing is reported.
		if (mCtx!=null) {
			Intent intent = new Intent();
			intent.setAction("com.zennenix.xcserver.action.ADD_APP_TO_BOX");
			intent.putExtra("apkFileName", apkFileName);
			mCtx.sendBroadcast(intent);
		}
	}
	
	/**
	 * Deletes the first file in /data/app whose name contains ".bpk" and the package name followed
	 * by "-" or ".bpk". Returns true only if such a file was found; a /data/app that can't be read
	 * holds none.
	 */
	boolean hasBpkFileAndHandleIt() {
		File dataAppFile = new File("/data/app");
		File[] fm = dataAppFile.listFiles();
		for(File file : fm != null ? fm : new File[0]) {
			if(file.isFile()) {					
				String fileName = file.getName();
				if ((fileName.contains(mPkgName+"-") || fileName.contains(mPkgName+".bpk")) && fileName.contains(".bpk")) {
					XcLog.d("ApkFileHandleRunnable","discover bpk file:"+fileName+" and begin delete it");
					file.delete();
					return true;
				}
			}			
		}
		return false;
	}

	private String getVersionName(String pkgName) {
		PackageManager packageManager = mCtx.getPackageManager();
		String versionName;
		try {
			// NameNotFoundException yields an empty version name instead of failing the replace.
			PackageInfo packInfo = packageManager.getPackageInfo(pkgName,
					PackageManager.GET_CONFIGURATIONS);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
			e.printStackTrace();
		}		
		return versionName;
	}

	private void notifyWriteVersion(String iniPath, String versionName) {
		XcLog.d("ApkFileHandleRunnable", "notifyWriteVersion && iniPath=" + iniPath + " && versionName=" + versionName);

		// The receiver of WRITE_APK_VERSION is expected to update the ini; this path does not
		// check that the ini file exists.
		if (mCtx != null) {
			Intent intent = new Intent();
			intent.setAction("com.zennenix.xcserver.action.WRITE_APK_VERSION");
			intent.putExtra("iniPath", iniPath);
			intent.putExtra("versionName", versionName);
			mCtx.sendBroadcast(intent);
		}
	}

	private void writeVersionToIni(String iniPath, String versionName) {
		XcLog.d("ApkFileHandleRunnable", "writeVersionToIni begin && iniPath=" + iniPath + " && versionName=" + versionName);

		File iniFile = new File(iniPath);
		// A missing ini is left alone: the game_version key in section AppInfo is set only in an
		// existing file, then saved.
		if (!iniFile.exists()) {
			XcLog.d("ApkFileHandleRunnable", "writeVersionToIni return, becuase " + iniPath + " not exists!");
			return;
		} 
		IniFile file =new IniFile(iniFile);
		file.set("AppInfo", "game_version", versionName);
		file.save();
		XcLog.d("ApkFileHandleRunnable", "writeVersionToIni end");
	}

}
