/*
 * Runs the menu that LoadMenuCommand has loaded and returns the key of the chosen item as text.
 * The request carries only the timeout.
 */
package com.newland.me.command.lcd;

import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.nio.charset.StandardCharsets;

/**
 * Launch the loaded menu (0x0212): request 01=timeout in seconds (4 bytes); answer 01=key of the
 * chosen item, absent when the user left the menu.
 */
public class LaunchMenuCommand extends DeviceCommand<LaunchMenuCommand.Response> {
	public static final int CODE = 0x0212;
	private final int timeoutSeconds;

	public LaunchMenuCommand(int timeoutSeconds) {
		super(CODE);
		this.timeoutSeconds = timeoutSeconds;
	}

	@Override
	public byte[] encode() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		// The timeout is given in seconds and sent as four bytes.
		tlv.append(0x01, ISOUtils.intToBytes(timeoutSeconds, true));
		return tlv.pack();
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		byte[] key = tlv.getValue(0x01);
		// The key comes back as UTF-8 text, the same encoding ShowMenuCommand.packText uses for
		// item keys. A null key in the response means the user left the menu.
		return new Response(key == null ? null : new String(key, StandardCharsets.UTF_8));
	}

	public static class Response extends CommandResponse {
		private final String key;

		public Response(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}
}
