/*
 * Stand-in for the Nokia UI API's DirectGraphics: drawImage with a flip/rotation manipulation,
 * drawn with the matching MIDP 2.0 transform through Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** manipulation: FLIP_HORIZONTAL 8192, FLIP_VERTICAL 16384, ROTATE_90/180/270 (counter-clockwise) and their sums. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 8192: transform = Sprite.TRANS_MIRROR; break;
            case 16384: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case 90: transform = Sprite.TRANS_ROT270; break;
            case 180: transform = Sprite.TRANS_ROT180; break;
            case 270: transform = Sprite.TRANS_ROT90; break;
            case 8192 + 90: transform = Sprite.TRANS_MIRROR_ROT90; break;
            case 8192 + 270: transform = Sprite.TRANS_MIRROR_ROT270; break;
            default: transform = Sprite.TRANS_NONE;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
