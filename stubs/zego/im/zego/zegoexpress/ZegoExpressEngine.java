// Stand-in for the Zego Express SDK class of this name (its native engine and cloud are not available here).
package im.zego.zegoexpress;

import android.app.Application;

import im.zego.zegoexpress.callback.IZegoDestroyCompletionCallback;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.constants.ZegoScenario;
import im.zego.zegoexpress.entity.ZegoRoomConfig;
import im.zego.zegoexpress.entity.ZegoUser;

/** One engine at a time. No room service can be reached here, so rooms never connect and no event is raised. */
public final class ZegoExpressEngine {
    private static ZegoExpressEngine engine;

    private ZegoExpressEngine() {
    }

    /**
     * Every argument is ignored here. In the SDK, appID and appSign authenticate the app and the
     * handler receives engine events, so a handler passed at creation never fires in this stub.
     */
    public static ZegoExpressEngine createEngine(long appID, String appSign, boolean isTestEnv, ZegoScenario scenario,
                                                 Application application, IZegoEventHandler eventHandler) {
        if (engine == null) engine = new ZegoExpressEngine();
        return engine;
    }

    /**
     * Here the callback runs at once on the calling thread. The SDK calls it asynchronously, once
     * native teardown has finished.
     */
    public static void destroyEngine(IZegoDestroyCompletionCallback callback) {
        engine = null;
        if (callback != null) callback.onDestroyCompletion();
    }

    public void setEventHandler(IZegoEventHandler eventHandler) {
    }

    public void loginRoom(String roomID, ZegoUser user, ZegoRoomConfig config) {
    }

    public void logoutRoom() {
    }

    public void startPublishingStream(String streamID) {
    }

    public void startPlayingStream(String streamID) {
    }

    public void muteMicrophone(boolean mute) {
    }

    public void setAudioRouteToSpeaker(boolean defaultToSpeaker) {
    }
}
