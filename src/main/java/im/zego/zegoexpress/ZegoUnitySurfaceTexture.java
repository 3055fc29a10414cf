/*
 * Keeps one renderer per integer seq, all sharing the GL version given to init. A caller creates a
 * renderer for a seq and fetches its SurfaceTexture for a producer to draw into. It then calls
 * renderAllView each frame on the GL thread and reads getTextureID(seq). Size and mode changes are
 * forwarded per seq, and uninit tears down every renderer and empties the map.
 */
package im.zego.zegoexpress;

import android.graphics.SurfaceTexture;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZegoUnitySurfaceTexture {

    private static final String TAG = ZegoUnitySurfaceTexture.class.getSimpleName();
    /**
     * ConcurrentHashMap lets renderAllView iterate while other threads add or remove entries,
     * without ConcurrentModificationException.
     */
    private ConcurrentHashMap<Integer, ZegoUnityAndroidRenderer> renderMap = new ConcurrentHashMap<>();
    private int esVersion = -1;

    /**
     * Existing renderers keep the version they were created with.
     */
    public void init(int ver) {
        esVersion = ver;
    }

    /**
     * Each renderer is uninitialised before clearing so its SurfaceTexture and GL objects are
     * released. esVersion is left as is, so new surfaces can still be created.
     */
    public void uninit() {
        for (Map.Entry<Integer, ZegoUnityAndroidRenderer> entry : renderMap.entrySet()){
            ZegoUnityAndroidRenderer render = entry.getValue();
            if (render != null) {
                render.uninit();
            }
        }

        renderMap.clear();
    }

    /**
     * Returns -1 before init and 0 otherwise. A seq that already exists keeps its renderer rather
     * than replacing it.
     */
    public int createOneSurface(int seq) {
        if (esVersion == -1) {
            Log.d(TAG, "createOneSurface, esVersion is -1");
            return -1;
        }

        if (renderMap.containsKey(seq)) {
            Log.d(TAG, "createOneSurface, already exist");
            return 0;
        }

        Log.d(TAG, String.format("createOneSurface, seq:%d", seq));
        ZegoUnityAndroidRenderer render = new ZegoUnityAndroidRenderer();
        render.init(esVersion);

        renderMap.put(seq, render);
        return 0;
    }

    public void releaseSurfaceTextureFromSeq(int seq) {
        if (esVersion == -1) {
            Log.d(TAG, "releaseSurfaceTextureFromSeq, esVersion is -1");
            return;
        }

        if (!renderMap.containsKey(seq)) {
            Log.d(TAG, "releaseSurfaceTextureFromSeq, not exist");
            return;
        }

        Log.d(TAG, String.format("releaseSurfaceTextureFromSeq, seq:%d", seq));
        // The entry leaves the map before its resources are released.
        ZegoUnityAndroidRenderer render = renderMap.remove(seq);
        if (render != null) {
            render.uninit();
        }
    }

    /**
     * There is no version check here, because a renderer only exists after createOneSurface
     * succeeded. The renderer builds its SurfaceTexture on the first call.
     */
    public SurfaceTexture getSurfaceTexture(int seq) {

        if (!renderMap.containsKey(seq)) return null;

        ZegoUnityAndroidRenderer render = renderMap.get(seq);
        if (render == null) {
            Log.d(TAG, String.format("getSurfaceTexture, seq:%d, render null", seq));
            return null;
        }

        Log.d(TAG, String.format("getSurfaceTexture, seq:%d", seq));
        return render.getSurfaceTexture();
    }

    /**
     * Must run with the GL context current. Each renderer latches its newest frame and draws into
     * its own 2D texture, and any other version value renders nothing.
     */
    public void renderAllView() {
        if (esVersion == -1) {
            Log.d(TAG, "getTextureID, esVersion is -1");
            return;
        }

        // esVersion 0 renders through GLES20, 1 through GLES30
        for (Map.Entry<Integer, ZegoUnityAndroidRenderer> entry : renderMap.entrySet()){
            ZegoUnityAndroidRenderer render = entry.getValue();
            if (render != null) {
                if (esVersion == 0) {
                    render.updateSurfaceTexture();
                } else if (esVersion == 1) {
                    render.updateSurfaceTextureES3();
                }
            }
        }
    }

    /**
     * 0 means no texture: no version, an unknown seq, or a renderer not yet drawn by
     * renderAllView.
     */
    public int getTextureID(int seq) {
        if (esVersion == -1) {
            Log.d(TAG, "getTextureID, esVersion is -1");
            return 0;
        }

        if (!renderMap.containsKey(seq)) {
            Log.d(TAG, "getTextureID, not exist");
            return 0;
        }

        ZegoUnityAndroidRenderer render = renderMap.get(seq);
        if (render != null) {
            return render.getTextureID();
        }

        return 0;
    }

    /**
     * The renderer validates the sizes, and a real change rebuilds its texture on the next
     * renderAllView.
     */
    public void updateVideoSize(int seq, int frame_w, int frame_h, int view_w, int view_h) {
        if (esVersion == -1) {
            Log.d(TAG, "getTextureID, esVersion is -1");
            return;
        }

        if (!renderMap.containsKey(seq)) {
            Log.d(TAG, "getTextureID, not exist");
            return;
        }

        ZegoUnityAndroidRenderer render = renderMap.get(seq);
        if (render != null) {
            render.updateVideoSize(frame_w, frame_h, view_w, view_h);
        }
    }

    /**
     * Forwarded unchanged, taking effect on the next renderAllView.
     */
    public void setViewMode(int seq, int view_mode) {
        if (esVersion == -1) {
            Log.d(TAG, "getTextureID, esVersion is -1");
            return;
        }

        if (!renderMap.containsKey(seq)) {
            Log.d(TAG, "getTextureID, not exist");
            return;
        }

        ZegoUnityAndroidRenderer render = renderMap.get(seq);
        if (render != null) {
            render.setViewMode(view_mode);
        }
    }
}
