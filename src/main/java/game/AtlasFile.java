package game;

/**
 * A cut-scene's timeline file (.kti), which Engine plays. Only the members its callers use; the
 * file is read with the cut-scene player.
 */
final class AtlasFile {
    AtlasFile(String path) {
    }

    void release() {
    }
}
