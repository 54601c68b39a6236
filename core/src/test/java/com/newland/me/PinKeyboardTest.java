/*
 * Runs the PIN pad, keyboard and Fuiou ME31 modules of an MESeriesDevice against a Terminal
 * reached over the K21 channel from TestLinks, and checks each result against values recomputed
 * here with the JCE helpers at the bottom (des, crypt, cv, x99, x919). JUnit builds a new instance
 * per test, so every test gets a fresh Terminal and event queue, and setUp then loads main key 1
 * and working keys 1 before the test runs. Key presses and card swipes are queued on the terminal
 * before the call that consumes them. Listener forms feed the Events queue, which each test drains
 * in order with next().
 */
package com.newland.me;

import static java.util.concurrent.TimeUnit.SECONDS;
import static com.newland.mtype.module.common.pin.AccountInputType.*;
import static com.newland.mtype.module.common.pin.MacAlgorithm.*;
import static com.newland.mtype.module.common.pin.PinManageType.*;
import static com.newland.mtype.module.common.pin.WorkingKeyType.*;
import static org.junit.Assert.*;

import android.os.Handler;

import com.newland.me.cardreader.CardReaderModule;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.PeripheralMonitor;
import com.newland.mtype.module.common.keyboard.*;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.module.common.pin.*;
import com.newland.mtype.module.common.pin.PinInputEvent.NotifyStep;
import com.newland.mtype.module.common.pin.PinInputEvent.PinState;
import com.newland.mtype.module.common.swiper.*;
import com.newland.mtype.module.external.fuiou.FuiouME31External;
import com.newland.mtype.util.ISOUtils;

import org.junit.*;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class PinKeyboardTest {
	/**
	 * The keys are all 16-byte two-key 3DES. crypt expands them to K1K2K1, so des(MK, PK) here is
	 * exactly what the device must decrypt under main key 1.
	 */
	static final byte[] MK = hex("0123456789ABCDEFFEDCBA9876543210"), PK = hex("1111111111111111A2A2A2A2A2A2A2A2");
	static final byte[] MAK = hex("3333333333333333C4C4C4C4C4C4C4C4"), DK = hex("5555555555555555E6E6E6E6E6E6E6E6");
	static final byte[] DATA = hex("0102030405060708090A0B0C0D0E0F10"), IV = hex("0011223344556677");
	static final String PAN = "6222021234567890123", TRACK1 = "B6222021234567890123^CARD/TEST^2512101";
	static final String TRACK2 = "6222021234567890123=2512101", TRACK3 = "996222021234567890123=1561560000";
	/**
	 * The rightmost 12 PAN digits, not counting the check digit: 6222021234567890123 drops its
	 * final 3, leaving ...123456789012, and is padded on the left with four zeros.
	 */
	static final byte[] ACCOUNT = hex("0000123456789012"); // format 0 account field of PAN
	private final Terminal terminal = new Terminal();
	/**
	 * Shared by startPin and every listener-form call in a test. Events left unread are simply
	 * dropped with the instance.
	 */
	private final Events<PinInputEvent> events = new Events<>();
	private MESeriesDevice device;
	private PinInput pin;

	@Before
	public void setUp() throws Exception {
		device = new MESeriesDevice(TestLinks.channel(terminal));
		pin = (PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT);
		// The main key has to be in slot 1 before the working keys below, because each of them
		// arrives as its ECB encryption under MK. A load under an absent main key fails with -103
		// (see answerCodesOtherThan00).
		pin.loadMainKey(KekUsingType.NONE, 1, MK); // and working keys 1 of every use
		// The arguments are type, main key index and working key index. PIN, MAC and data keys can
		// all sit in working slot 1 because they are told apart by type.
		pin.loadWorkingKey(PININPUT, 1, 1, des(MK, PK));
		pin.loadWorkingKey(MAC, 1, 1, des(MK, MAK));
		pin.loadWorkingKey(DATAENCRYPT, 1, 1, des(MK, DK));
	}

	@After
	public void tearDown() {
		device.destroy();
	}

	@Test
	public void c13_loadKeysEveryForm() throws Exception {
		byte[] mk2 = hex("00112233445566778899AABBCCDDEEFF");
		// Every load answers the key's check value: the first 4 bytes of the key encrypting 8 zero
		// bytes.
		assertArrayEquals(cv(MK), pin.loadMainKey(KekUsingType.NONE, 1, MK));
		// This replaces main key 1 with mk2, sent encrypted under the MK already there. From here
		// on, anything loaded under main key 1 must be encrypted under mk2.
		assertArrayEquals(cv(mk2), pin.loadMainKey(KekUsingType.MAIN_KEY, 1, des(MK, mk2), 0));
		// This puts MK into main slot 2 and checks it against cv(MK). It keeps a copy of MK so
		// that the MAC key below can still be loaded under it.
		assertArrayEquals(cv(MK), pin.loadMainKeyAndVerfy(KekUsingType.NONE, 2, MK, 1, cv(MK)));
		// Encrypted under mk2, not MK, because of the replacement two lines up.
		assertArrayEquals(cv(PK), pin.loadWorkingKey(PININPUT, 1, 1, des(mk2, PK)));
		assertArrayEquals(cv(MAK), pin.loadWorkingKeyAndVerfy(LoadKeyType.ENCRYPTED, MAC, 2, 1,
				des(MK, MAK), cv(MAK)));
		// A PLAIN load sends DK as it is, with main index 0 and no expected check value, and still
		// answers cv(DK).
		assertArrayEquals(cv(DK), pin.loadWorkingKeyAndVerfy(LoadKeyType.PLAIN, DATAENCRYPT, 0, 1, DK, null));
	}

	@Test
	public void c13_encryptDecryptAndEveryMac() throws Exception {
		WorkingKey k = new WorkingKey(1);
		byte[] cbc = pin.encrypt(k, EncryptType.CBC, IV, DATA);
		// ECB takes no IV, so null is passed. The result equals a plain 3DES of both 8-byte blocks
		// of DATA under DK.
		assertArrayEquals(des(DK, DATA), pin.encrypt(k, EncryptType.ECB, null, DATA));
		assertArrayEquals(crypt(Cipher.ENCRYPT_MODE, DK, DATA, IV), cbc); // txnInfo is the CBC IV
		assertArrayEquals(DATA, pin.decrypt(k, EncryptType.CBC, IV, cbc));
		// X99 uses only the left 8 bytes of MAK, because x99 truncates the key.
		assertArrayEquals(x99(MAK, DATA), pin.calcMac(X99, k, DATA));
		// The ECB MAC XORs the two 8-byte blocks of the 16-byte DATA and encrypts the result once
		// under the full MAK.
		assertArrayEquals(des(MAK, xor(DATA, Arrays.copyOfRange(DATA, 8, 16))),
				pin.calcMac(ECB, MKSK, k, DATA));
		// The expected MACs are computed under the loaded MAK itself. Only the KSN shows the DUKPT
		// counter, which moves from ...01 to ...02 over the two calls.
		MacResult first = pin.calcMacWithKsn(X919, DUKPT, k, DATA);
		assertArrayEquals(x919(MAK, DATA), first.getMac());
		// The random number 12345678 is placed before the data as the 4 bytes 12 34 56 78. The 20
		// bytes are then zero-padded to 24 inside x99.
		MacResult second = pin.calcMacByRandom(X919, DUKPT, k, DATA, 12345678);
		assertArrayEquals(x919(MAK, ISOUtils.concat(hex("12345678"), DATA)), second.getMac());
		assertArrayEquals(hex("FFFF0000000001E00001"), first.getKsn());
		assertArrayEquals(hex("FFFF0000000001E00002"), second.getKsn());
	}

	@Test
	public void c13_standardPinBlocking() throws Exception {
		// The backspace erases the 2, so the PIN is 1345, of length 4. That gives the format 0 PIN
		// field 04 1345 followed by ten F nibbles.
		terminal.keypad.press("12\b345\n");
		PinInputEvent e = pin.startStandardPinInput(new WorkingKey(1), MKSK, USE_ACCOUNT,
				PAN, 3, null, PinConfirmType.ENABLE_ENTER, "PIN", 3, SECONDS);
		assertEquals(4, e.getInputLen());
		assertArrayEquals(des(PK, xor(hex("041345FFFFFFFFFF"), ACCOUNT)), e.getEncrypPin());
	}

	/** Notification codes: BACKSPACE, ENTER, and an unknown one ('*') reported as a failure. */
	@Test
	public void c13_standardPinListenerNotifications() throws Exception {
		// The '*' produces the failure event and the backspace erases the 3, so the PIN is 1245.
		// Digit presses raise no events, which is why only four events are read.
		terminal.keypad.press("1*23\b45\n");
		startPin(1, DUKPT, UNUSE_ACCOUNT, new byte[] {4, 6}, null);
		assertTrue(events.next().getException().getMessage().startsWith("unknown notification type!"));
		assertEquals(NotifyStep.BACKSPACE, events.next().getNotifyStep());
		assertEquals(NotifyStep.ENTER, events.next().getNotifyStep());
		PinInputEvent e = events.next();
		assertEquals(PinState.PIN_ENTER, e.getPinState());
		// With UNUSE_ACCOUNT the PIN field is encrypted without the XOR with ACCOUNT.
		assertArrayEquals(des(PK, hex("041245FFFFFFFFFF")), e.getEncrypPin());
		assertArrayEquals(hex("FFFF0000000001E00001"), e.getKsn());
	}

	@Test
	public void c13_swipeAndIcCardEndPinEntry() throws Exception {
		CardReaderModule reader = (CardReaderModule) device.getStandardModule(ModuleType.COMMON_CARDREADER);
		PeripheralMonitor[] both = {PeripheralMonitor.CHECK_TRACK, PeripheralMonitor.CHECK_ICCARD};
		// The swipe is queued before entry starts, so the monitored track check ends the PIN entry
		// with SWIPCARD instead of a PIN.
		terminal.cards.swipe(TRACK1, TRACK2, null);
		startPin(1, MKSK, USE_ACCOUNT, null, both);
		assertEquals(PinState.SWIPCARD, events.next().getPinState());
		// After a swipe ends the entry, the reader reports no card module types. Only the IC
		// insertion below makes it report COMMON_ICCARD.
		assertNull(reader.getCardModuleTypes());
		pin.startChinaumsPinInput(new WorkingKey(1), MKSK, USE_ACCOUNT, PAN, 3, null,
				PinConfirmType.ENABLE_ENTER, "PIN", 3, SECONDS, new KeySoundParams(2000, 50), both, events);
		terminal.keypad.press("\b"); // the entry runs once its notification comes
		assertEquals(NotifyStep.BACKSPACE, events.next().getNotifyStep());
		// The answer callback replies 9000 to every APDU the card receives.
		terminal.cards.insert(hex("3B6800000073C84000009000"), command -> hex("9000"));
		assertEquals(PinState.ICCARD, events.next().getPinState());
		assertArrayEquals(new ModuleType[] {ModuleType.COMMON_ICCARD}, reader.getCardModuleTypes());
	}

	@Test
	public void c13_randomPinForms() throws Exception {
		terminal.keypad.press("1234\n");
		pin.startPinInput(12, 3, SECONDS, events);
		PinInputEvent e = events.next();
		// In the random forms, the PIN field is XORed with the event's random number instead of an
		// account field.
		assertArrayEquals(des(PK, xor(hex("041234FFFFFFFFFF"), e.getRandomNum())), e.getEncrypPin());
		assertArrayEquals(x919(MAK, e.getRandomNum()), e.getMacRandom());
		// Two MACs come back: one over the random number and one over the encrypted PIN block,
		// both X9.19 under MAK.
		assertArrayEquals(x919(MAK, e.getEncrypPin()), e.getMac());
		// Enter alone, with the final argument false, ends as a success with no PIN block.
		terminal.keypad.press("\n");
		pin.startPinInput(12, 3, SECONDS, events, false);
		e = events.next();
		assertTrue(e.isSuccess());
		assertNull(e.getEncrypPin());
		// The backspace erases the 6, so 5789 gives an input length of 4. The non-blocking form
		// reports BACKSPACE and ENTER before the result.
		terminal.keypad.press("56\b789\n");
		pin.startPinInputWithNonBlock(12, 3, SECONDS, events);
		assertEquals(NotifyStep.BACKSPACE, events.next().getNotifyStep());
		assertEquals(NotifyStep.ENTER, events.next().getNotifyStep());
		assertEquals(4, events.next().getInputLen());
	}

	@Test
	public void c14_externalPinPad() throws Exception {
		ExternalPinInput pad = (ExternalPinInput) device.getStandardModule(ModuleType.EXTERNAL_PININPUT);
		// Before doExternalConnection every pad command fails, here with code 5.
		assertEquals(5, code(() -> pad.loadMainKey(1, MK))); // not connected
		pad.doExternalConnection(MKSK, new WorkingKey(2), StopBitType.ONE);
		assertArrayEquals(cv(MK), pad.loadMainKey(1, MK));
		// The pad keys go into working slot 2 under main key 1, matching WorkingKey(2) passed at
		// connection.
		assertArrayEquals(cv(PK), pad.loadWorkingKey(PININPUT, 1, 2, des(MK, PK)));
		pad.loadWorkingKey(MAC, 1, 2, des(MK, MAK));
		pad.loadWorkingKey(DATAENCRYPT, 1, 2, des(MK, DK));
		WorkingKey k = new WorkingKey(2);
		assertArrayEquals(x919(MAK, DATA), pad.calcMac(X919, k, DATA));
		// The external pad takes the data before the IV, the reverse of PinInput.encrypt above.
		byte[] enc = pad.encrypt(k, EncryptType.CBC, DATA, IV);
		assertArrayEquals(crypt(Cipher.ENCRYPT_MODE, DK, DATA, IV), enc);
		assertArrayEquals(DATA, pad.decrypt(k, EncryptType.CBC, enc, IV));
		terminal.keypad.press("9876\n");
		PinInputEvent e = pad.startExternalPinInput(k, MKSK, USE_ACCOUNT, PAN, 4, null,
				false, 3, SECONDS);
		assertArrayEquals(des(PK, xor(hex("049876FFFFFFFFFF"), ACCOUNT)), e.getEncrypPin());
		// There is no Enter here, so the entry stays open until cancelPinInput ends it with the
		// user-cancel result.
		terminal.keypad.press("12\b");
		pad.startExternalPinInput(k, MKSK, USE_ACCOUNT, PAN, 4, null, false, 3, SECONDS, events);
		assertEquals(NotifyStep.BACKSPACE, events.next().getNotifyStep());
		pad.cancelPinInput();
		assertTrue(events.next().isUserCanceled());
	}

	@Test
	public void c9_readKeyAndInputs() throws Exception {
		KeyBoard keyboard = (KeyBoard) device.getStandardModule(ModuleType.COMMON_KEYBOARD);
		terminal.keypad.press("7");
		// read returns the key as a char.
		assertEquals('7', keyboard.read(2, SECONDS));
		Events<KeyBoardReadingEvent<BigDecimal>> numbers = new Events<>();
		// The backspace erases the 9, so the digits 1250 read as the amount 12.50, with two
		// implied decimals.
		terminal.keypad.press("12509\b\n");
		keyboard.readAmt(DispType.NORMAL, "Amount", null, 1, 9, 3, SECONDS, numbers);
		assertEquals(new BigDecimal("12.50"), numbers.next().getInputResult());
		terminal.keypad.press("42\n");
		// readNumber gives an integer: 42 stays 42.
		keyboard.readNumber(DispType.NORMAL, "Number", null, 1, 6, 3, SECONDS, numbers);
		assertEquals(new BigDecimal("42"), numbers.next().getInputResult());
		Events<KeyBoardReadingEvent<String>> texts = new Events<>();
		terminal.keypad.press("cd\n");
		// The default text "ab" is kept and the typed "cd" is appended.
		keyboard.readString(DispType.NORMAL, "Name", "ab", 1, 8, 3, SECONDS, texts);
		assertEquals("abcd", texts.next().getInputResult());
		terminal.keypad.press("9999\n");
		keyboard.readPwd(DispType.REVERSE, "Password", null, 4, 6, 3, SECONDS, texts);
		assertEquals("9999", texts.next().getInputResult());
	}

	@Test
	public void c18_fuiouMe31() throws Exception {
		FuiouME31External me31 = (FuiouME31External) device.getExModule("FUIOU_ME31_EXTERNAL");
		Events<KeyBoardReadingEvent<BigDecimal>> numbers = new Events<>();
		terminal.keypad.press("1250\n");
		// The ME31 takes the length bounds in the order 9, 1, the reverse of KeyBoard.readAmt. The
		// tag 0xDF01 keeps the amount for the MAC below.
		me31.readAmt(DispType.NORMAL, "Amount", "", 9, 1, 3, SECONDS, numbers, 0xDF01);
		assertEquals(new BigDecimal("12.50"), numbers.next().getInputResult());
		terminal.keypad.press("12345\n");
		// On the ME31, even readNumber with tag 0 scales by two decimals: 12345 reads as 123.45.
		me31.readNumber(DispType.NORMAL, "Number", "", 6, 2, 3, SECONDS, numbers, 0);
		assertEquals(new BigDecimal("123.45"), numbers.next().getInputResult());
		// the MAC covers the amount kept under the scale tag, set into the data at offset 4
		byte[] macData = new byte[16];
		System.arraycopy("12.50".getBytes(), 0, macData, 4, 5);
		// The MAC is asked over 16 zero bytes, so the expected value proves the device itself
		// wrote "12.50" into bytes 4 to 8.
		assertArrayEquals(x919(MAK, macData), me31.calcMac(X919, new WorkingKey(1), new byte[16],
				Collections.singletonMap(0xDF01, new Integer[] {4, 5})));
		terminal.cards.swipe(TRACK1, TRACK2, TRACK3);
		// In BY_TRACK mode track 2 is encrypted alone. It is 27 bytes, padded with 0xFF to 32, and
		// encrypted ECB under DK in working slot 1.
		SwipResult r = me31.readTrack(SwiperReadModel.values(), null, TrackSecurityPaddingType.PADDING_F,
				new WorkingKey(1), "BY_TRACK", null, null, 0, 0, 0, 0);
		assertArrayEquals(des(DK, padded(TRACK2, 0xFF)), r.getSecondTrackData());
		terminal.cards.swipe(TRACK1, TRACK2, TRACK3);
		// In BY_FUIOU_MODEL with an IV, track 1 comes back in clear. Tracks 2 and 3 (27 + 32 = 59
		// bytes) are joined, zero-padded to 64 and CBC-encrypted under DK.
		r = me31.readTrack(SwiperReadModel.values(), IV, TrackSecurityPaddingType.PADDING_0, null, "BY_FUIOU_MODEL",
				new byte[] {1}, null, 0, 0, 0, 0);
		assertArrayEquals(TRACK1.getBytes(), r.getFirstTrackData());
		assertArrayEquals(crypt(Cipher.ENCRYPT_MODE, DK, padded(TRACK2 + TRACK3, 0), IV), r.getSecondThirdTrackData());
		// No key is queued, so the reading waits until cancelLastInput ends it.
		me31.readAmt(DispType.NORMAL, "Amount", "", 9, 1, 3, SECONDS, numbers, 0);
		me31.cancelLastInput();
		assertTrue(numbers.next().isUserCanceled());
	}

	@Test
	public void answerCodesOtherThan00() throws Exception {
		byte[] mak = des(MK, MAK);
		// key loads answer an answerCode other than "00": no main key 9, a bad key, a wrong check value
		assertEquals(-103, code(() -> pin.loadWorkingKey(MAC, 9, 2, mak)));
		// A 5-byte main key is not a valid key length.
		assertEquals(-103, code(() -> pin.loadMainKey(KekUsingType.NONE, 3, new byte[5])));
		// A zero check value does not match cv(MK).
		assertEquals(-103, code(() -> pin.loadMainKeyAndVerfy(KekUsingType.NONE, 3, MK, 1, new byte[4])));
		// other commands answer the code itself: 01 no MAC key 7
		assertEquals(1, code(() -> pin.calcMac(X919, new WorkingKey(7), DATA)));
		// The listener form reports the missing key as a failed event, not as an exception.
		startPin(7, MKSK, USE_ACCOUNT, null, null);
		assertTrue(events.next().isFailed());
	}

	/** CANCEL on the keypad and a cancel from the host both end in the user-cancel result. */
	@Test
	public void userCancel() throws Exception {
		terminal.keypad.press("12\u001b");
		assertNull(pin.startStandardPinInput(new WorkingKey(1), MKSK, USE_ACCOUNT, PAN,
				3, null, PinConfirmType.ENABLE_ENTER, "PIN", 3, SECONDS));
		terminal.keypad.press("1\b");
		pin.startPinInputWithNonBlock(12, 3, SECONDS, events);
		assertEquals(NotifyStep.BACKSPACE, events.next().getNotifyStep());
		pin.cancelPinInput();
		assertTrue(events.next().isUserCanceled());
		KeyBoard keyboard = (KeyBoard) device.getStandardModule(ModuleType.COMMON_KEYBOARD);
		Events<KeyBoardReadingEvent<String>> texts = new Events<>();
		// No keys are queued, so the reading waits until cancelLastReading ends it.
		keyboard.readString(DispType.NORMAL, "Name", null, 1, 8, 3, SECONDS, texts);
		keyboard.cancelLastReading();
		assertTrue(texts.next().isUserCanceled());
	}

	/** Standard PIN entry, listener form, on the account PAN where USE_ACCOUNT. */
	private void startPin(int key, PinManageType type, AccountInputType use, byte[] lengths, PeripheralMonitor[] m) {
		// PAN is sent even with UNUSE_ACCOUNT. The minimum length is 3, and null disables the key
		// sounds.
		pin.startStandardPinInput(new WorkingKey(key), type, use, PAN, 3, lengths, PinConfirmType.ENABLE_ENTER, "PIN", 3,
				SECONDS, null, m, events);
	}

	/** A listener's events, delivered on the reporting thread. */
	static class Events<E extends DeviceEvent> extends LinkedBlockingQueue<E> implements DeviceEventListener<E> {
		public void onEvent(E event, Handler handler) {
			// This can run on a device thread. The blocking queue hands the event safely to the
			// test thread.
			add(event);
		}

		public Handler getUIHandler() {
			// No handler is given, so events arrive on the reporting thread.
			return null;
		}

		E next() throws InterruptedException {
			// The 5-second wait turns a missing event into a failed assertion instead of a hang.
			E e = poll(5, SECONDS);
			assertNotNull(e);
			return e;
		}
	}

	private static int code(ThrowingRunnable call) {
		// Fails the test if the call does not throw DeviceRTException, and otherwise answers the
		// exception's code.
		return assertThrows(DeviceRTException.class, call).getCode();
	}

	static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}

	static byte[] xor(byte[] a, byte[] b) {
		// Only the first 8 bytes are combined. For 16-byte DATA, xor(DATA, its second half) folds
		// the two blocks together.
		byte[] r = new byte[8];
		for (int i = 0; i < 8; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	private static byte[] padded(String track, int fill) {
		// Rounds the length up to a whole block: 27 bytes become 32, and bytes 27 to 31 take the
		// fill. A multiple of 8 gets no padding.
		byte[] b = Arrays.copyOf(track.getBytes(), (track.length() + 7) / 8 * 8);
		Arrays.fill(b, track.length(), b.length, (byte) fill);
		return b;
	}

	/** DES or two-key 3DES: ECB, or CBC with the IV. */
	static byte[] crypt(int mode, byte[] key, byte[] data, byte[] iv) throws Exception {
		String alg = key.length == 8 ? "DES" : "DESede";
		// A 16-byte key K1K2 becomes K1K2K1, as DESede needs 24 bytes. NoPadding means data must
		// be a multiple of 8 bytes.
		byte[] k = key.length == 8 ? key : ISOUtils.concat(key, Arrays.copyOf(key, 8));
		Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
		c.init(mode, new SecretKeySpec(k, alg), iv == null ? null : new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	static byte[] des(byte[] key, byte[] data) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, key, data, null);
	}

	static byte[] cv(byte[] key) throws Exception {
		// The check value: the first 4 bytes of 8 zero bytes encrypted under the key.
		return Arrays.copyOf(des(key, new byte[8]), 4);
	}

	/** ANSI X9.9: last block of DES-CBC under the left key half, data zero-padded. */
	static byte[] x99(byte[] key, byte[] data) throws Exception {
		// CBC with a zero IV over the data zero-padded to a whole block (20 bytes to 24). The last
		// 8 bytes are the MAC.
		byte[] cbc = crypt(Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), Arrays.copyOf(data, (data.length + 7) / 8 * 8), new byte[8]);
		return Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
	}

	/** ANSI X9.19: X9.9, then decrypt under the right half, encrypt under the left. */
	static byte[] x919(byte[] key, byte[] data) throws Exception {
		// x99 already truncates to the left half, and bytes 8 to 15 form the right half, so key
		// must be 16 bytes.
		return des(Arrays.copyOf(key, 8), crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), x99(key, data), null));
	}
}
