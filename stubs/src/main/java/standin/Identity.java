/*
 * Stand-in (test double): the simulated terminal's identity (serial numbers, model, versions,
 * what it supports) and the commands that report or change it.
 */
package standin;

public class Identity {
	public volatile String sn = "SN20240001";
	public volatile String csn = "CSN0000001";
	/** The KSN; each DUKPT use advances its counter. */
	public volatile String ksn = "FFFF0000000001E00000";
	public volatile String udid = "UDID-3F2A9C";
	public volatile String firmwareVer = "1.0.7";
	public volatile String appVer = "2.3.1";
	public volatile String bootVer = "1.0.1";
	public volatile String vid = "0001";
	public volatile String customSn = "";
	/** Part number, null when the device has none. */
	public volatile String pn = "PN-100200";
	/** Model: the SDK's DeviceType ordinal. */
	public volatile int pid;
	public volatile byte[] pidNums = {0x00, 0x01};
	public volatile boolean factoryModel;
	/** Audio, Bluetooth, USB, offline, mag card, IC card, quick pass, print, LCD, NFC. */
	public final boolean[] supports = {true, true, false, true, true, true, true, false, true, true};
	public volatile byte[] prodAllocation = {0x01, 0x00, 0x00, 0x00};
	/** Answers get device info (0x0C04; also over audio, 0x0C05). */
	final Terminal.Handler info;

	Identity(Terminal t) {
		t.handle(0x0C04, info = new Terminal.Handler() {
			@Override
			public Tlv handle(Tlv request) {
				Tlv out = new Tlv().put(0x01, sn).put(0x02, factoryModel ? 1 : 0, 1).put(0x03, firmwareVer)
						.put(0x04, udid).put(0x05, appVer).put(0x06, csn).put(0x07, ksn).put(0x08, pid, 1)
						.put(0x09, pidNums).put(0x0A, vid).put(0x0B, customSn).put(0x0C, bootVer).put(0x0D, pn == null ? "" : pn);
				for (int i = 0; i < supports.length; i++) {
					out.put(0x0E + i, supports[i] ? 1 : 0, 1);
				}
				boolean[] keys = t.keyStore.loaded();
				for (int i = 0; i < keys.length; i++) {
					out.put(0x18 + i, keys[i] ? 1 : 0, 1);
				}
				return out.put(0x1C, prodAllocation);
			}
		});
		t.handle(0x0C06, new Terminal.Handler() {
			@Override
			public Tlv handle(Tlv request) throws Terminal.Failure {
				if (request.getInt(0x01) != 2) {
					throw new Terminal.Failure("E1");
				}
				return pn == null ? new Tlv() : new Tlv().put(0x01, pn);
			}
		});
		t.handle(0x0C08, new Terminal.Handler() {
			@Override
			public Tlv handle(Tlv request) {
				csn = request.getString(0x01);
				return new Tlv();
			}
		});
	}
}
