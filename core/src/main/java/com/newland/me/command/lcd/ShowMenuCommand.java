/*
 * Shows a one-level menu on the device and reports which item was picked. The constructor copies
 * the title and the first-level items out of a MenuRoot and converts the timeout to seconds, and
 * encode packs them. The index in the answer refers to the copied list that getMenuItems returns.
 * The packing helpers are shared with LoadMenuCommand, which uses them in deep mode.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.menu.Menu;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Show menu (0x020F): request 01=title, 02=first-level items (item format below), 03=timeout in
 * seconds (4 bytes); answer 01=index of the chosen item, absent when the user left the menu.
 * Item format: level byte (1 = first level), key length byte, key, title length byte, title.
 */
public class ShowMenuCommand extends DeviceCommand<ShowMenuCommand.MenuResponse> {
	public static final int CODE = 0x020F;
	private final String title;
	private final List<Menu> menuItems;
	private final int timeoutSeconds;

	public ShowMenuCommand(MenuRoot menu, long timeout, TimeUnit timeUnit) {
		super(CODE);
		this.title = menu.getTitle();
		// The items are copied into a new list, so the answer's index stays tied to the items
		// actually sent even if the MenuRoot's list changes later.
		this.menuItems = new ArrayList<Menu>(menu.getSubMenus());
		// toSeconds truncates, so 1500 milliseconds becomes 1 and anything under one second
		// becomes 0; the long result is then cut to int.
		this.timeoutSeconds = (int) timeUnit.toSeconds(timeout);
	}

	/** The items the answer's index refers to. */
	public List<Menu> getMenuItems() {
		return menuItems;
	}

	/** Writes the items in the item format, with their sub-items after each when deep. */
	static void packItems(ByteArrayOutputStream out, List<Menu> items, int level, boolean deep) {
		for (Menu m : items) {
			// The level is written as one byte; first-level items are 1, and each step deeper adds
			// one.
			out.write(level);
			packText(out, m.getKey());
			packText(out, m.getTitle());
			if (deep) {
				packItems(out, m.getSubMenus(), level + 1, true);
			}
		}
	}

	private static void packText(ByteArrayOutputStream out, String s) {
		// A null key or title is written as length 0 with no bytes. The limit counts UTF-8 bytes,
		// not characters: the key "1" is written as 01 31, and a title of 100 three-byte
		// characters is 300 bytes and throws.
		byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		if (b.length > 0xFF) {
			throw new IllegalArgumentException("menu text too long: " + s);
		}
		out.write(b.length);
		out.write(b, 0, b.length);
	}

	static void appendTitle(TLVPackage tlv, String title) {
		if (title != null) {
			tlv.append(0x01, title.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		appendTitle(tlv, title);
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		packItems(items, menuItems, 1, false);
		tlv.append(0x02, items.toByteArray());
		tlv.append(0x03, ISOUtils.intToBytes(timeoutSeconds, true));
		return tlv.pack();
	}

	@Override
	public MenuResponse decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		byte[] index = tlv.getValue(0x01);
		// An absent or empty tag 01 becomes -1, which isAborted reports. Otherwise all of its
		// bytes form a big-endian index, so 00 02 selects the third item.
		return index == null || index.length == 0 ? new MenuResponse(-1)
				: new MenuResponse(ISOUtils.bytesToInt(index, 0, index.length, true));
	}

	public static class MenuResponse extends CommandResponse {
		private final int selectedIndex;

		/** A negative index: the user left the menu. */
		public MenuResponse(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		public boolean isAborted() {
			return selectedIndex < 0;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}
	}
}
