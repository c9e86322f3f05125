package unnamed;

import com.sega.mobile.framework.a;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

/**
 * Resource streams from the program's own files, the save records kept in the phone's record
 * stores (one store a record, the record being the store's first), and the switch of the scene
 * that the loop runs.
 */
public final class ResourceLoader
{
    /**
     * Null when the resource is not there.
     */
    public static InputStream open(final String path) {
        // Without a leading "/", the path is resolved relative to this class's package.
        return ResourceLoader.class.getResourceAsStream(path);
    }

    /**
     * The bytes of the named record, or null when it was never written or has been deleted.
     */
    public static byte[] readResource(final String name) {
        RecordStore store = null;
        try {
            // Passing false means a read never creates a store; a missing store throws here and
            // gives null.
            store = RecordStore.openRecordStore(name, false);
            // Record ids start at 1, so the first record is 1.
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            // The store is closed on every path, including after an exception.
            close(store);
        }
    }

    public static void writeResource(final String name, final byte[] data) {
        RecordStore store = null;
        try {
            // Passing true creates the store on its first write.
            store = RecordStore.openRecordStore(name, true);
            // addRecord on an empty store makes record 1, and later writes replace that record
            // through setRecord.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception ex) {}
        finally {
            close(store);
        }
    }

    /**
     * Deletes the named record; one that is not there is no error.
     */
    public static void verify(final String name) {
        try {
            // This removes the whole store, not only its record. Deleting a store that is still
            // open throws, and that is ignored here.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
    }

    private static void close(final RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Asks the loop to end: after the frame, the current scene is left through its exit().
     */
    public static void clearCache() {
        SceneCanvas.quit();
    }

    /**
     * Makes the scene the one the loop runs from the next frame: the old one's exit(), then the
     * new one's enter().
     */
    public static void returnTo(final a scene) {
        SceneCanvas.switchTo(scene);
    }
}
