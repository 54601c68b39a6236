/*
 * Drives the CSwiperController facade through a K21Host, which wraps a Terminal, records each
 * callback's name and arguments, and lets a test block on one callback with await and read all
 * names so far with names(). The tests cover encrypted swipes, amount checks, EMV online trades
 * with second issuance and cancel, trade parameters, CA key and AID storage, PIN entry and its
 * cancels, printing, KSN, firmware update, state and connect parameters. Keys and cards are placed
 * on the terminal before the controller or the read that uses them. tearDown deletes the
 * controller so no connection outlives a test.
 */
package com.fenvetix.cswiper6.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvetix.cswiper6.bluetooth.CSwiperController.CSwiperControllerState;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.UpdateAppOrFirmwareResult;
import com.newland.mtype.UpdateAppRespCode;
import com.newland.mtype.UpdateAppState;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.util.ISOUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Board;
import standin.Cards;
import standin.EmvCard;
import standin.KeyStore;

@RunWith(RobolectricTestRunner.class)
public class K21FacadeTest {
	static final String TRACK1 = "B6228480000000001234^ZHANG/SAN^2512101";
	/**
	 * 37 characters: as BCD, with '=' as D and padded with F, this is 19 bytes, rounded up to 24
	 * in the encrypted form.
	 */
	static final String TRACK2 = "6228480000000001234=25121010000012345";
	/**
	 * 43 digits, or 22 BCD bytes, rounded up to 24. Track 1 is 38 ASCII bytes, rounded up to 40.
	 */
	static final String TRACK3 = "996228480000000001234=156156000000000000000";
	private static final ModuleType[] SWIPER = {ModuleType.COMMON_SWIPER};
	private static final ModuleType[] BOTH = {ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD};
	private static final byte[] CARD_KEY = ISOUtils.hex2byte("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] ATR = ISOUtils.hex2byte("3B6E00008031806686B0840C016E0183009000");
	private static final byte[] RID = ISOUtils.hex2byte("A000000333");
	private static final String PAN = "6222021234567890123";

	private final K21Host host = new K21Host();
	private CSwiperController controller;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.deleteCSwiper();
		}
	}

	@Test
	public void f1_swipeDecodesEncryptedTracks() throws Exception {
		host.loadKey(WorkingKeyType.DATAENCRYPT, CARD_KEY);
		controller = host.controller();
		host.terminal.cards.swipe(TRACK1, TRACK2, TRACK3);
		// "12.50" is a valid amount, and BOTH lets a swipe or an IC card start the trade.
		controller.startCSwiper("12.50", BOTH, 1);
		List<Object> d = host.await("onDecodeCompleted");
		assertEquals("onDeviceConnected,onWaitingForCardSwipe,onCardSwipeDetected,onDecodingStart,onDecodeCompleted",
				host.names());
		assertEquals(CSwiperControllerState.STATE_DECODING, controller.getCSwiperState());
		Map<String, Object> extend = new HashMap<String, Object>();
		extend.put(CSwiperController.SERVICECODE, "101");
		extend.put(CSwiperController.EXPIRYDATE, "2512");
		// tracks padded to 8-byte blocks (track 1 ASCII, tracks 2 and 3 BCD) and 3DES-encrypted
		assertEquals(Arrays.<Object>asList("", host.terminal.identity.ksn, d.get(2), 40, 24, 24, "622848*********1234",
				"2512", "", "622848EEEEEEEEE1234F", extend), d);
		// d.get(2) is the track 1 ciphertext in hex (40 bytes, 80 characters), then '@', then
		// tracks 2 and 3 (48 bytes, 96 characters).
		assertEquals(80, ((String) d.get(2)).indexOf('@'));
		assertEquals(80 + 1 + 96, ((String) d.get(2)).length());
		// the tracks decrypt under the reported KSN (the one device info now reports)
		byte[] key = Cards.session(CARD_KEY, ISOUtils.hex2byte((String) d.get(1)), null);
		// Characters 81 to 128 are the 24 bytes of track 2. Its 38 meaningful nibbles come back
		// with '=' as D and an F pad.
		assertEquals("6228480000000001234D25121010000012345F", ISOUtils.hexString(KeyStore.crypt(false, key,
				ISOUtils.hex2byte(((String) d.get(2)).substring(81, 129)), null)).substring(0, 38));
		// each read has its own key, from the KSN that advances
		host.terminal.cards.swipe(TRACK1, TRACK2, TRACK3);
		controller.startCSwiper(null, SWIPER, 1);
		assertNotEquals(d.get(2), host.await("onDecodeCompleted").get(2));
	}

	@Test
	public void amountPattern() throws Exception {
		controller = host.controller();
		for (String bad : new String[] {"012", "1.234"}) {
			controller.startCSwiper(bad, SWIPER, 1);
			// A leading zero and a third decimal are both refused with the same error, before any
			// wait for a card.
			assertEquals(Arrays.<Object>asList("金额输入有误!"), host.await("onError"));
		}
		// A plain "0" is accepted.
		controller.startCSwiper("0", SWIPER, 1);
		host.await("onWaitingForCardSwipe");
		assertEquals("onDeviceConnected,onError,onError,onWaitingForCardSwipe", host.names());
	}

	@Test
	public void f2_icCardEmvOnlineSecondIssuanceAndCancel() throws Exception {
		controller = host.controller();
		assertTrue(controller.addAID(aid()));
		insertCard();
		tradeParameters(false);
		controller.startCSwiper("250.00", BOTH, 1);
		EmvTransInfo online = (EmvTransInfo) host.await("onRequestOnline").get(0); // over the floor limit: ARQC
		assertEquals(PAN, online.getCardNo());
		// The floor limit of 100.00 from aid() is below 250.00. The amount is reported in minor
		// units: 25000.
		assertEquals("25000", online.getAmountAuthorisedNumeric());
		controller.doSecondIssuance(issuer(online));
		List<Object> done = host.await("onEmvFinished");
		assertEquals(true, done.get(0));
		// The approval with a valid ARPC ends in a TC.
		assertEquals((byte) 0x40, ((EmvTransInfo) done.get(1)).getCryptogramInformationData()); // TC

		tradeParameters(true); // online PIN: online under the floor limit too
		controller.startCSwiper("50.00", BOTH, 1);
		EmvTransInfo second = (EmvTransInfo) host.await("onRequestOnline").get(0);
		controller.cancelEmv(false); // the kernel ends it: the issuer's answer finds no transaction
		controller.doSecondIssuance(issuer(second));
		done = host.await("onEmvFinished");
		assertEquals(false, done.get(0));
		// 0xFF is the execute result for a trade ended by the host.
		assertEquals(Integer.valueOf(0xFF), ((EmvTransInfo) done.get(1)).getExecuteRslt());
		// onRequestOnline comes straight from the EMV worker; the others are posted to the main looper.
		assertEquals("onDeviceConnected,onWaitingForCardSwipe,onCardSwipeDetected,onEmvFinished,"
				+ "onWaitingForCardSwipe,onCardSwipeDetected,onEmvFinished", host.names().replace(",onRequestOnline", ""));
	}

	@Test
	public void tradeParametersMissingOrOfWrongType() throws Exception {
		controller = host.controller();
		insertCard();
		controller.startCSwiper("1.00", BOTH, 1);
		assertEquals(Arrays.<Object>asList("交易信息未设置!"), host.await("onError"));
		// Each parameter only takes its own type: 4 and 5 need an Integer and 6 a Boolean. A
		// String, a Long or an Integer in the wrong place is refused.
		assertFalse(controller.setStartParameter(4, "0"));
		assertFalse(controller.setStartParameter(5, 1L));
		assertFalse(controller.setStartParameter(6, 1));
		assertTrue(controller.setStartParameter(4, 0));
		assertTrue(controller.setStartParameter(6, false));
		// With 4 and 6 set but 5 not, the trade fails with a different error.
		controller.startCSwiper("1.00", BOTH, 1);
		assertEquals(Arrays.<Object>asList("ic卡交易请先设置交易类型!"), host.await("onError"));
		controller.startCSwiper("1.00", BOTH, 1); // every IC trade needs them set again
		assertEquals(Arrays.<Object>asList("交易信息未设置!"), host.await("onError"));
	}

	@Test
	public void f4_caKeysAndAids() throws Exception {
		controller = host.controller();
		// While powered off, every facade call fails and the connection error is reported through
		// onError.
		host.terminal.board.power = Board.OFF; // the terminal can't be reached: the call fails, reported to onError
		assertFalse(controller.addAID(aid()));
		assertEquals(Arrays.<Object>asList("设备连接失败!"), host.await("onError"));
		host.terminal.board.power = Board.ON;
		assertTrue(controller.addCAPublicKey(RID, caKey(1)));
		assertTrue(controller.addCAPublicKey(RID, caKey(2)));
		assertTrue(controller.deleteCAPublicKey(RID, 2));
		// Deleting an index already removed fails.
		assertFalse(controller.deleteCAPublicKey(RID, 2));
		assertTrue(controller.clearAllCAPublicKey(RID));
		// clearAllCAPublicKey removed index 1 too.
		assertFalse(controller.deleteCAPublicKey(RID, 1));
		assertTrue(controller.addAID(aid()));
		assertTrue(controller.deleteAID(RID));
		assertFalse(controller.deleteAID(RID));
		assertTrue(controller.addAID(aid()));
		assertTrue(controller.clearAllAID());
		insertCard(); // no AID left: the card offers no candidate, the trade falls back
		tradeParameters(false);
		controller.startCSwiper("1.00", BOTH, 1);
		// 0xFE is the execute result of the fallback.
		assertEquals(Integer.valueOf(0xFE), ((EmvTransInfo) host.await("onFallback").get(0)).getExecuteRslt());
	}

	@Test
	public void f3_pinEntryAndItsCancels() throws Exception {
		byte[] pinKey = ISOUtils.hex2byte("1111111111111111A2A2A2A2A2A2A2A2");
		host.loadKey(WorkingKeyType.PININPUT, pinKey);
		controller = host.controller();
		host.terminal.keypad.press("12\b345\n");
		controller.startInputPin(1, "6222021234567890123");
		// ISO 9564 format 0 under the PIN key: PIN field 041345FFFFFFFFFF XOR account field 0000123456789012
		byte[] block = KeyStore.crypt(true, pinKey, ISOUtils.hex2byte("041357CBA9876FED"), null);
		// The callback gives the block in hex and the PIN length: 12, backspace, 345 makes 1345,
		// four digits.
		assertEquals(Arrays.<Object>asList(ISOUtils.hexString(block), 4), host.await("onPinInputCompleted"));
		host.terminal.keypad.press("12\u001b");
		controller.startInputPin(1, "6222021234567890123");
		host.await("onInterrupted");
		controller.startInputPin(1, "6222021234567890123");
		host.await("onWaitingForPinEnter");
		// The wait gives the entry time to start on the terminal before the host cancels it.
		Thread.sleep(1000);
		controller.cancelPininput();
		host.await("onInterrupted");
		assertEquals("onDeviceConnected,onWaitingForPinEnter,onPinInputCompleted,onWaitingForPinEnter,onInterrupted,"
				+ "onWaitingForPinEnter,onInterrupted", host.names());
	}

	@Test
	public void f5_printAndPrinterStatus() throws Exception {
		controller = host.controller();
		assertEquals(PrinterStatus.NORMAL, controller.fetchPrinterStatus());
		controller.print("商户: 测试\n金额: 12.50");
		// The controller appends a newline to the printed text.
		assertEquals("商户: 测试\n金额: 12.50\n", host.terminal.printer.printed());
		// With paper for one line, "a" prints and "b" fails, so print throws and the status turns
		// to out of paper.
		host.terminal.printer.loadPaper(1);
		assertThrows(DeviceRTException.class, () -> controller.print("a\nb"));
		assertEquals(PrinterStatus.OUT_OF_PAPER, controller.fetchPrinterStatus());
		assertTrue(host.terminal.printer.printed().endsWith("12.50\na\n"));
	}

	@Test
	public void f6_ksnUpdateStopCancelDeleteStatePresenceAndParameters() throws Exception {
		controller = host.controller();
		host.terminal.board.power = Board.OFF;
		assertNull(controller.getCSwiperKsn()); // no device: the failure goes to onError
		controller.cancelPininput();
		assertEquals(Arrays.<Object>asList("设备连接失败!"), host.await("onError"));
		host.terminal.board.power = Board.ON;
		// Power is back but nothing has connected yet. Reading the KSN connects, after which the
		// device is present.
		assertFalse(controller.isDevicePresent());
		host.terminal.identity.ksn = "FFFF0000000002E00007";
		assertEquals("FFFF0000000002E00007", controller.getCSwiperKsn());
		assertTrue(controller.isDevicePresent());
		byte[] image = "firmware image".getBytes();
		UpdateAppOrFirmwareResult r = controller.UpdateAppOrFirmware(UpdateAppState.START, image);
		assertEquals(UpdateAppRespCode.SUCCESS, r.getRespCode());
		// START answers the SHA-1 of the image. END installs it on the board.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(image), r.getSha1());
		assertEquals(UpdateAppState.END, controller.UpdateAppOrFirmware(UpdateAppState.END, null).getState());
		assertArrayEquals(image, host.terminal.board.installed);

		controller.startCSwiper(null, SWIPER, 1);
		host.await("onWaitingForCardSwipe");
		// The controller reports STATE_RECORDING while it waits for the swipe.
		assertEquals(CSwiperControllerState.STATE_RECORDING, controller.getCSwiperState());
		Thread.sleep(1000); // the read runs on the terminal
		controller.resetScreen(); // stops the read and resets the terminal
		host.await("onInterrupted");
		assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
		controller.startCSwiper(null, SWIPER, 1);
		host.await("onWaitingForCardSwipe");
		Thread.sleep(1000);
		controller.cancelCardRead();
		host.await("onInterrupted");

		// Only an address with the "btaddr:" prefix is accepted. An empty array throws.
		assertTrue(controller.setConnectParams(new String[] {"btaddr:00:11:22:33:44:55"}));
		assertFalse(controller.setConnectParams(new String[] {"00:11:22:33:44:55"}));
		assertThrows(IllegalArgumentException.class, () -> controller.setConnectParams(new String[0]));

		controller.deleteCSwiper();
		assertFalse(controller.isDevicePresent());
		// After deleteCSwiper the next call connects again, which raises onDeviceConnected.
		assertEquals("FFFF0000000002E00007", controller.getCSwiperKsn()); // connects again
		host.await("onDeviceConnected");
	}

	private void insertCard() {
		EmvCard card = new EmvCard(CARD_KEY);
		// The card holds one application matching the AID from aid(), with PAN and expiry 301231,
		// and uses CARD_KEY for its cryptograms.
		card.app("A000000333010101", "DEBIT", 1, PAN, "301231");
		host.terminal.cards.insert(ATR, card);
	}

	private void tradeParameters(boolean onlinePin) {
		// All three must be set again before every IC trade (see
		// tradeParametersMissingOrOfWrongType).
		controller.setStartParameter(4, 0);
		controller.setStartParameter(5, 1);
		controller.setStartParameter(6, onlinePin);
	}

	/** A000000333 with a floor limit of 100.00. */
	private static AIDConfig aid() {
		AIDConfig a = new AIDConfig();
		a.setAid(RID);
		// 10000 is 100.00 in minor units.
		a.setTerminalFloorLimit(ISOUtils.intToBytes(10000, true));
		return a;
	}

	private static CAPublicKey caKey(int index) {
		CAPublicKey k = new CAPublicKey();
		k.setIndex(index);
		// A zero modulus with exponent 3: the key's content is not checked. Only the RID and index
		// name it.
		k.setModulus(new byte[64]);
		k.setExponent(new byte[] {3});
		return k;
	}

	/** The issuer's approval (00) with the ARPC: the ARQC XOR the code, 3DES under the card's key. */
	private static SecondIssuanceRequest issuer(EmvTransInfo online) throws Exception {
		byte[] x = online.getAppCryptogram().clone();
		// XORs the ASCII response code "00" into the first two ARQC bytes before encryption,
		// making the ARPC for that code.
		x[0] ^= '0';
		x[1] ^= '0';
		SecondIssuanceRequest r = new SecondIssuanceRequest();
		r.setAuthorisationResponseCode("00");
		// The issuer authentication data is the 8-byte ARPC followed by the ASCII code "00".
		r.setIssuerAuthenticationData(ISOUtils.concat(KeyStore.crypt(true, CARD_KEY, x, null), "00".getBytes()));
		return r;
	}
}
