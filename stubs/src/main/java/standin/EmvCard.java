/*
 * Stand-in (test double): an EMV chip card's payment applications, for a test to insert or tap
 * (Cards.insert / Cards.tap). It answers SELECT by application name (partial names; P2 02 gives
 * the next match), GET PROCESSING OPTIONS (the ATC advances), READ RECORD (SFI 1 record 1 holds
 * the application's record), GENERATE AC, EXTERNAL AUTHENTICATE and PUT DATA (without secure
 * messaging) of issuer scripts. Its rules: a cryptogram is the ANSI X9.19 MAC of the command data
 * and the ATC under the card's key; the ARPC is the 3DES of the ARQC XOR the response code; the
 * card grants the cryptogram asked for, but a first offline approval (TC) spends the amount
 * (CDOL's first 6 bytes) from the electronic cash balance 9F79 when the record has one, or goes
 * online (ARQC) when the balance does not cover it.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

public class EmvCard implements Cards.Apdu {
	private static final HexFormat HEX = HexFormat.of();
	private final byte[] key;
	private final List<App> apps = new ArrayList<App>();
	private App selected;
	private int atc;
	private byte[] arqc;

	/** An application: its name, its FCI data (50, 87) and its record. */
	public static class App {
		final byte[] aid;
		final Tlv fci = new Tlv();
		public final Tlv record = new Tlv();

		App(byte[] aid) {
			this.aid = aid;
		}
	}

	public EmvCard(byte[] key) {
		this.key = key;
	}

	/** Adds an application; its IACs decline an expired application and go online over the floor limit. */
	public App app(String aid, String label, int priority, String pan, String expiry) {
		App a = new App(HEX.parseHex(aid));
		a.fci.put(0x50, label).put(0x87, priority, 1);
		a.record.put(0x5A, bcd(pan)).put(0x57, bcd(pan + "D" + expiry.substring(0, 4) + "2201000000"))
				.put(0x5F24, HEX.parseHex(expiry)).put(0x5F34, new byte[] {1})
				.put(0x9F0E, HEX.parseHex("0040000000")).put(0x9F0F, HEX.parseHex("0000008000"));
		apps.add(a);
		return a;
	}

	@Override
	public synchronized byte[] answer(byte[] c) throws Exception {
		byte[] data = c.length > 5 ? Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)) : new byte[0];
		// Only INS selects the command and the class byte is never checked, whereas a card
		// following ISO 7816-4 answers 6E00 to a class it does not support.
		switch (c[1]) {
		case (byte) 0xA4:
			int from = c[3] == 2 && selected != null ? apps.indexOf(selected) + 1 : 0;
			for (int i = from; i < apps.size(); i++) {
				App a = apps.get(i);
				if (a.aid.length >= data.length && Arrays.equals(Arrays.copyOf(a.aid, data.length), data)) {
					selected = a;
					arqc = null;
					return ok(0x6F, new Tlv().put(0x84, a.aid).put(0xA5, a.fci.pack()));
				}
			}
			return sw(0x6A82);
		case (byte) 0xA8:
			if (selected == null) {
				return sw(0x6985);
			}
			atc++;
			// The command data (PDOL) is ignored and every application gets the same fixed AIP and
			// AFL, whereas an EMV card answers with the values personalised for that application.
			return ok(0x77, new Tlv().put(0x82, HEX.parseHex("7C00")).put(0x94, HEX.parseHex("08010100")));
		case (byte) 0xB2:
			return selected == null || c[2] != 1 || c[3] != 0x0C ? sw(0x6A83) : ok(0x70, selected.record);
		case (byte) 0xAE:
			return selected == null ? sw(0x6985) : generateAc(c[2] & 0xC0, data);
		case (byte) 0x82:
			if (arqc == null || data.length != 10) {
				return sw(0x6985);
			}
			byte[] x = arqc.clone();
			x[0] ^= data[8];
			x[1] ^= data[9];
			return sw(Arrays.equals(KeyStore.crypt(true, key, x, null), Arrays.copyOf(data, 8)) ? 0x9000 : 0x6300);
		case (byte) 0xDA:
			if (selected == null) {
				return sw(0x6985);
			}
			selected.record.put((c[2] & 0xFF) << 8 | c[3] & 0xFF, data);
			return sw(0x9000);
		default:
			return sw(0x6D00);
		}
	}

	private byte[] generateAc(int cid, byte[] cdol) throws Exception {
		byte[] balance = selected.record.get(0x9F79);
		if (cid == 0x40 && arqc == null && balance != null) {
			long left = Long.parseLong(HEX.formatHex(balance)) - Long.parseLong(HEX.formatHex(Arrays.copyOf(cdol, 6)));
			if (left < 0) {
				cid = 0x80;
			} else {
				selected.record.put(0x9F79, HEX.parseHex(String.format("%012d", left)));
			}
		}
		byte[] counter = {(byte) (atc >> 8), (byte) atc};
		byte[] ac = KeyStore.mac(KeyStore.X919, key, Terminal.concat(cdol, counter));
		arqc = cid == 0x80 && arqc == null ? ac : null;
		Tlv r = new Tlv().put(0x9F27, cid, 1).put(0x9F36, counter).put(0x9F26, ac);
		return ok(0x77, balance == null ? r : r.put(0x9F79, selected.record.get(0x9F79)));
	}

	private static byte[] ok(int tag, Tlv value) {
		return Terminal.concat(new Tlv().put(tag, value.pack()).pack(), new byte[] {(byte) 0x90, 0});
	}

	private static byte[] sw(int sw) {
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}

	static byte[] bcd(String digits) {
		return HEX.parseHex(digits.length() % 2 == 0 ? digits : digits + "F");
	}
}
