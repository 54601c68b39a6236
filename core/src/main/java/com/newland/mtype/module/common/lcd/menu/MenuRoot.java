/*
 * Root of a menu tree, passed to showMenu and loadMenu; it has no key of its own.
 */
package com.newland.mtype.module.common.lcd.menu;

/**
 * The top of a menu tree: its title and first-level items.
 */
public class MenuRoot extends Menu {
	public MenuRoot(String title) {
		super(null, title);
	}
}
