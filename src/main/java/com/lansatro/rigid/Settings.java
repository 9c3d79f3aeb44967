package com.lansatro.rigid;

public class Settings {
    
    /**
     * allow several handlers to work simultaneously
     */
    public static final boolean ALLOW_HANDLERS_OVERLAP = true;
    
    /**
     * pick default content pack just after launch
     */
    public static final String DEFAULT_PACK = "russkie";
    
    /**
     * allow to touch meshes at the same time
     */
    public static final boolean ALLOW_MESH_COLLISION = true;
    
    public static final boolean USE_EXTERNAL_PLUGIN = true;
    
    /**
     * turn on to allow exporting when app running
     */
    public static final boolean ALLOW_QUEUEING_EXPORT = false;
    
    /**
     * 1000 ms * 60 * 3 = 180000 ms. The product is computed in int and fits easily before widening
     * to long.
     */
    public static final long MAX_LENGTH = 1000 * 60 * 3; // 3 minutes
    
    
    // ============= DEBUG =================//
    public static boolean DRAW_MESH = false;
    
    /**
     * shows some gui element helping debug
     */
    public static boolean DRAW_FPS = false;
    
    
    /**
     * Non-final, so like the other debug switches it can be flipped at runtime rather than fixed
     * at compile time.
     */
    public static boolean DIM_BG = false;
    
    public static final boolean USE_FEATURE_AUDIO = true;
    
    public static final boolean USE_FEATURE_RECORD_VOICE = true;
   
   public static final boolean DOUBLE_CLICK_FOR_EXIT = false;
}
