/*
 * Reuses the encrypt request and answer layout under its own command code, by passing that code to
 * the protected CmdEncrypt constructor.
 */
package com.newland.me.command.pin;

import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.WorkingKey;

/** External PIN pad decrypt (0x0816): request and answer as {@link CmdEncrypt}. */
public class CmdDecrypt extends CmdEncrypt {
	public static final int CODE = 0x0816;

	public CmdDecrypt(WorkingKey workingKey, EncryptType encryptType, byte[] input, byte[] iv) {
		super(CODE, workingKey, encryptType, input, iv);
	}
}
