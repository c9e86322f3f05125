package com.sega.mobile.framework;

/**
 * Stand-in for the maker's scene interface, which can't be had: only the six calls the game's two
 * scenes answer. The loop in unnamed.SceneCanvas drives the current scene through it.
 */
public interface a {
    /** The scene becomes the current one. */
    void enter();

    /** One logic tick. */
    void update();

    /** Draws one frame. */
    void paint(unnamed.Graphics g);

    /** The phone interrupts the game. */
    void pause();

    /** The scene is left, or the program ends. */
    void exit();

    /** Milliseconds per frame. */
    int getFrameTime();
}
