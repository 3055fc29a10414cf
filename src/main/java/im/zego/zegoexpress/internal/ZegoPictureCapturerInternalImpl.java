/*
 * Wraps a native picture capturer that is identified by an integer index. The factory asks the JNI
 * layer for a new index and wraps it, and destroyPictureCapturer and setPath pass that index back
 * to native code.
 */
package im.zego.zegoexpress.internal;

import im.zego.zegoexpress.ZegoPictureCapturer;

public class ZegoPictureCapturerInternalImpl extends ZegoPictureCapturer {

    private int index = -1;


    /**
     * A negative index means native creation failed, so the factory returns null instead of a
     * wrapper.
     */
    public static ZegoPictureCapturer createPictureCapturer() {
        int index = ZegoPictureCapturerJniAPI.createPictureCapturerJni();
        if(index >= 0) {
            return new ZegoPictureCapturerInternalImpl(index);
        }
        return null;
    }

    public static void destroyPictureCapturer(ZegoPictureCapturer zegoPictureCapturer) {
        ZegoPictureCapturerJniAPI.destroyPictureCapturerJni(zegoPictureCapturer.getIndex());
    }

    ZegoPictureCapturerInternalImpl(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setPath(String path){
        ZegoPictureCapturerJniAPI.setPathJni(index,path);
    }
}
