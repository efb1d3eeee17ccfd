/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. Only the
 * members the game calls; DirectUtils hands out an implementation over MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void setARGBColor(int argbColor);
}
