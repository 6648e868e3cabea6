/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: a small working
 * replacement with only the members this game calls, drawn through MIDP's own Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
