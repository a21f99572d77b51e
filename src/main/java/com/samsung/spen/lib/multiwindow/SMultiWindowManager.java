/*
 * Wraps the platform multi-window manager behind a small API and checks device support through
 * system feature flags from PackageManager. The constructor creates the underlying manager only
 * when the base multi-window feature is present, and it sets multiWindowAvailable at the same
 * time. Each instance method tests that flag first and returns null, or does nothing, when it is
 * false. Public style codes go through convertStyle to become platform flag bits before they reach
 * makeIntent or getRunningList. Drops that reach dragListener are forwarded to the listener set
 * through setSMultiWindowDropListener.
 */
package com.samsung.spen.lib.multiwindow;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.sec.multiwindow.MWOnDragListener;
import android.sec.multiwindow.MultiWindowManager;
import android.util.Log;
import android.view.DragEvent;

import com.samsung.spensdk.multiwindow_applistener.SMultiWindowDropListener;

import java.util.List;

public class SMultiWindowManager {
    public static final String TAG = "SMultiWindowManager";
    
    /**
     * Style codes for makeMultiWindowAppIntent and getRunningMultiWindowAppList; convertStyle
     * turns each one into the platform's flag bits.
     */
    public static final int FREE_STYLE = 0;
    public static final int PINUP_STYLE = 1;
    public static final int FREE_AND_PINUP_STYLE = 2;
    public static final int SPLIT_ZONE_A = 4;
    public static final int SPLIT_ZONE_B = 5;
    
    private static String featureMultiWindow = "com.sec.feature.multiwindow";
    private static String featureMultiWindowPhone = "com.sec.feature.multiwindow.phone";
    private static String featureMultiWindowTablet = "com.sec.feature.multiwindow.tablet";
    
    private MultiWindowManager multiWindowManager;
    
    /**
     * Set only once the constructor has found the feature and built multiWindowManager, so a true
     * value means that field is non-null.
     */
    private boolean multiWindowAvailable = false;
    
    SMultiWindowDropListener dropListener = null;
    
    /**
     * Passes a drop on only when multi-window is available and a drop listener has been set.
     */
    MWOnDragListener dragListener = new MWOnDragListener()
    {
        @Override
        public void onDrop(DragEvent event)
        {
            if(!multiWindowAvailable)
                return;
            
            if(dropListener != null)
                dropListener.onDrop(event);
        }
    };
    
    public SMultiWindowManager(Context context){
        // On a device without the feature the object still exists but stays inert:
        // multiWindowManager stays null and the flag stays false.
        if(!SMultiWindowManager.isMultiWindowSupport(context))
        {
            Log.e(TAG,"This Model is not supported in MultiWindow.");
            return;
        }
        
        multiWindowManager = new MultiWindowManager(context);
        multiWindowAvailable = true;
    }
    
    public static boolean isMultiWindowSupport(Context context)
    {
        PackageManager pm = context.getPackageManager();
        // Each feature check returns false when getPackageManager yields null.
        if(pm != null)
        {
            return pm.hasSystemFeature(featureMultiWindow);
        }
        return false;
    }
    
    public static boolean isSplitMultiWindowSupport(Context context)
    {
        PackageManager pm = context.getPackageManager();
        if(pm != null)
        {
            boolean isPhone = pm.hasSystemFeature(featureMultiWindowPhone);
            boolean isTablet = pm.hasSystemFeature(featureMultiWindowTablet);
            
            // Split mode needs either the phone or the tablet feature; the non-short-circuit |
            // runs both checks.
            return (isPhone | isTablet);
        }
        return false;
    }
    
    public static boolean isFreeStyleMultiWindowSupport(Context context)
    {
        PackageManager pm = context.getPackageManager();
        if(pm != null)
        {
            // Free-style windows are reported only for the tablet feature.
            return pm.hasSystemFeature(featureMultiWindowTablet);
        }
        return false;
    }
    
    public List<ActivityInfo> getRegisteredMultiWindowAppList()
    {
        if(!multiWindowAvailable)
            return null;
        
        if(multiWindowManager != null)
        {
            return multiWindowManager.getRegisteredList();
        }
        return null;
    }
    
    public Intent makeMultiWindowAppIntent( int type, Rect rectBound )
    {
        if(!multiWindowAvailable)
            return null;
        
        // A code convertStyle does not know, such as 3, becomes 0 and is passed on as that value.
        int mwType = convertStyle(type);
        
        return multiWindowManager.makeIntent(mwType, rectBound);
    }
    
    public List<ActivityManager.RunningTaskInfo> getRunningMultiWindowAppList(int type)
    {
        if(!multiWindowAvailable)
            return null;
        
        int mwType = convertStyle(type);
        
        return multiWindowManager.getRunningList(mwType);
    }
    
    /**
     * Worked example: SPLIT_ZONE_A (4) yields FLAG_STYLE_FREE | ZONE_A, and FREE_AND_PINUP_STYLE
     * (2) yields both style bits together.
     */
    private int convertStyle(int type)
    {
        int mwType = 0;
        if(type == FREE_STYLE)
        {
            mwType = MultiWindowManager.FLAG_STYLE_FREE;
        }
        else if(type == PINUP_STYLE)
        {
            mwType = MultiWindowManager.FLAG_STYLE_PINUP;
        }
        else if(type == FREE_AND_PINUP_STYLE)
        {
            mwType = MultiWindowManager.FLAG_STYLE_FREE | MultiWindowManager.FLAG_STYLE_PINUP;
        }
        else if(type == SPLIT_ZONE_A)
        {
            mwType = MultiWindowManager.FLAG_STYLE_FREE | MultiWindowManager.ZONE_A;
        }
        else if(type == SPLIT_ZONE_B)
        {
            mwType = MultiWindowManager.FLAG_STYLE_FREE | MultiWindowManager.ZONE_B;
        }
        return mwType;
    }
    
    public void setSMultiWindowDropListener(SMultiWindowDropListener listener)
    {
        // On an unsupported device the listener is dropped, so later drops are never delivered;
        // passing null clears an earlier listener.
        if(!multiWindowAvailable)
            return;
        
        this.dropListener = listener;
    }
}
