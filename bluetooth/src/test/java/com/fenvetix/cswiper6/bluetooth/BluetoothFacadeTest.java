/*
 * Exercises CSwiperController end to end under Robolectric, with a shadowed Bluetooth link that
 * reaches an in-memory Terminal. Each test scripts the terminal's card slot, keypad, screen, board
 * or printer before calling the facade. Every facade callback lands on one dynamic proxy, which
 * queues the callback's name and arguments. await drains that queue while idling the main looper,
 * so callbacks posted there run on the test thread. Tests queue input first, then start the
 * operation, then await callbacks in the order they arrive. onDevice opens a second device link to
 * load or read state outside the facade.
 */
package com.fenvetix.cswiper6.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.fenvetix.cswiper6.bluetooth.CSwiperController.CSwiperStateChangedListener;
import com.fenvetix.cswiper6.bluetooth.CSwiperController.EmvControllerListener;
import com.newland.me.MESeriesDriver;
import com.newland.mtype.*;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.event.DeviceMenuEvent;
import com.newland.mtype.module.common.emv.*;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.menu.*;
import com.newland.mtype.module.common.pin.*;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.qpcard.*;
import com.newland.mtype.module.common.storage.StorageResult;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;

import standin.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBluetoothTerminal.class)
public class BluetoothFacadeTest {
	/**
	 * The shadow routes this address to terminal, and the facade's connect parameters give it
	 * after the "btaddr:" prefix.
	 */
	static final String ADDR = "00:11:22:33:44:55";
	/**
	 * TRACK2 is 33 characters, with PAN 6222021234567890 and 2512 right after the '='. b1 asserts
	 * the masked PAN and expiry derived from these; TRACK3 is 38 characters.
	 */
	static final String TRACK2 = "6222021234567890=2512101123456789", TRACK3 = "996222021234567890=1561560000000000003";
	static final ModuleType[] SWIPER = {ModuleType.COMMON_SWIPER};
	/**
	 * Upper case, so formatted hex compares directly with the upper-case literals in the
	 * assertions.
	 */
	static final HexFormat HEX = HexFormat.of().withUpperCase();
	/**
	 * MAIN_KEY is loaded in clear as main key 1. PIN_KEY and MAC_KEY reach the terminal encrypted
	 * under it and are used in clear here to check the PIN block and MACs. CARD_KEY is shared with
	 * EmvCard to build the issuer answer.
	 */
	static final byte[] MAIN_KEY = HEX.parseHex("0123456789ABCDEFFEDCBA9876543210"), PIN_KEY = HEX.parseHex("11223344556677888877665544332211"),
			MAC_KEY = HEX.parseHex("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8"), CARD_KEY = HEX.parseHex("00112233445566778899AABBCCDDEEFF");
	static final byte[] ATR = {0x3B, 0x00}, RID = HEX.parseHex("A000000333");
	static final String DEBIT = "A000000333010101", CREDIT = "A000000333010102", PAN = "6222021234567890123";
	final Application app = RuntimeEnvironment.getApplication();
	final Terminal terminal = new Terminal();
	/**
	 * The proxy fills this queue from whatever thread calls it, and only await drains it; it is
	 * unbounded, so add never fails.
	 */
	final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
	/**
	 * Holds every callback name await has polled, in order, including skipped ones; failure
	 * messages and presence checks use it.
	 */
	final List<String> heard = new ArrayList<String>();
	/** The facade's listeners and a menu listener: each call goes to calls as {name, arguments}. */
	final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {CSwiperStateChangedListener.class, EmvControllerListener.class, DeviceEventListener.class},
			(proxy, method, args) -> calls.add(new Object[] {method.getName(), args}) ? null : null);
	/**
	 * states and emv are the same proxy seen through two of its interfaces, so both feed one
	 * queue.
	 */
	final CSwiperStateChangedListener states = (CSwiperStateChangedListener) listener;
	final EmvControllerListener emv = (EmvControllerListener) listener;
	CSwiperController ctl;

	@Before
	public void setUp() throws Exception {
		// The permission and the enabled adapter are set, and the terminal is attached to ADDR,
		// before the controller is built.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
		ShadowBluetoothTerminal.attach(ADDR, terminal);
		ctl = new CSwiperController(app, new String[] {"btaddr:" + ADDR}, states, emv);
	}

	@After
	public void tearDown() {
		// Releases whatever link the current controller holds, including one built inside the
		// test.
		ctl.deleteCSwiper();
	}

	/** The arguments of the next callback of that name, the main looper running meanwhile; every name heard goes to heard. */
	Object[] await(String name) throws InterruptedException {
		// Five-second overall deadline. Each pass idles the main looper so callbacks posted there
		// reach the proxy, then polls for 10 ms.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Object[] call = calls.poll(10, TimeUnit.MILLISECONDS);
			// heard.add always returns true, so every polled call is recorded, but a call of
			// another name is dropped. A test must therefore await callbacks in arrival order, or
			// a later await misses one already discarded.
			if (call != null && heard.add((String) call[0]) && name.equals(call[0])) {
				return (Object[]) call[1];
			}
		}
		throw new AssertionError("no " + name + ", heard " + heard);
	}

	/** Starts a swipe-only read showing the display code; returns once the terminal shows its prompt. */
	void startRead(int key, String display, String amount, String shown) throws InterruptedException {
		assertTrue(ctl.setStartParameter(key, display));
		ctl.startCSwiper(amount, SWIPER, null, null, null);
		await("onWaitingForCardSwipe");
		// The prompt can reach the terminal after the callback, so the display is polled up to 250
		// times 20 ms, about five seconds.
		for (int i = 0; i < 250 && !shown.equals(terminal.cards.shown()); i++) {
			Thread.sleep(20);
		}
		assertEquals(shown, terminal.cards.shown());
	}

	/** Runs the work on a device of its own over Bluetooth, while the facade holds no link. */
	<T> T onDevice(Function<Device, T> work) throws Exception {
		Device device = new MESeriesDriver().connect(app, new BlueToothV100ConnParams(ADDR, null), null);
		try {
			return work.apply(device);
		} finally {
			// Destroyed in finally, so the second link closes even when the work throws.
			device.destroy();
		}
	}

	/** Loads PIN key 1 and MAC key 1 (under main key 1), which the PIN entry uses. */
	void loadPinKeys() throws Exception {
		// crypt(true, ...) encrypts each working key under MAIN_KEY, the form loadWorkingKey
		// receives for keys under main key 1.
		byte[] pin = KeyStore.crypt(true, MAIN_KEY, PIN_KEY, null), mac = KeyStore.crypt(true, MAIN_KEY, MAC_KEY, null);
		onDevice(device -> {
			PinInput keys = (PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT);
			keys.loadMainKey(KekUsingType.NONE, 1, MAIN_KEY);
			keys.loadWorkingKey(WorkingKeyType.PININPUT, 1, 1, pin);
			// The returned value only satisfies the Function type.
			return keys.loadWorkingKey(WorkingKeyType.MAC, 1, 1, mac);
		});
	}

	static AIDConfig aid(String aid) {
		AIDConfig a = new AIDConfig();
		a.setAid(HEX.parseHex(aid));
		a.setTerminalFloorLimit(ISOUtils.intToBytes(10000, true));
		return a;
	}

	static CAPublicKey caKey(int index) {
		CAPublicKey k = new CAPublicKey();
		k.setIndex(index);
		k.setModulus(new byte[64]);
		k.setExponent(new byte[] {3});
		return k;
	}

	/** Reads the card: the start parameters, an IC (or contactless) card read and its trade types. */
	void startCardRead(ModuleType reader, String amount, boolean forceOnline) {
		// Key 6 carries forceOnline. The IC read needs keys 4, 5 and 6 besides key 1, as the
		// start-parameter test shows.
		ctl.setStartParameter(1, "1");
		ctl.setStartParameter(4, 0);
		ctl.setStartParameter(5, 0x0b);
		ctl.setStartParameter(6, forceOnline);
		ctl.startCSwiper(amount, new ModuleType[] {reader}, null, null, null);
	}

	@Test
	public void b1_bluetoothSwipeWithProtocolVersionsOneAndTwo() throws Exception {
		for (CommandProtocolVer version : new CommandProtocolVer[] {CommandProtocolVer.VERSION_ONE, CommandProtocolVer.VERSION_TWO}) {
			ctl.setCommandProtocolVer(version);
			// The swipe is queued before the read starts, so a card is waiting when the read asks
			// for one.
			terminal.cards.swipe(null, TRACK2, TRACK3);
			// Amount 12.5 is shown with two decimals, as 12.50, after the text for display code 1.
			startRead(1, "1", "12.5", "收款 12.50");
			await("onCardSwipeDetected");
			await("onDecodingStart");
			Object[] d = await("onDecodeCompleted");
			// The first six and last four of the 16 PAN digits stay visible; the six between are
			// masked.
			assertEquals("622202******7890", d[7]);
			assertEquals("2512", d[8]);
			assertEquals(version == CommandProtocolVer.VERSION_ONE ? "FFFF0000000001E00001" : "FFFF0000000001E00002", d[1]);
			assertEquals(TRACK2.length(), d[4]);
			assertEquals(TRACK3.length(), d[5]);
			// d[2] is '@' followed by whole blocks of 16 hex digits, that is 8 bytes each.
			assertTrue(((String) d[2]).matches("@([0-9A-F]{16})+"));
			// Only version two gives d[6] as a 16-character value.
			assertEquals(version == CommandProtocolVer.VERSION_TWO, d[6] != null && ((String) d[6]).length() == 16);
		}
		assertTrue(heard.contains("onDeviceConnected"));
		terminal.cards.swipe(null, "622202123456A890=2512101123456789", null); // a PAN with a non-digit: a decode error only
		startRead(1, "1", null, "收款 0.00");
		await("onDecodeError");
		// Waits, then idles again, so a late onDecodeCompleted would still be queued; the earlier
		// ones were already consumed by await.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.stream().noneMatch(c -> "onDecodeCompleted".equals(c[0])));
	}

	@Test
	public void startParametersTheirDisplayCodesAndMissingTradeParameters() throws Exception {
		// Key 1 takes a string and key 4 a number. A value of the wrong type is refused and sets
		// nothing, so the start below reports missing trade information.
		assertFalse(ctl.setStartParameter(1, 1));
		assertFalse(ctl.setStartParameter(4, "22"));
		ctl.startCSwiper(null, SWIPER, null, null, null);
		assertEquals("交易信息未设置!", await("onError")[0]);
		// Each row holds a display code and the text the terminal then shows; with no amount, 0.00
		// is appended.
		String[][] codes = {{"2", "交易撤销 0.00"}, {"消费", "消费 0.00"}};
		for (String[] code : codes) {
			startRead(2, code[0], null, code[1]);
			ctl.cancelCardRead();
			await("onInterrupted");
		}
		// A key 3 text is shown as given, with no amount appended even though one is passed.
		startRead(3, "请刷卡或插卡", "1", "请刷卡或插卡");
		ctl.cancelCardRead();
		await("onInterrupted");
		ctl.setStartParameter(1, "1");
		ctl.startCSwiper("012", SWIPER, null, null, null);
		assertEquals("金额输入有误!", await("onError")[0]);
		// an IC card read needs trade types 4 and 5 and the online flag 6
		terminal.cards.insert(ATR, command -> new byte[] {0x6A, (byte) 0x82});
		// Keys 5 and 6 stay unset here, so the IC read is refused.
		ctl.setStartParameter(1, "1");
		ctl.setStartParameter(4, 0);
		ctl.startCSwiper(null, new ModuleType[] {ModuleType.COMMON_ICCARD}, null, null, null);
		assertEquals("ic卡交易请先设置交易类型!", await("onError")[0]);
	}

	@Test
	public void b4_pinEntryWithProtocolVersionsOneToThree() throws Exception {
		loadPinKeys();
		for (CommandProtocolVer version : CommandProtocolVer.values()) {
			ctl.setCommandProtocolVer(version);
			ctl.startInputPin();
			await("onWaitingForPinEnter");
			// \b erases the 5 and \n confirms, so the PIN entered is 1234.
			terminal.keypad.press("12345\b\n");
			Object[] p = await("onPinInputCompleted");
			byte[] random = HEX.parseHex((String) p[0]), block = HEX.parseHex((String) p[1]);
			// Decrypting with PIN_KEY and XORing out the random's first eight bytes leaves the
			// clear field: length 04, digits 1234, F padding.
			byte[] field = KeyStore.crypt(false, PIN_KEY, block, null);
			for (int i = 0; i < 8; i++) {
				field[i] ^= random[i];
			}
			assertEquals("041234FFFFFFFFFF", HEX.formatHex(field));
			assertEquals(4, p[2]);
			assertArrayEquals(KeyStore.mac(KeyStore.X919, MAC_KEY, random), (byte[]) p[3]);
			assertArrayEquals(KeyStore.mac(KeyStore.X919, MAC_KEY, block), (byte[]) p[4]);
		}
		ctl.startInputPin();
		await("onWaitingForPinEnter");
		// Cancels every 20 ms, at most 100 times, while the main looper stays idle. Once the
		// interruption is posted, the loop stops and await delivers it.
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			ctl.cancelPininput(); // until the entry runs and the cancel ends it
			Thread.sleep(20);
		}
		await("onInterrupted");
	}

	@Test
	public void b2_icCardEmvOnlineAndSecondIssuance() throws Exception {
		ctl.addAID(aid("A000000333"));
		EmvCard card = new EmvCard(CARD_KEY);
		card.app(DEBIT, "DEBIT", 1, PAN, "301231");
		terminal.cards.insert(ATR, card);
		startCardRead(ModuleType.COMMON_ICCARD, "250", false);
		EmvTransInfo online = (EmvTransInfo) await("onRequestOnline")[0];
		assertEquals(PAN, online.getCardNo());
		// The cryptogram is cloned, then its first two bytes are XORed with the response code
		// "00". The result is encrypted under CARD_KEY, and the code is appended to form the
		// issuer data.
		byte[] x = online.getAppCryptogram().clone();
		x[0] ^= '0';
		x[1] ^= '0';
		SecondIssuanceRequest answer = new SecondIssuanceRequest();
		answer.setAuthorisationResponseCode("00");
		answer.setIssuerAuthenticationData(ISOUtils.concat(KeyStore.crypt(true, CARD_KEY, x, null), "00".getBytes()));
		ctl.doSecondIssuance(answer);
		Object[] done = await("onEmvFinished");
		assertEquals(true, done[0]);
		assertEquals((byte) 0x40, ((EmvTransInfo) done[1]).getCryptogramInformationData());
		ctl.clearAllAID(); // no application left: the next read falls back
		terminal.cards.insert(ATR, card);
		startCardRead(ModuleType.COMMON_ICCARD, "250", false);
		assertEquals(Integer.valueOf(0xFE), ((EmvTransInfo) await("onFallback")[0]).getExecuteRslt());
	}

	@Test
	public void b3_contactlessQpbocThenPinAsKeySevenAsks() throws Exception {
		loadPinKeys();
		ctl.addAID(aid("A000000333"));
		EmvCard card = new EmvCard(CARD_KEY);
		// The balance under 0x9F79, 000000010000, less the forced-online sale of 30, gives the
		// asserted funds 000000007000.
		card.app(DEBIT, "DEBIT", 1, PAN, "301231").record.put(0x9F79, HEX.parseHex("000000010000"));
		terminal.cards.tap('A', new byte[] {1, 2, 3, 4}, new byte[] {5, 0x78, 0, 0x70, 0}, card);
		startCardRead(ModuleType.COMMON_NCCARD, "30", true);
		EmvTransInfo info = (EmvTransInfo) await("onQPBOCFinished")[0];
		assertEquals(Integer.valueOf(1), info.getExecuteRslt());
		assertEquals("000000007000", info.getPbocCardFunds());
		assertEquals(PAN, info.getCardNo());
		// With key 7 false, a bare confirm ends PIN entry with length 0 and no block.
		ctl.setStartParameter(7, false);
		ctl.setCommandProtocolVer(CommandProtocolVer.VERSION_THREE);
		ctl.startInputPin();
		terminal.keypad.press("\n"); // no PIN needed
		Object[] p = await("onPinInputCompleted");
		assertEquals(0, p[2]);
		assertNull(p[1]);
	}

	@Test
	public void b5_caKeysAndAids() throws Exception {
		// Only index 2 survives: index 1 is cleared with the rest, and index 3 is deleted.
		ctl.addCAPublicKey(RID, caKey(1));
		ctl.clearAllCAPublicKey(RID);
		ctl.addCAPublicKey(RID, caKey(2));
		ctl.addCAPublicKey(RID, caKey(3));
		ctl.deleteCAPublicKey(RID, 3);
		// Only DEBIT survives: the first CREDIT is cleared and the second is deleted.
		ctl.addAID(aid(CREDIT));
		ctl.clearAllAID();
		ctl.addAID(aid(DEBIT));
		ctl.addAID(aid(CREDIT));
		ctl.deleteAID(HEX.parseHex(CREDIT));
		// The facade drops its link before onDevice opens its own to read back what the terminal
		// holds.
		ctl.deleteCSwiper();
		List<?>[] held = onDevice(d -> {
			EmvModule m = (EmvModule) d.getStandardModule(ModuleType.COMMON_EMV);
			return new List<?>[] {m.fetchAllCAPublicKey(), m.fetchAllAID()};
		});
		assertEquals(1, held[0].size());
		assertEquals(Integer.valueOf(2), ((CAPublicKey) held[0].get(0)).getIndex());
		assertEquals(1, held[1].size());
		assertArrayEquals(HEX.parseHex(DEBIT), ((AIDConfig) held[1].get(0)).getAid());
	}

	@Test
	public void b6_recordStorage() {
		assertTrue(ctl.initializeRecord("trades", 8, 4, 0, 2, 0));
		assertEquals(StorageResult.SUCCESS, ctl.addRecord("trades", HEX.parseHex("0001AAAA")));
		assertEquals(StorageResult.SUCCESS, ctl.addRecord("trades", HEX.parseHex("0002BBBB")));
		// Refused because its first two bytes, 0001, match a stored record; the fetch below shows
		// records padded with zeros to eight bytes.
		assertEquals(StorageResult.FAILED, ctl.addRecord("trades", HEX.parseHex("0001CCCC")));
		assertEquals(StorageResult.SUCCESS, ctl.updateRecord("trades", 0, "FFFF", "0002", HEX.parseHex("0002DDDD")));
		assertArrayEquals(HEX.parseHex("0002DDDD00000000"), ctl.fetchRecord("trades", 0, "FFFF", "0002"));
		assertEquals(2, ctl.fetchRecordCount("trades"));
	}

	@Test
	public void b7_mifareOneCard() {
		byte[] uid = {0x11, 0x22, 0x33, 0x44}, keyA = HEX.parseHex("A0A1A2A3A4A5"), keyB = HEX.parseHex("B0B1B2B3B4B5");
		terminal.cards.tapM1(uid, keyA, keyB);
		assertArrayEquals(uid, ctl.powerOn(QPCardType.M1, 0).getSnr());
		ctl.storeKey(QPKeyMode.KEY_A, 1, keyA);
		ctl.loadkey(QPKeyMode.KEY_A, 1);
		ctl.authenticateByLoadedKey(QPKeyMode.KEY_A, new byte[] {4}, 1);
		// A value block holds 100 (0x64, low byte first), its inverse, 100 again, then the address
		// bytes. Adding 5 and subtracting 2 gives 103, 0x67.
		ctl.writeDataBlock(4, HEX.parseHex("64000000" + "9BFFFFFF" + "64000000" + "04FB04FB"));
		ctl.incrementOperation(4, new byte[] {5, 0, 0, 0});
		ctl.decrementOperation(4, new byte[] {2, 0, 0, 0});
		assertEquals("67000000", HEX.formatHex(ctl.readDataBlock(4)).substring(0, 8));
		// Block 9 is opened with key B in the last six bytes of the extended key; an untouched
		// block reads as sixteen zero bytes.
		ctl.authenticateByExtendKey(QPKeyMode.KEY_B, new byte[] {9}, 2, HEX.parseHex("0000B0B1B2B3B4B5"));
		assertArrayEquals(new byte[16], ctl.readDataBlock(9));
		assertArrayEquals(uid, ctl.preventConflict());
		ctl.chooseCard(uid);
		ctl.poweroff(0);
	}

	@Test
	public void b8_menusAndKeyboard() throws Exception {
		ctl = new CSwiperController(app, states, emv, CSwiperController.CONNECTTYPE.BLUETOOTH,
				(DeviceEventListener<DeviceMenuEvent>) listener);
		assertTrue(ctl.setConnectParams(new String[] {"btaddr:" + ADDR}));
		MenuRoot root = new MenuRoot("Main");
		root.addSubMenu(new Menu("1", "Sale"));
		root.addSubMenu(new Menu("2", "Query").addSubMenu(new Menu("2-1", "Balance")));
		assertEquals(LoadMenuResult.SUCCESS, ctl.loadMenu(root, 2, TimeUnit.SECONDS));
		// Picks are queued before launch: item 2, Query, then its first item, whose key launchMenu
		// returns.
		terminal.screen.choose(2);
		terminal.screen.choose(1);
		assertEquals("2-1", ctl.launchMenu(2, TimeUnit.SECONDS));
		terminal.keypad.press("7");
		assertEquals('7', ctl.fetchKeyboardModule().read(2, TimeUnit.SECONDS));
		terminal.board.chooseMenuItem("1"); // chosen on the terminal by itself: the menu listener hears it
		assertEquals("1", ((DeviceMenuEvent) await("onEvent")[0]).getMenuKey());
	}

	@Test
	public void b9_deviceInfoKsnUpdatePrinterResetsAndCancels() throws Exception {
		// The allocation is read on each call: 013 reports contactless support and 012 does not.
		terminal.identity.prodAllocation = "013".getBytes();
		assertEquals(terminal.identity.sn, ctl.getDeviceInfo().getSN());
		assertArrayEquals("013".getBytes(), ctl.fetchProdAllocation());
		assertTrue(ctl.isSupportNCCARD());
		terminal.identity.prodAllocation = "012".getBytes();
		assertFalse(ctl.isSupportNCCARD());
		assertEquals(terminal.identity.ksn, ctl.getCSwiperKsn());
		byte[] image = "application image".getBytes();
		// START sends the image. END returns its SHA-1, and the terminal then holds the image as
		// installed.
		assertEquals(UpdateAppRespCode.SUCCESS, ctl.UpdateAppOrFirmware(UpdateAppState.START, image).getRespCode());
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(image), ctl.UpdateAppOrFirmware(UpdateAppState.END, null).getSha1());
		assertArrayEquals(image, terminal.board.installed);
		ctl.print("hello\nworld");
		assertEquals("hello\nworld\n", terminal.printer.printed());
		assertEquals(PrinterStatus.NORMAL, ctl.fetchPrinterStatus());
		startRead(1, "1", null, "收款 0.00");
		ctl.resetScreen();
		await("onInterrupted");
		ctl.cancelEmv(true);
		assertEquals("EmvTransController is null!", await("onError")[0]);
	}

	@Test
	public void b10_swipeOverTheAudioJack() throws Exception {
		new AudioPeer(terminal).plug(app, true);
		ctl = new CSwiperController(app, states, emv, CSwiperController.CONNECTTYPE.AUDIO);
		terminal.cards.swipe(null, TRACK2, null);
		startRead(1, "1", "1", "收款 1.00");
		Object[] d = await("onDecodeCompleted");
		assertEquals("622202******7890", d[7]);
		assertTrue(heard.contains("onDevicePlugged"));
		assertEquals(terminal.identity.ksn, ctl.getKSN());
	}

	@Test
	public void addressFormatAndConnectParams() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> new CSwiperController(app, new String[] {ADDR}, null, null));
		assertThrows(IllegalArgumentException.class, () -> ctl.setConnectParams(new String[] {"btaddr:" + ADDR, "x"}));
		assertFalse(ctl.setConnectParams(new String[] {"bt:" + ADDR}));
		assertTrue(ctl.setConnectParams(new String[] {"btaddr:00:11:22:33:44:66"}));
		assertFalse(ctl.isDevicePresent());
		ctl.setStartParameter(1, "1");
		ctl.startCSwiper(null, SWIPER, null, null, null);
		assertEquals("设备连接失败!", await("onError")[0]);
		// Each operation that fails to connect returns null and posts its own connect error.
		assertNull(ctl.getKSN()); // an operation reports the failure the same way
		assertEquals("设备连接失败!", await("onError")[0]);
		assertTrue(ctl.setConnectParams(new String[] {"btaddr:" + ADDR}));
		assertEquals(terminal.identity.ksn, ctl.getKSN());
		assertTrue(ctl.isDevicePresent());
		ctl.deleteCSwiper();
		assertFalse(ctl.isDevicePresent());
		assertNull(ctl.getSwipeCardExtendData().get(CSwiperController.SERVICECODE));
	}
}
