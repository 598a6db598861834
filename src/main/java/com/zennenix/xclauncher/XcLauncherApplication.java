/*
 * Creates one IconCache and one LauncherReceiver per process and registers that receiver for
 * package, external storage, locale, configuration and search broadcasts. MainActivity reaches
 * both through setLauncher and getIconCache.
 */
package com.zennenix.xclauncher;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;

@SuppressLint("InlinedApi")
public class XcLauncherApplication extends Application {
	public LauncherReceiver receiver;
	public IconCache mIconCache;
	
	
	@Override
	public void onCreate(){
		super.onCreate();
    	// Set before any other logging so that XcLog calls honour the zennenix.debug property.
    	Constant.USE_DEBUG=SystemProperties.getBoolean("zennenix.debug", false);
    	XcLog.d("XcLauncherApplication", "onCreate in XcLauncherApplication");
		
		mIconCache=new IconCache(this);
		
		receiver=new LauncherReceiver(this, mIconCache);
		
		// Only this filter adds the package data scheme, because package broadcasts carry a
		// package: URI. The other actions are broadcast without data, so they need separate
		// filters with no scheme in order to match.
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		registerReceiver(receiver, filter);
		
		IntentFilter filter2 = new IntentFilter();
        filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        filter2.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter2.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(receiver, filter2);
		
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction(SearchManager.INTENT_GLOBAL_SEARCH_ACTIVITY_CHANGED);
        registerReceiver(receiver, filter3);

        IntentFilter filter4 = new IntentFilter();
        filter4.addAction(SearchManager.INTENT_ACTION_SEARCHABLES_CHANGED);
        registerReceiver(receiver, filter4);

       
	}

	
	/**
	 * Passes the activity, or null from onDestroy, to the receiver's initialize and returns the
	 * receiver.
	 */
	LauncherReceiver setLauncher(MainActivity launcher){
		receiver.initialize(launcher);
		return receiver;
		}
	
	IconCache getIconCache() {
        return mIconCache;
    }
	
	@Override
	public void  onTerminate(){
		super.onTerminate();
		// One call removes all four registrations of this same receiver.
		unregisterReceiver(receiver);
	}
}
