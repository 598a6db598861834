/*
 * Shows a title-less grid of launchable apps and starts an app's intent when its cell is tapped.
 * onCreate reads two system properties: one names an ini file whose SHOW_APP section decides which
 * system apps may appear, and the other names a background image. It then binds an AppsAdapter
 * over mApps. The application's LauncherReceiver is given this activity as its Callback and is
 * asked to load again on each resume. The bind methods then rebuild mApps, insert into it or
 * remove from it, and notify the adapter. mApps is kept sorted by
 * LauncherReceiver.APP_NAME_COMPARATOR, which the binary-search inserts depend on.
 */
package com.zennenix.xclauncher;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennenix.xclauncher.tool.IniFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity implements LauncherReceiver.Callback  {
	private XcLauncherApplication app=null;
	private GridView gridview=null;
	/**
	 * The only list the adapter reads. Every update changes it in place (clear, add, remove) and
	 * never replaces it, because the adapter holds this same reference.
	 */
	private ArrayList<AppInfo> mApps;
	private AppsAdapter adapter=null;
	// Screen density of this device, in dpi
	private int mDensityDpi=DisplayMetrics.DENSITY_MEDIUM;
	/**
	 * Adds FLAG_ACTIVITY_NEW_TASK so the intent can be started from any Context, not only from an
	 * Activity. The caller's Intent object is changed in place.
	 */
	static public void StartAPK(Context context,Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		}
	private LauncherReceiver receiver;
	private IconCache mIconCache;
	private boolean isSby=false;
	
	@Override
    protected void onStart() {
        super.onStart();
        XcLog.d("MainActivity", "onStart");
    	}
    @Override
    protected void onRestart() {
        super.onRestart();      
        XcLog.d("MainActivity", "onRestart");
    	}
    @Override
    protected void onStop() {
        super.onStop();
        XcLog.d("MainActivity", "onStop");
    	}
    @Override
    protected void onResume() {
        super.onResume();
        XcLog.d("MainActivity", "onResume");
        // Runs on every return to the foreground, not only the first one, so the app list is
        // requested again each time the launcher is shown.
        receiver.startLoader(this, true);
    }
    private IniFile appconffile=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        app=(XcLauncherApplication)getApplication();
        // Hands this activity to the shared receiver and keeps the returned receiver for
        // startLoader. onDestroy passes null through the same setter.
        receiver=app.setLauncher(this);
        mIconCache=app.getIconCache();
        setContentView(R.layout.main);
        
        // An unset property comes back as an empty string, so the ini is loaded only when a name
        // containing .ini is set and that file exists. Otherwise appconffile stays null, and
        // setApps and updateApps then show no system apps at all.
        String appConfigFileName=SystemProperties.get("zennenix.app_config");
        if(!appConfigFileName.isEmpty()&&appConfigFileName.contains(".ini")){
        	File appfile=new File("/mnt/shared/ShareFolder/AndroidShare/config/"+appConfigFileName);
     	   	if(appfile.exists()){
     	   		Log.d("MainActivity","exists");
     	   		appconffile=new IniFile(appfile);
				}
        	}
        
        // A set name whose file exists becomes the window background. An unset name or a missing
        // file both fall back to bg_bg and make the image view visible.
        String bgImgFileName=SystemProperties.get("zennenix.bgImg");
        if(!bgImgFileName.isEmpty()){
        	File bgImgFile=new File("/mnt/shared/ShareFolder/AndroidShare/img/"+bgImgFileName);
     	   	if(bgImgFile.exists()){      	   		
     	   		XcLog.d("MainActivity","bgImgFile:"+bgImgFile.getPath()+" exists and will be set to BackGround");
            	Bitmap bp=BitmapFactory.decodeFile(bgImgFile.getPath()); 
             	getWindow().setBackgroundDrawable(new BitmapDrawable(bp));
	    	   	}else{
	    	   		XcLog.d("MainActivity","bgImgFile not exists and will use default BackGroud Img");
	    		   	getWindow().setBackgroundDrawableResource(R.drawable.bg_bg);
	    	   		findViewById(R.id.image).setVisibility(View.VISIBLE);
	    	   		}
     	   	}else{
     	   		XcLog.d("MainActivity","bgImgFileName==null and will use default BackGroud Img");
     	   		getWindow().setBackgroundDrawableResource(R.drawable.bg_bg);
     	   		findViewById(R.id.image).setVisibility(View.VISIBLE);
     	 	}
   
    	XcLog.d("MainActivity", "onCreate");
    	
    	// Density must be read before the adapter is built, because AppsAdapter takes it once in
    	// its constructor.
    	DisplayMetrics metrics = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(metrics);  
        mDensityDpi=metrics.densityDpi; 
       	mApps=new ArrayList<AppInfo>();
		gridview = super.findViewById(R.id.imggrid);
		
		adapter=new AppsAdapter(this,mApps,mDensityDpi);
		gridview.setAdapter(adapter);	      

    }
    
    /**
     * Returns true for every key without calling super. Every key press is therefore reported as
     * handled, and default handling, such as Back finishing the activity, does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         XcLog.d("MainActivity", "onkeyDown");
		return true;  
    }
     
    @Override
    protected void onDestroy() {
        super.onDestroy();
        XcLog.d("MainActivity", "onDestory");
        app.setLauncher(null);
    }

    
	/**
	 * A fresh animator is inflated for each click. r runs from onAnimationRepeat, once per repeat,
	 * so the click action needs grid_view_click_feedback to repeat at least once. With a repeat
	 * count of 2, r would run twice.
	 */
	@SuppressLint("NewApi")
	protected void animateClickFeedback(View v, Runnable r) {
        ObjectAnimator anim = (ObjectAnimator)AnimatorInflater.loadAnimator(this,
                R.anim.grid_view_click_feedback);
        anim.setTarget(v);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                r.run();
            }
        });
        anim.start();
    }
    
	private class AppsAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<AppInfo> appList;
		private Resources res;
		private int densityDpi=0;
		public AppsAdapter(Context context, List<AppInfo> appList,int densityDpi) {
			this.appList = appList;
			inflater = LayoutInflater.from(context);
			this.densityDpi=densityDpi;
			res = context.getResources();
		}
		public int getCount() {
			return appList.size();
		}
		public Object getItem(int position) {
			return appList.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		@SuppressLint("NewApi")
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			// New cells are inflated once and their views are cached in a Holder stored as the
			// tag. Recycled cells reuse that Holder, so findViewById runs only on inflation.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.grid_item, null);
				holder = new Holder();
				holder.img=convertView.findViewById(R.id.appIcon);
				holder.tv=convertView.findViewById(R.id.apptitle);
				// At medium density the icon is set to 54 by 54 pixels and the title to 13.5 sp.
				// This runs only at inflation, and recycled cells keep the setting.
				if(densityDpi==DisplayMetrics.DENSITY_MEDIUM){
					ViewGroup.LayoutParams lp=holder.img.getLayoutParams();
					lp.width=54;
					lp.height=54;
					holder.img.setLayoutParams(lp);
					holder.tv.setTextSize(13.5f);
				}
				holder.bg_layout=convertView.findViewById(R.id.bg_layout);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}			
			holder.img.setImageBitmap(appList.get(position).iconBitmap);
			holder.tv.setText(appList.get(position).title);
			// The listener is set on every bind, not only at inflation, because a recycled cell
			// can show a different position. The captured position is looked up in appList when
			// the click fires.
			holder.bg_layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					animateClickFeedback(v,new Runnable() {
						public void run() {
							XcLog.d("MainActivity","click icon position="+position+",title="+appList.get(position).title);
							StartAPK(MainActivity.this,appList.get(position).intent);	
						}
						});
				}
			});
			return convertView;
		}
	}

	@Override
	public void bindAllApplications(ArrayList<AppInfo> applist) {
		XcLog.d("MainActivity", "bindAllApplications");
		setApps(applist);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds mApps from the full list. Packages whose names contain com.bluestacks or com.zennenix
	 * are dropped. Non-system apps are always kept. System apps are kept only when the ini has
	 * SHOW_APP/<package>=true. Packages that PackageManager cannot find are skipped.
	 */
	private void setApps(ArrayList<AppInfo> applist) {
		   // mApps is cleared rather than reassigned, so the adapter's reference stays valid.
		   if (mApps.size() > 0 ) {
			   mApps.clear();
		    }
		    for(int i=0;i<applist.size();i++){
		    	String pkgName=applist.get(i).componentName.getPackageName();
		    	try {
			    	// This is a substring test, so any package containing either text anywhere in
			    	// its name is left out.
			    	if(!pkgName.contains("com.bluestacks") && !pkgName.contains("com.zennenix")){
					    	XcLog.d("MainActivity", "pkgName="+pkgName+",i="+i);
							ApplicationInfo ainfo=getPackageManager().getApplicationInfo(pkgName, 0);
							// Example: a FLAG_SYSTEM package com.android.settings is kept only if
							// appconffile exists and its SHOW_APP entry for that package is
							// exactly true. Any other value, a missing entry, or no ini drops it.
							if ((ainfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
			                	if(appconffile!=null){
	    		        			String apkconf=(String)appconffile.get("SHOW_APP", pkgName);
	    		        			Log.d("MainActivity","pkgName="+pkgName+",apkconf="+apkconf);	    		        			
	    		        			if(apkconf!=null&&apkconf.equals("true")){
	    		        				mApps.add(applist.get(i));
	    		        				}	    		        		
	    		        			}
			            		}else{
				    				mApps.add(applist.get(i)); 
				    				}
				    	}
			        } catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
			    
		    	}   	
			// This sort sets up the order that the binarySearch inserts in addApps and updateApps
			// need to place entries correctly.
			Collections.sort(mApps,LauncherReceiver.APP_NAME_COMPARATOR);
		    XcLog.d("MainActivity", "mApps.size="+mApps.size());
		    
		}


	@Override
	public void bindAppsAdded(ArrayList<AppInfo> apps) {
		XcLog.d("MainActivity", "bindAppsAdded");
		// updateApps inserts like addApps, but with setApps's package filters.
		updateApps(apps);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Inserts each app at its sorted place with no package filter. When the app is not found,
	 * binarySearch returns -(insertion point)-1, so -3 means insert at index 2. A non-negative
	 * index means an entry the comparator counts as equal already exists, and the app is skipped.
	 */
	private void addApps(ArrayList<AppInfo> applist){
		int len=applist.size();
		XcLog.d("MainActivity", "in addApps len="+len);
		for(int i=0;i<len;i++){
			AppInfo info=applist.get(i);
			int index=Collections.binarySearch(mApps,info,LauncherReceiver.APP_NAME_COMPARATOR);
			XcLog.d("MainActivity", "index="+index);
			if(index<0){
				mApps.add(-(index+1),info);
				}
		}
		for(int n=0;n<mApps.size();n++){
			XcLog.d("MainActivity", "apk title="+mApps.get(n).title+",n="+n);
		}
		}

	/**
	 * Removes each updated app by component first, then reinserts it through the filters. A
	 * changed entry thus replaces the old one, and an app that no longer passes the filters stays
	 * out.
	 */
	@Override
	public void bindAppsUpdated(ArrayList<AppInfo> apps) {
		XcLog.d("MainActivity", "bindAppsUpdated");
		removeApps(apps);
		updateApps(apps);
		adapter.notifyDataSetChanged();
		}
	
	/**
	 * Uses the same package filters as setApps. Non-system apps, and system apps allowed by the ini,
	 * go in at their sorted position.
	 */
	private void updateApps(ArrayList<AppInfo> applist){
		for(int i=0;i<applist.size();i++){
			AppInfo info=applist.get(i);
			String pkgName=info.componentName.getPackageName();
	    	try {
	    		if(!pkgName.contains("com.bluestacks") && !pkgName.contains("com.zennenix")){	    		
		    			XcLog.d("MainActivity", "pkgName="+pkgName+",i="+i);
		    			ApplicationInfo ainfo=getPackageManager().getApplicationInfo(pkgName, 0);
		    			if ((ainfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
		    				// Apk is not a system app
		    				int index=Collections.binarySearch(mApps,info,LauncherReceiver.APP_NAME_COMPARATOR);
		    				XcLog.d("MainActivity", "index="+index);
		    				// A non-negative index means an entry the comparator counts as equal
		    				// is already present, so nothing is added and a repeated add of the
		    				// same app is ignored.
		    				if(index<0){
		    					mApps.add(-(index+1),info);
		    					}
	    						}else{
	    							if(appconffile!=null){
	    		        			String apkconf=(String)appconffile.get("SHOW_APP", pkgName);
	    		        			Log.d("MainActivity","pkgName="+pkgName+",apkconf="+apkconf);	    		        			
	    		        			if(apkconf!=null&&apkconf.equals("true")){
	    		        				int index=Collections.binarySearch(mApps,info,LauncherReceiver.APP_NAME_COMPARATOR);
	    		        				if(index<0){
	    		        					mApps.add(-(index+1),info);
	    		        					}
	    		        				}	    		        		
	    		        			}
	    						}	
					}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		}
	
	@Override
	public void bindAppsRemoved(ArrayList<AppInfo> apps, boolean permanent) {
		XcLog.d("MainActivity", "bindAppsRemoved");
		removeApps(apps);
		adapter.notifyDataSetChanged();
		}
	private void removeApps(ArrayList<AppInfo> applist){
		int len=applist.size();
		XcLog.d("MainActivity", "in removeApps len="+len);
		// Each item removes at most one entry: the first one with the same component. An item not
		// in mApps is ignored.
		for(int i=0;i<len;i++){
			AppInfo info=applist.get(i);
			int removeIndex=findAppByComponent(mApps,info);
			XcLog.d("MainActivity", "removeindex="+removeIndex);
			if(removeIndex>-1){
				mApps.remove(removeIndex);
				}
		}
}
	/**
	 * Scans linearly, comparing intent components with equals, and returns the first matching
	 * index or -1. It does not rely on the sort order.
	 */
	private int findAppByComponent(List<AppInfo> list, AppInfo item) {
        ComponentName removeComponent = item.intent.getComponent();
        int length = list.size();
        for (int i = 0; i < length; ++i) {
            AppInfo info = list.get(i);
            if (info.intent.getComponent().equals(removeComponent)) {
                    return i;
            }
        }
        return -1;
    }

	/**
	 * Views of one grid cell, stored as the cell's tag so that recycled cells skip findViewById.
	 */
	class Holder{
		ImageView img;
		TextView tv;
		LinearLayout bg_layout;
	}

	
	
}
