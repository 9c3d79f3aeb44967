/*
 * Keeps the default display's pixel size and metrics in static fields that initialize fills and
 * every other method reads. initialize must run first: the density, multiplier and small-screen
 * methods dereference sMetrics, while both scale methods return 1 for any input until it is set.
 */
package com.lansatro.rigid.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScrProps
{
    public static int screenWidth;
    public static int screenHeight;
    public static DisplayMetrics sMetrics;
    
    public static void initialize(final Context ctx)
    {
    	WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    	Display disp = wm.getDefaultDisplay();
    	screenHeight = disp.getHeight();
    	screenWidth = disp.getWidth();
    	
    	sMetrics = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(sMetrics);
    }
    
    public static int getDensityDpi()
    {
    	return sMetrics.densityDpi;
    }
    
    public static float getDensity()
    {
    	return sMetrics.density;
    }
    
    public static int scale(final int p)
    {
    	return (int) (sMetrics == null ? 1 : (p*sMetrics.density));
    }
    
    public static float scale(final float f)
    {
    	return (sMetrics == null ? 1 : (f*sMetrics.density));
    }
    
    /**
     * Maps density near 3 (within 0.1) to 2.5 and near 2 (within 0.2) to 1.5, else 1; density 1.5
     * gives 1.
     */
    public static float getMultiplier()
    {
    	float x = 1;
    	if(Math.abs(sMetrics.density - 3) < 0.1)
    		x = 2.5f;
    	else if(Math.abs(sMetrics.density - 2) < 0.2)
    		x = 1.5f;
    	return x;
    }
    
    public static boolean isLandscape()
    {
        return screenHeight < screenWidth;
    }
    
    public static int maxDim()
    {
    	return Math.max(ScrProps.screenHeight, ScrProps.screenWidth);
    }
    
    public static int minDim()
    {
    	return Math.min(ScrProps.screenHeight, ScrProps.screenWidth);
    }
    
    public static boolean isSmallScreen()
    {
    	// Integer division gives whole inches of the shorter side; 720 px at 320 dpi gives 2, so
    	// the screen counts as small.
    	return (minDim()/sMetrics.densityDpi) < 3;
    }
}
