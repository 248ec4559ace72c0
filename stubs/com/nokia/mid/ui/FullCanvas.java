package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: a full screen Canvas. All that
 * GameCanvas calls on it is Canvas's own.
 */
public abstract class FullCanvas extends Canvas {
}
