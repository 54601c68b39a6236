/*
 * Tree node of a menu: key and title are fixed at construction, and sub-items are appended one by
 * one, so a whole tree can be built in one chained expression.
 */
package com.newland.mtype.module.common.lcd.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu item: the key reported when it is chosen, the text shown, and its sub-items.
 */
public class Menu {
	private final String key;
	private final String title;
	/**
	 * Keeps items in the order added; getSubMenus returns this list itself, so changes made
	 * through it alter the tree.
	 */
	private final List<Menu> subMenus = new ArrayList<Menu>();

	public Menu(String key, String title) {
		this.key = key;
		this.title = title;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	/** Adds a sub-item and returns this item, so calls can be chained. */
	public Menu addSubMenu(Menu menu) {
		subMenus.add(menu);
		return this;
	}

	public List<Menu> getSubMenus() {
		return subMenus;
	}
}
