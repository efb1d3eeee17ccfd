/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. Only what the
 * game uses: a MIDP 2.0 Canvas in full screen mode, so getWidth()/getHeight() give the whole
 * screen. The key constants the game names (KEY_NUM0..9) are Canvas's own.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
