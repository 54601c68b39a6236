/*
 * Text and pictures are drawn at the cursor or at given points, and the flush type decides whether
 * they appear at once or only after flush. Colours and display type set how later text looks.
 * Menus run two ways: showMenu shows a tree and returns the chosen Menu object, while loadMenu
 * first stores a tree in the device and launchMenu then shows it and returns only the key of the
 * chosen item. A launch therefore depends on a tree loaded beforehand.
 */
package com.newland.mtype.module.common.lcd;

import com.newland.mtype.Module;
import com.newland.mtype.module.common.lcd.menu.Menu;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;

import java.util.concurrent.TimeUnit;

/**
 * The device's screen.
 */
public interface LCD extends Module {
	void clearScreen();

	void setDisplayType(DispType displayType);

	void setFlushType(FlushType flushType);

	void setCursorPosition(Point position);

	Point getCursorPosition();

	LCDClass getLCDClass();

	/** Draws a bitmap, line or rectangle. */
	void draw(Picture pic);

	/** Shows what was drawn since the last flush. */
	void flush();

	void enableBackgroundLight();

	void disableBackgroundLight();

	FontSize getFontSize();

	/** Draws text at the cursor. */
	void draw(String str);

	void setNormalWordsColor(Color color);

	void setReversalWordsColor(Color color);

	void setReversalBackgroundColor(Color color);

	/** Shows the menu and returns the item the user chose, or null when the user left it. */
	Menu showMenu(MenuRoot menu, long timeout, TimeUnit timeUnit);

	/** Shows the text for the given seconds. */
	void drawWithinTime(String str, int seconds);

	/**
	 * Loads the menu tree into the device, starting at item initIndex, with the device's title and
	 * menu style bytes.
	 */
	LoadMenuResult loadMenu(MenuRoot root, int initIndex, byte[] titleStyle, byte[] menuStyle, long timeout,
			TimeUnit timeUnit);

	LoadMenuResult loadMenu(MenuRoot root, long timeout, TimeUnit timeUnit);

	/** Shows the loaded menu and returns the key of the item the user chose. */
	String launchMenu(long timeout, TimeUnit timeUnit);
}
