package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.Test;

/** Content handlers through service 15 (ContentHandlerImpl) on the JSR-211 stand-in. */
public class ContentHandlerTest {

    private static RingList list(String s) {
        RingList l = new RingList();
        l.add(s);
        return l;
    }

    @Test
    public void registerInvokeFinishUnregister() throws Exception {
        if (Suite.instance == null) {
            new Suite();
        }
        ContentHandlerImpl handler = new ContentHandlerImpl();
        assertTrue(handler.validate(list("application/x-mango"), list("open"), list(".mgo")));
        assertTrue(handler.accepts(new QueuedTask(null, null, 0, 0)));

        // Found by its suffix and action, as registered: the type comes from the suffix.
        Invocation inv = new Invocation("file:///c/a.mgo", null, null, true, "open");
        Registry.getRegistry("other").invoke(inv);
        assertEquals(Invocation.ACTIVE, inv.getStatus());
        Slots request = handler.getSelection();
        assertEquals("application/x-mango", request.objects[1]);
        assertEquals("open", request.objects[2]);
        assertEquals("file:///c/a.mgo", request.objects[3]);
        assertEquals(Invocation.OK, inv.getStatus());
        assertNull(handler.getSelection());

        handler.reset();
        assertTrue(handler.isActive());
        assertFalse(handler.isActive());
        try {
            Registry.getRegistry("other").invoke(new Invocation("file:///c/b.mgo", null, null, true, "open"));
            fail("no handler is registered any more");
        } catch (ContentHandlerException expected) {
        }
    }
}
