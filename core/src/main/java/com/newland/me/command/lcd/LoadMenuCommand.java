/*
 * Sends a whole menu tree to the device, for later use by LaunchMenuCommand, and reads back
 * whether loading succeeded. The title and the items are packed with ShowMenuCommand's helpers in
 * deep mode, so every sub-menu follows its parent at the next level.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.io.ByteArrayOutputStream;

/**
 * Load menu (0x0211): request 01=title, 02=all items depth first (item format of
 * {@link ShowMenuCommand}), 03=initial item index (4 bytes), 04=title style, 05=menu style;
 * answer 01=result (0 success, 1 failed).
 */
public class LoadMenuCommand extends DeviceCommand<LoadMenuCommand.Response> {
	public static final int CODE = 0x0211;
	private final MenuRoot root;
	private final int initIndex;
	private final byte[] titleStyle;
	private final byte[] menuStyle;

	public LoadMenuCommand(MenuRoot root, int initIndex, byte[] titleStyle, byte[] menuStyle) {
		super(CODE);
		this.root = root;
		this.initIndex = initIndex;
		this.titleStyle = titleStyle;
		this.menuStyle = menuStyle;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		ShowMenuCommand.appendTitle(tlv, root.getTitle());
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		// Items start at level 1, and deep mode walks the tree depth first: a first-level item,
		// then its level-2 children, then the next first-level item. Any key or title longer than
		// 255 UTF-8 bytes throws IllegalArgumentException before anything is sent.
		ShowMenuCommand.packItems(items, root.getSubMenus(), 1, true);
		tlv.append(0x02, items.toByteArray());
		// The initial index is always sent. The style blocks are passed through unchanged and left
		// out when null.
		tlv.append(0x03, ISOUtils.intToBytes(initIndex, true));
		if (titleStyle != null) {
			tlv.append(0x04, titleStyle);
		}
		if (menuStyle != null) {
			tlv.append(0x05, menuStyle);
		}
		return tlv.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		// The result number indexes LoadMenuResult.values(), so 0 and 1 map to the first and
		// second constants. Tag 01 must be present.
		return new Response(LoadMenuResult.values()[GetFontSizeCommand.intValue(tlv, 0x01)]);
	}

	public static class Response extends CommandResponse {
		private final LoadMenuResult result;

		public Response(LoadMenuResult result) {
			this.result = result;
		}

		public LoadMenuResult getResult() {
			return result;
		}
	}
}
