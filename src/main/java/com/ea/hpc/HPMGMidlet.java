/*
 * MIDlet entry point. The first startApp in this VM hands start-up to a DataLoader thread. Any
 * later startApp or resumeGame calls initGame, which, the first time, builds the canvas,
 * initialises GameMain, starts the canvas loop on its own thread and shows the canvas. After that,
 * the same calls only resume the game.
 */
package com.ea.hpc;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DataLoader;
import unnamed.GameCanvas2;
import unnamed.GameMain;

public class HPMGMidlet extends MIDlet {
    public static int launchCount = 0;

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    public void pauseApp() {
        notifyPaused();
        GameMain.onPause();
    }

    public void startApp() {
        // launchCount is static, so only the very first start goes through DataLoader.
        if (launchCount == 0) {
            DataLoader canvas = new DataLoader(this);
            canvas.startThread();
            launchCount++;
        } else {
            initGame();
        }
    }

    public void onReset() {
    }

    public void initGame() {
        if (GameMain.midlet == null) {
            GameMain.midlet = this;
            GameMain.mainScreen = new GameCanvas2();
            GameMain.mainScreen.setFullScreenMode(true);
            Display.getDisplay(this);
            GameMain.initGame();
            // GameMain.initGame runs before the loop thread starts, because the loop steps
            // GameMain state on every frame.
            new Thread(GameMain.mainScreen).start();
            Display.getDisplay(this).setCurrent(GameMain.mainScreen);
        } else {
            GameMain.onResume();
        }
    }

    public void restart() {
        onReset();
    }

    public void resumeGame() {
        initGame();
    }
}
