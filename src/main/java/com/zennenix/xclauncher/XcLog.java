/*
 * Wraps android.util.Log so that d, w and i log only when Constant.USE_DEBUG is true, while Hd
 * always logs at debug level.
 */
package com.zennenix.xclauncher;

import android.util.Log;

public class XcLog {
	public static void d(String tag,String msg){
		if(Constant.USE_DEBUG){
			Log.d(tag,msg);
			}
		}
	
	public static void w(String tag,String msg){
		if(Constant.USE_DEBUG){
			Log.w(tag,msg);
			}
		}
	public static void i(String tag,String msg){
		if(Constant.USE_DEBUG){
			Log.i(tag,msg);
			}
		}
	public static void Hd(String tag,String msg){
		Log.d(tag,msg);
		}
	
}
