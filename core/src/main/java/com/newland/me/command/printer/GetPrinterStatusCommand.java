/*
 * Asks the printer for its state and maps the one-byte answer onto PrinterStatus. The request
 * carries no body.
 */
package com.newland.me.command.printer;

import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

/**
 * Printer status (0x0F03): request none; answer 01=status (ordinal byte).
 */
public class GetPrinterStatusCommand extends DeviceCommand<GetPrinterStatusCommand.Response> {
	public static final int CODE = 0x0F03;

	public static class Response extends CommandResponse {
		private final PrinterStatus status;

		public Response(PrinterStatus status) {
			this.status = status;
		}

		public PrinterStatus getStatus() {
			return status;
		}
	}

	public GetPrinterStatusCommand() {
		super(CODE);
	}

	@Override
	public byte[] encode() {
		return new byte[0];
	}

	@Override
	public Response decode(byte[] data) {
		TLVPackage pack = ISOUtils.newTlvPackage();
		pack.unpack(data);
		// The first byte of tag 01 is read unsigned and used as an ordinal, so 0x02 gives the
		// third PrinterStatus constant. The answer must hold tag 01 with a value inside the enum's
		// range, or the array lookup throws.
		return new Response(PrinterStatus.values()[pack.getValue(0x01)[0] & 0xFF]);
	}
}
