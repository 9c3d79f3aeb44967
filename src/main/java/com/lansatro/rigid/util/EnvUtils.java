/*
 * Reports whether the device declares a camera or a microphone feature, using the package manager
 * of the app-wide RigidApp instance.
 */
package com.lansatro.rigid.util;

import android.content.pm.PackageManager;

import com.lansatro.rigid.RigidApp;

public class EnvUtils {
    public static boolean hasCamera(){
       return RigidApp.sInstance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasMic(){
        return RigidApp.sInstance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }
}
