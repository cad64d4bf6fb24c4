/*
 * Stand-in for a phone API: Nokia's FullCanvas, which no registry serves. Only what the game
 * uses: a Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas drawn over the full screen, with no title or soft-key labels.
 */
public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      setFullScreenMode(true);
   }
}
