// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

public class ZegoUnityUtils {
    private static final String TAG = "ZegoUnityUtils";

    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) Log.e(TAG, op + ": glError " + error);
    }

    public static void checkGlErrorES3(String op) {
        int error = GLES30.glGetError();
        if (error != GLES30.GL_NO_ERROR) Log.e(TAG, op + ": glError " + error);
    }
}
