/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only what this game
 * uses: drawing a picture mirrored.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 0x2000;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
