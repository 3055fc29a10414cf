/*
 * Copies video frames from an Android SurfaceTexture into an ordinary 2D texture so the host can
 * read them by texture id. init records the GL version. getSurfaceTexture then lazily builds an
 * OES texture and a SurfaceTexture on it, and registers this object as the frame listener. Each
 * update call latches the newest image, builds the 2D texture and its FBO at view size if needed,
 * and draws the OES texture into that FBO with the frame transform. updateVideoSize and
 * setViewMode write volatile state that the next update reads, and uninit releases everything and
 * resets the defaults.
 */
package im.zego.zegoexpress;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

public class ZegoUnityAndroidRenderer implements SurfaceTexture.OnFrameAvailableListener{

    private static final String TAG = "ZegoUnityAndroidRenderer";

    /**
     * Framebuffer that targets mUnityTexture; it is created and destroyed together with that
     * texture.
     */
    private ZegoUnityFBO mFBO;

    /**
     * Frame sizes describe the incoming video, and view sizes set the 2D texture and viewport.
     * They are written by updateVideoSize and read during updates, hence volatile.
     */
    private volatile int mFrameWidth = 640;
    private volatile int mFrameHeight = 360;
    private volatile int mViewWidth = 640;
    private volatile int mViewHeight = 360;

    private SurfaceTexture mSurfaceTexture = null;
    /**
     * 4x4 texture transform refilled from the SurfaceTexture on every update before drawing.
     */
    private float[] mTransMatrix = new float[16];

    /**
     * -1 means no version yet, and getSurfaceTexture creates nothing until init replaces it.
     */
    private int esVersion = -1;

    private volatile int viewMode = 2;

    volatile int is_frame_available_ = 0;

    private ZegoUnityTexture2D mUnityTexture = null;
    private ZegoUnityTextureOES mTextureOES = null;

    volatile boolean recreate_texture_ = false;
    /**
     * Id of the current 2D output texture, published for getTextureID; it stays 0 until the first
     * update builds one.
     */
    volatile int unityTextureId = 0;

    volatile boolean is_init_ = false;

    private int seq_ = -1;

    /**
     * Releases only the output side, FBO before its texture, and keeps the SurfaceTexture and OES
     * source. A size change can then rebuild the output without replacing the surface the producer
     * writes to.
     */
    private void releaseSurfaceSafe() {
        if (mFBO != null) {
            mFBO.destroy();
            mFBO = null;
        }

        if (mUnityTexture != null) {
            mUnityTexture.destory();
            mUnityTexture = null;
        }
    }

    private void releaseTexture() {
        if (mSurfaceTexture != null) {
            Log.d(TAG, String.format("mSurfaceTexture release, id:%s, thread:%s", mSurfaceTexture.toString(), Thread.currentThread().getName()));
            // Listener is detached before release so no further frame callbacks reach this
            // renderer.
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mTextureOES != null) {
            mTextureOES.destory();
            mTextureOES = null;
        }

        releaseSurfaceSafe();
    }

    /**
     * Only records state; no GL objects are created here.
     */
    public void init(int ver) {
        is_init_ = true;
        esVersion = ver;
    }

    /**
     * Always returns 0; sizes and mode go back to the same defaults the fields start with.
     */
    public int uninit() {
        is_init_ = false;

        releaseTexture();

        mFrameWidth = 640;
        mFrameHeight = 360;
        mViewWidth = 640;
        mViewHeight = 360;

        viewMode = 2;

        return 0;
    }

    /**
     * Lazy and idempotent: later calls return the same instance. It returns null before init or
     * while the version is -1.
     */
    public SurfaceTexture getSurfaceTexture() {
        if (!is_init_) return null;

        if (mSurfaceTexture != null) return mSurfaceTexture;

        if (esVersion == -1) return null;

        mTextureOES = new ZegoUnityTextureOES(null, 0, 0, esVersion);

        mSurfaceTexture = new SurfaceTexture(mTextureOES.getTextureID());
        mSurfaceTexture.setOnFrameAvailableListener(this);//onFrameAvailable回调在这个里面出发
        Log.d(TAG, String.format("getSurfaceTexture, id:%s, thread:%s", mSurfaceTexture.toString(), Thread.currentThread().getName()));
        return mSurfaceTexture;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only raises a flag; the next update clears it.
        is_frame_available_ = 1;
    }

    public void updateSurfaceTexture() {
        if (!is_init_) return;
        if (mSurfaceTexture == null) return;
        is_frame_available_ = 0;
        // Latches the newest image into the OES texture, which requires that texture's GL context
        // to be current on this thread.
        mSurfaceTexture.updateTexImage();
        // Example: after updateVideoSize(1280, 720, 1280, 720), this call drops the 640x360
        // texture and FBO, and the null check below rebuilds them at 1280x720.
        if (recreate_texture_) {
            recreate_texture_ = false;
            Log.d(TAG, "releaseSurfaceSafe");
            releaseSurfaceSafe();
        }

        if (mUnityTexture == null) {
            mUnityTexture = new ZegoUnityTexture2D(null, mViewWidth, mViewHeight, 1);
            unityTextureId = mUnityTexture.getTextureID();
            Log.d(TAG, String.format("new ZegoUnityTexture2D, id:%d, frame width:%d,height:%d", unityTextureId, mViewWidth, mViewHeight));
            mFBO = new ZegoUnityFBO(mUnityTexture, 1);
        }

        // Read after updateTexImage because the matrix describes the image just latched.
        mSurfaceTexture.getTransformMatrix(mTransMatrix);

        // Drawing between FBOBegin and FBOEnd lands in mUnityTexture instead of the default
        // framebuffer.
        mFBO.FBOBegin();

        mTextureOES.configCanvas(mFrameWidth, mFrameHeight, mViewWidth, mViewHeight, viewMode);
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        ZegoUnityUtils.checkGlError("glViewport");
        mTextureOES.draw(mTransMatrix);

        mFBO.FBOEnd();
    }

    /**
     * Same sequence as updateSurfaceTexture using the GLES30 viewport, error check and draw call.
     */
    public void updateSurfaceTextureES3() {
        if (!is_init_) return;
        if (mSurfaceTexture == null) return;
        is_frame_available_ = 0;
        mSurfaceTexture.updateTexImage();
        if (recreate_texture_) {
            recreate_texture_ = false;
            Log.d(TAG, "releaseSurfaceSafe");
            releaseSurfaceSafe();
        }

        if (mUnityTexture == null) {
            mUnityTexture = new ZegoUnityTexture2D(null, mViewWidth, mViewHeight, 1);
            unityTextureId = mUnityTexture.getTextureID();
            Log.d(TAG, String.format("new ZegoUnityTexture2D, id:%d, frame width:%d,height:%d", unityTextureId, mViewWidth, mViewHeight));
            mFBO = new ZegoUnityFBO(mUnityTexture, 1);
        }

        mSurfaceTexture.getTransformMatrix(mTransMatrix);

        mFBO.FBOBegin();

        mTextureOES.configCanvas(mFrameWidth, mFrameHeight, mViewWidth, mViewHeight, viewMode);
        GLES30.glViewport(0, 0, mViewWidth, mViewHeight);
        ZegoUnityUtils.checkGlErrorES3("glViewport");
        mTextureOES.drawES3(mTransMatrix);

        mFBO.FBOEnd();
    }

    public int getTextureID() {
        return unityTextureId;
    }

    public void updateVideoSize(int frame_w, int frame_h, int view_w, int view_h) {
        // All four sizes must be positive or the whole update is ignored. Identical sizes leave
        // the flag down, so no rebuild happens.
        if (frame_w > 0 && frame_h > 0 && view_w > 0 && view_h > 0) {
            boolean not_equal = mFrameWidth != frame_w || mFrameHeight != frame_h || mViewWidth != view_w || mViewHeight != view_h;
            if (not_equal) {
                mFrameWidth = frame_w;
                mFrameHeight = frame_h;
                mViewWidth = view_w;
                mViewHeight = view_h;
                // Raised after the sizes are stored, so an update that sees it rebuilds at the new size.
                recreate_texture_ = true;
                Log.d(TAG, String.format("updateVideoSize, frame_w:%d, frame_h:%d, view_w:%d, view_h:%d", frame_w, frame_h, view_w, view_h));
            }
        } else {
            Log.d(TAG, String.format("updateVideoSize, invalid param, ignore."));
        }
    }

    /**
     * No validation; the mode reaches configCanvas on the next update.
     */
    public void setViewMode(int mode) {
        Log.d(TAG, String.format("setViewMode, mode:%d", mode));
        viewMode = mode;
    }
}
