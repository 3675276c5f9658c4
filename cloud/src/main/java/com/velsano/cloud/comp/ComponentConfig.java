/*
 * Holds compile-time switches and timing constants for frame playback and caching, plus mutable
 * static debug flags that choose whether bounds are drawn around frames, fragments, cache hits and
 * components, and in which colors. The color getters map an ImageDataSource to a bounds color and
 * read the show* flags at call time, so their results change after setDisplayGuideLine or
 * disableDisplayGuideLine run. The flags are plain static fields with no synchronization, shared
 * by every caller in the process. Two helpers read and set the system animator duration scale, the
 * setter through a reflectively found method that is then cached.
 */
package com.velsano.cloud.comp;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import com.velsano.cloud.system.server.parser.obj.ImageDataSource;
import com.velsano.cloud.system.util.ApexLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class ComponentConfig {
	private final static String TAG = "ComponentConfig";
	
	public static final long DEFAULT_FPS = 24;
	/**
	 * Integer division: 1000 / 24 gives 41 ms per frame, not 41.67.
	 */
	public static final long FRAME_DELAY =(TimeUnit.SECONDS.toMillis(1)) / DEFAULT_FPS;
	public static final long ICS_FRAME_DELAY = 0;
	public static final long MAX_FRAME_DECODE_WAIT = 700;
	/**
	 * Seven days, or 604,800,000 ms; ImageFileUtil.checkValidFirstCacheImages deletes first-page
	 * files older than this.
	 */
	public static final long TIME_LIMIT_FIRST_FRAME_CACHE = TimeUnit.DAYS.toMillis(7);
	
	// multi-threaded frame decoding is off for the tvg flavor
	public static final boolean IS_USE_ICS_FRAME_DECODE_MULTI_TREAD = !"tvg".equals("tvg");
	public static final boolean IS_USE_COMPONENT_RESULT_CALLBACK = false; 
	public static final boolean IS_SUPPORT_ICS_FRAME_ANIMATION = true;
	public static final boolean IS_USE_FIRST_FRAME_DISK_CACHE = false;
	public static final boolean IS_USE_FIRST_FRAME_CACHE = true;
	public static final boolean IS_USE_DYNAMIC_FRAME_CACHE = true;
	public static final boolean IS_TEST_PERFORMANCE_FRAME_UPDATE = false;
	public static final boolean IS_USE_DEBUG_DISPLAY_MESSAGE = false;

	public static final boolean IS_USE_ASYNC_INIT_CANVAS = true;
	public static final boolean IS_USE_FIT_SCREEN = false;
	
	
	public static final int COLOR_FRAME_BOUNDS 				= 0xffcccccc;// Color.LTGRAY;
	public static final int COLOR_FRAGMENT_BOUNDS 			= 0xff444444; // Third party image
	public static final int COLOR_FRAGMENT_UPDATE_BOUNDS 	= Color.YELLOW; // Image Update
	public static final int COLOR_ANIMATION_BOUNDS			= Color.RED; //Ics Animation	
	public static final int COLOR_CACHE_NONE            	= 0x00000000;
	public static final int COLOR_CACHE_ICS_FIRST_PAGE_BOUNDS  	= 0xff0000ff; // IcsPlayView FirstCache
	public static final int COLOR_CACHE_ICS_DYNAMIC_BOUNDS  	= 0xff0000ff; // IcsDynamicPlayView Cache
	public static final int COLOR_COMPONENT_BOUNDS			= 0xff888888; // Component Default Cache
	public static final int COLOR_CACHE_COMPONENT_BOUNDS			= 0xff00ffff; // Component MemoryCache	
	public static final int COLOR_PRELOAD_COMPONENT_BOUNDS		= 0xffffffff; // Component PreloadCache	
	public static final int COLOR_CACHE_DISK_COMPONENT_BOUNDS		= Color.GREEN; // Component DiskCache
	
	public static boolean showFrameBounds = false; //(releasemode:false)
	public static boolean showFragmentBounds = false;//(releasemode:false)
	public static boolean showFragmentUpdateBounds = false;//(releasemode:false)
	public static boolean showFragmentHashCode = false;
	public static boolean showCacheBounds = false;//(releasemode:false)	
	public static boolean showIScreenBounds = false;//(releasemode:false)
	public static boolean showComponentBounds = false;//(releasemode:false)
	public static boolean showComponentCacheBounds = false;//(releasemode:false)	
	public static boolean showComponentPreloadBounds = false;//(releasemode:false)
	public static boolean showElapsedDebugTime = false;//(releasemode:false)

    /**
     * True if any of these five flags is set; showFragmentHashCode and showElapsedDebugTime do not
     * count here.
     */
    public static boolean isShowIcsBounds() {
    	return (showFrameBounds || showFragmentBounds || showFragmentUpdateBounds || showCacheBounds || showIScreenBounds);
    }
    
    public static boolean isShowComponentBounds() {
    	return (showComponentBounds || showComponentCacheBounds || showComponentPreloadBounds);
    }
    
    public static boolean isShowElapsedDebugTime() {
    	return showElapsedDebugTime;
    }
    
    /**
     * Switches only these four flags together; the frame, IScreen and all component flags keep
     * their values.
     */
    public static void setDisplayGuideLine(boolean isEnable) {
		showFragmentBounds = isEnable;
    	showFragmentUpdateBounds = isEnable;
    	showCacheBounds = isEnable;
    	showElapsedDebugTime = isEnable;
    }
    
    /**
     * Clears eight bounds flags but leaves showElapsedDebugTime and showFragmentHashCode as they
     * were, whereas setDisplayGuideLine(false) also clears showElapsedDebugTime.
     */
    public static void disableDisplayGuideLine() {
	   	showFrameBounds = false;
	   	showFragmentBounds = false;
	   	showFragmentUpdateBounds = false;
	   	showCacheBounds = false;	
	   	showIScreenBounds = false;
	   	showComponentBounds = false;
	   	showComponentCacheBounds = false;	
	   	showComponentPreloadBounds = false;	   	
    }

    /**
     * A null source, or one not listed below, gives Color.TRANSPARENT. For MEMORY_CACHE_FIRST the
     * result is 0xff0000ff when showCacheBounds is on and Color.YELLOW when it is off, the same
     * yellow as REMOTE. Both memory cache cases use the same color value.
     */
    public static int getFragmentColor(ImageDataSource imageDataSource) {
    	int color = Color.TRANSPARENT;
    	if(imageDataSource != null) {
    		switch (imageDataSource) {
	    	case LOCAL :
	    		color = COLOR_FRAGMENT_BOUNDS;
	    		break;
			case MEMORY_CACHE_FIRST :
				color = showCacheBounds ? COLOR_CACHE_ICS_FIRST_PAGE_BOUNDS : COLOR_FRAGMENT_UPDATE_BOUNDS;
	    		break;
			case MEMORY_CACHE  :
				color = showCacheBounds ? COLOR_CACHE_ICS_DYNAMIC_BOUNDS : COLOR_FRAGMENT_UPDATE_BOUNDS; 
		        break;
			case REMOTE  :
				color = COLOR_FRAGMENT_UPDATE_BOUNDS;
		        break;
			default :
				break;
			}		
    	}
        return color;
    }

    /**
     * Unlike getFragmentColor, a null source gives the gray default here, while a source not
     * listed below gives transparent; MEMORY_CACHE turns cyan only when showComponentCacheBounds
     * is on.
     */
    public static int getIComponentColor(ImageDataSource imageDataSource) {
    	int color = COLOR_COMPONENT_BOUNDS;
    	if(imageDataSource != null) {
    		switch (imageDataSource) {
	    	case LOCAL :
	    	case REMOTE  :
	    		color = COLOR_COMPONENT_BOUNDS;
	    		break;
			case MEMORY_CACHE :
				color = showComponentCacheBounds ? COLOR_CACHE_COMPONENT_BOUNDS : COLOR_COMPONENT_BOUNDS;
	    		break;
			default :
				color = Color.TRANSPARENT;
				break;
			}
    	}
        return color;
    }

	/**
	 * Returns the cyan memory cache color when isFromMemoryCache is true; every other input gives
	 * COLOR_CACHE_NONE, so isFirstResource does not change the result.
	 */
	public static int getCacheColor(boolean isFromMemoryCache, boolean isFirstResource) {
		int color = COLOR_CACHE_NONE;
		if(isFromMemoryCache) {
			color = COLOR_CACHE_COMPONENT_BOUNDS;
		} else if(isFirstResource) {
			color = COLOR_CACHE_NONE;
		}
		return color;
	}

    /**
     * Returns 1 on API levels below 17 or when the global setting is absent; in the second case
     * the exception is logged, not thrown.
     */
    public static float getAnimatorScale(@NonNull final Context context) {
    	float scale = 1f;
    	try {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    	ContentResolver cr = context.getContentResolver();
			scale = Settings.Global.getFloat(cr, Settings.Global.ANIMATOR_DURATION_SCALE);
	    	} 
    	} catch (Settings.SettingNotFoundException e) {
    		if(ApexLogger.ERROR) Log.e(TAG, "Could not read Animator Duration Scale setting", e);
    	}
    	return scale;
    }	
    
    /**
     * Result of the reflective lookup, shared by all calls; it stays null while no method is
     * found, so the search runs again on the next call.
     */
    private static Method scaleMethod = null;
    
    /**
     * Compares against the current global setting, which defaults to 0 when it is absent or the
     * API level is below 17, so in those cases a requested value of 0 does nothing. Reflection
     * exceptions propagate to the caller.
     */
    public static void setAnimatorScale(Context context, float value) throws InvocationTargetException,
            IllegalAccessException, ClassNotFoundException {
    	float beforeValue = 0f;
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    	ContentResolver cr = context.getContentResolver();
	    	beforeValue = Settings.Global.getFloat(cr, Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
	    	} 
		if(beforeValue != value) {
   			Object[] scaleArgs = new Object[1];
   			scaleArgs[0] = value;
   			// ValueAnimator.setDurationScale is hidden, so it is looked up by reflection
   		   	if(scaleMethod == null) {
		   		Class valueAnimatorClass = Class.forName("android.animation.ValueAnimator");
				Method[] methods = valueAnimatorClass.getMethods();
				String setDurationScaleMethodName= "setDurationScale";
				for(Method method : methods) {
					if (setDurationScaleMethodName.equals(method.getName())) {
						scaleMethod = method;
						break;
					}
				}
   		   	}
	   		if(scaleMethod != null) {
	   			// The receiver is null because setDurationScale is called as a static method; the
	   			// float is boxed into scaleArgs.
	   			scaleMethod.invoke(null, scaleArgs);
	   		} 
		}
    }
}
