/*
 * Tests how range-scene item requests find their scene through the static map in
 * ZegoRangeSceneInternalImpl, matching the scene's handle against the item's handle, under
 * Robolectric so that main-looper work can be run on demand. With a matching handle, the event
 * handler is stored on the scene and each request's callback waits in the scene's maps without
 * being called. Without one, setEventHandler returns false and every callback is posted to the
 * main looper. Each posted callback then gets 1019001 together with the item id from its request.
 */
package im.zego.zegoexpress.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.zego.zegoexpress.ZegoRangeScene;
import im.zego.zegoexpress.callback.IZegoRangeSceneCreateItemCallback;
import im.zego.zegoexpress.callback.IZegoRangeSceneItemEventHandler;
import im.zego.zegoexpress.entity.ZegoItemParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Item requests keep their callback by seq when accepted, and report 1019001 when no scene matches. */
@RunWith(RobolectricTestRunner.class)
public class ZegoRangeSceneItemTest {
    /**
     * Each callback appends a line here, so a test can check which callbacks ran and in what
     * order.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * The scene map is static and shared by every test, so a scene left in it could match the
     * handle used by the next test.
     */
    @After
    public void clear() {
        ZegoRangeSceneInternalImpl.rangeSceneToHandleAndHandler.clear();
    }

    @Test
    public void acceptedRequestKeepsItsCallbackBySeq() {
        // The scene and the item both use handle 4, which lets the item's requests find this
        // scene.
        ZegoRangeSceneInternalImpl.HandleAndHandler scene = new ZegoRangeSceneInternalImpl.HandleAndHandler(4);
        ZegoRangeSceneInternalImpl.rangeSceneToHandleAndHandler.put(new ZegoRangeScene(), scene);
        ZegoRangeSceneItemInternalImpl item = new ZegoRangeSceneItemInternalImpl(4);
        IZegoRangeSceneItemEventHandler handler = new IZegoRangeSceneItemEventHandler() { };
        IZegoRangeSceneCreateItemCallback create = (code, id) -> results.add("create " + code);

        assertTrue(item.setEventHandler(handler));
        assertSame(handler, scene.rangeSceneItemEventHandler);
        item.createItem(new ZegoItemParam(), create);
        item.bindItem(42, (code, id) -> results.add("bind " + code));
        // Runs everything posted to the main looper, so the empty result shows the callbacks were
        // kept rather than just delayed.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(results.isEmpty());
        assertEquals(1, scene.createItemCallbackHashMap.size());
        assertSame(create, scene.createItemCallbackHashMap.values().iterator().next());
        assertEquals(1, scene.bindItemCallbackHashMap.size());
    }

    @Test
    public void withoutAMatchingSceneTheCallbackGets1019001Later() {
        ZegoRangeSceneInternalImpl.rangeSceneToHandleAndHandler.put(new ZegoRangeScene(), new ZegoRangeSceneInternalImpl.HandleAndHandler(4));
        // Handle 9 matches no registered scene, whose handle is 4.
        ZegoRangeSceneItemInternalImpl item = new ZegoRangeSceneItemInternalImpl(9);
        ZegoItemParam param = new ZegoItemParam();
        param.itemID = 5;

        assertFalse(item.setEventHandler(new IZegoRangeSceneItemEventHandler() { }));
        item.createItem(param, (code, id) -> results.add("create " + code + " " + id));
        item.updateItemCommand(42, null, 0, new byte[0], (code, id) -> results.add("command " + code + " " + id));
        // Nothing has run yet, so the failures are delivered later through the main looper and not
        // during the calls.
        assertTrue(results.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // The failures arrive in call order and carry the id each request named: itemID 5 for the
        // create and 42 for the command.
        assertEquals(List.of("create 1019001 5", "command 1019001 42"), results);
    }
}
