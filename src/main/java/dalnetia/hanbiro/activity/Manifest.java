/*
 * Holds the app's custom push-message permission name as a constant.
 */
package dalnetia.hanbiro.activity;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="dalnetia.hanbiro.activity.permission.C2D_MESSAGE"; 
    } 
}
