/*
 * Exercises the card modules of a K21Device connected by TestLinks to a Terminal whose cards
 * object is loaded before each read. Cards are swiped, inserted, tapped or removed on the
 * terminal, and then read through the card reader, the swiper, the IC card and the contactless
 * modules. Reads come in blocking and listener forms, and the listener forms are collected by
 * Events. A swiped card is used up by one read, so the tests swipe again before every read. An
 * inserted or tapped card stays until remove is called. Each test builds its device in connect and
 * releases it in destroy.
 */
package com.newland.me;

import static com.newland.mtype.ModuleType.COMMON_ICCARD;
import static com.newland.mtype.ModuleType.COMMON_ICCARDREADER;
import static com.newland.mtype.ModuleType.COMMON_NCCARD;
import static com.newland.mtype.ModuleType.COMMON_RFCARDREADER;
import static com.newland.mtype.ModuleType.COMMON_SWIPER;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.newland.os.NlBuild;
import android.os.Handler;

import com.newland.me.cardreader.CardReaderModule;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.*;
import com.newland.mtype.module.common.iccard.*;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.qpcard.*;
import com.newland.mtype.module.common.swiper.*;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {
	private static final String TRACK1 = "B6222021234567890123^ZHANG/SAN^2512101000000000";
	private static final String TRACK2 = "6222021234567890123=25121010000000000";
	private static final String TRACK3 = "996222021234567890123=1561560000000000000=000000000000";
	/**
	 * The account number that the swiper reports for these tracks; the tests expect it from both
	 * plain and encrypted reads.
	 */
	private static final String MASKED = "622202EEEEEEEEE0123F";
	private static final byte[] ATR = ISOUtils.hex2byte("3B6E00008031806686B0840C016E0183009000");
	private static final byte[] FCI = ISOUtils.hex2byte("6F1A840E325041592E5359532E4444463031A5088801025F2D027A68");
	private static final byte[] UID4 = {0x11, 0x22, 0x33, 0x44}, UID7 = {4, 5, 6, 7, 8, 9, 10}, ATS = {5, 0x78, 0, 0x70, 0};
	/**
	 * The readers offered to every generic openCardReader call; the result names only the reader
	 * that found the card.
	 */
	private static final ModuleType[] ALL = {COMMON_SWIPER, COMMON_ICCARD, COMMON_NCCARD};
	private static final SwiperReadModel[] TRACKS = SwiperReadModel.values();
	/**
	 * JUnit makes a new instance for each test, so every test starts with a fresh terminal that
	 * has no card loaded.
	 */
	private final Terminal terminal = new Terminal();
	private K21Device device;

	/**
	 * Collects events from any card listener into a queue, so a test can wait for the next event
	 * in the order the events arrived.
	 */
	private static class Events<E extends DeviceEvent> implements DeviceEventListener<E> {
		final BlockingQueue<E> queue = new LinkedBlockingQueue<>();

		@Override
		public void onEvent(E event, Handler handler) {
			queue.add(event);
		}

		@Override
		public Handler getUIHandler() {
			return null;
		}

		E next() throws InterruptedException {
			// Waits up to 8 seconds; a null result means no event arrived, and the assertion then
			// fails the test with "no event".
			E e = queue.poll(8, SECONDS);
			assertNotNull("no event", e);
			return e;
		}
	}

	@Before
	public void connect() throws Exception {
		device = new K21Device(TestLinks.channel(terminal));
	}

	@After
	public void destroy() {
		device.destroy();
	}

	private CardReaderModule reader() {
		return (CardReaderModule) device.getStandardModule(ModuleType.COMMON_CARDREADER);
	}

	/** The IC card's application: SELECT answers the FCI. */
	private static byte[] app(byte[] cmd) {
		// Byte 1 of the command is checked against 0xA4; a SELECT gets the FCI followed by 9000,
		// and any other command gets the two bytes 6A 82.
		return cmd[1] == (byte) 0xA4 ? ISOUtils.hex2byte(ISOUtils.hexString(FCI) + "9000") : new byte[] {0x6A, (byte) 0x82};
	}

	@Test
	public void c4_cardReaderBlockingForms() throws Exception {
		CardReaderModule reader = reader();
		// One swipe serves one read, which is why the same track is swiped again before the next
		// call.
		terminal.cards.swipe(null, TRACK2, null);
		assertArrayEquals(new ModuleType[] {COMMON_SWIPER}, reader.openCardReader(ALL, 2, SECONDS));
		terminal.cards.swipe(null, TRACK2, null);
		assertArrayEquals(new ModuleType[] {COMMON_SWIPER}, reader.openCardReader("6222021234567890123", ALL, 2, SECONDS));

		terminal.cards.insert(ATR, CardsTest::app);
		// In this form the message is shown on the terminal, which the next assertion reads back.
		assertArrayEquals(new ModuleType[] {COMMON_ICCARD}, reader.openCardReader("Insert card", ALL, 2, SECONDS, false));
		assertEquals("Insert card", terminal.cards.shown());
		assertArrayEquals(new ModuleType[] {COMMON_ICCARD}, reader.getCardModuleTypes()); // what the EMV flow checks
		terminal.cards.swipe(null, TRACK2, null); // over Bluetooth the terminal answers with the card read
		assertArrayEquals(new ModuleType[] {COMMON_SWIPER}, reader.openCardReader("Swipe card", ALL, 2, SECONDS, true));

		// The inserted IC card is removed first, so the search with SWIPER and ACARD finds only
		// the tapped card.
		terminal.cards.remove();
		terminal.cards.tap('A', UID7, ATS, CardsTest::app);
		CardReaderResult result = reader.openCardReader(new OpenCardType[] {OpenCardType.SWIPER, OpenCardType.ACARD}, 2,
				SECONDS, "Tap card", CardRule.UN_ALLOW_LOWER);
		assertArrayEquals(new ModuleType[] {COMMON_NCCARD}, result.getOpenedCardReaders());
		assertEquals(CardResultType.NCCARD_ACARD, result.getCardResultType());
		assertArrayEquals(UID7, result.getSnr());

		terminal.cards.swipe(TRACK1, TRACK2, TRACK3);
		// These track bytes are passed into the audio read, and the readTrack after it returns a
		// PAN of 6222029876543210, the digits before '=', which shows the card was rewritten.
		String rewritten = "6222029876543210=30122200000000000";
		SwipResult audio = reader.openCardReaderWithAudio(new ModuleType[] {COMMON_SWIPER}, 0x07, "2", (byte) 1,
				"Swipe card", new WorkingKey(1), new byte[] {1}, null, rewritten.getBytes(), null);
		assertEquals(SwipResultType.SUCCESS, audio.getRsltType());
		assertArrayEquals(TRACKS, audio.getReadModels());
		assertEquals(MASKED, audio.getAccount().getAcctNo());
		Swiper swiper = (Swiper) device.getStandardModule(COMMON_SWIPER);
		assertEquals("6222029876543210", swiper.readTrack(TRACKS, null).getPan()); // the card was rewritten

		// Once the reader is closed, the next swiper read finds no card and returns READ_FAILED.
		reader.closeCardReader();
		assertEquals(SwipRespCode.READ_FAILED, swiper.readTrack(TRACKS, null).getResultCode());
	}

	@Test
	public void c4_cardReaderListenerForms() throws Exception {
		CardReaderModule reader = reader();
		Events<OpenCardReaderEvent> events = new Events<>();
		terminal.cards.swipe(null, TRACK2, null);
		reader.openCardReader(ALL, 2, SECONDS, events);
		assertArrayEquals(new ModuleType[] {COMMON_SWIPER}, events.next().getOpenedCardReaders());

		// The M1 card stays on the terminal through the next two searches, and remove is called
		// only after both have found it.
		terminal.cards.tapM1(UID4, new byte[6], new byte[6]);
		reader.openCardReader("Swipe or tap", ALL, 2, SECONDS, true, events);
		OpenCardReaderEvent event = events.next();
		assertEquals(CardResultType.NCCARD_M1CARD, event.getCardResultType());
		assertArrayEquals(UID4, event.getSnr());

		reader.openCardReader(new OpenCardType[] {OpenCardType.M1CARD}, 2, SECONDS, null, CardRule.ALLOW_LOWER, events);
		assertEquals(CardResultType.NCCARD_M1CARD, events.next().getCardResultType());
		assertArrayEquals(new ModuleType[] {COMMON_NCCARD}, reader.getCardModuleTypes());
		terminal.cards.remove();

		terminal.cards.swipe(null, TRACK2, null);
		reader.openCardReader("6222021234567890123", ALL, 2, SECONDS, events);
		assertArrayEquals(new ModuleType[] {COMMON_SWIPER}, events.next().getOpenedCardReaders());
		terminal.cards.swipe(null, TRACK2, null);
		// The title "Sale" and the amount 12.34 are shown joined by one space as "Sale 12.34".
		reader.openCardReader(ALL, 2, SECONDS, TradeShowMsg.DEFAULT_MSG, "Sale", new BigDecimal("12.34"), null, events);
		assertTrue(events.next().isSuccess());
		assertEquals("Sale 12.34", terminal.cards.shown());
		terminal.cards.swipe(null, TRACK2, null);
		// With FULLSCREEN_MSG, the string "Swipe now" is what the terminal shows, not a title and
		// amount.
		reader.openCardReader(ALL, 2, SECONDS, TradeShowMsg.FULLSCREEN_MSG, null, null, "Swipe now", new byte[] {1},
				new byte[] {2}, new byte[] {3}, events);
		assertTrue(events.next().isSuccess());
		assertEquals("Swipe now", terminal.cards.shown());
	}

	@Test
	public void c4_cancelGivesUserCancelAndNoCardTimesOut() throws Exception {
		CardReaderModule reader = reader();
		Events<OpenCardReaderEvent> events = new Events<>();
		// No card is loaded, so this read would wait the full 5 seconds; the cancel makes the
		// listener get a user-canceled event instead.
		reader.openCardReader(ALL, 5, SECONDS, events);
		reader.cancelCardRead();
		assertTrue(events.next().isUserCanceled());

		// A single-size UID is refused under UN_ALLOW_LOWER: no card comes and the terminal times out.
		terminal.cards.tapM1(UID4, new byte[6], new byte[6]);
		assertThrows(ProcessTimeoutException.class, () -> reader.openCardReader(
				new OpenCardType[] {OpenCardType.NCCARD}, 1, SECONDS, null, CardRule.UN_ALLOW_LOWER));
	}

	@Test
	public void c5_k21CardReaderForms() throws Exception {
		// Registered by no device: built on the K21 device as its code allows.
		com.newland.c.b.b.CardReaderModule reader = new com.newland.c.b.b.CardReaderModule(device);
		ModuleType[] readers = reader.getSupportCardReaderModule();
		terminal.cards.tap('B', UID4, ATS, CardsTest::app);
		OpenCardReaderResult result = reader.openCardReader("Tap card", readers, null, false, false, 2, SECONDS);
		assertEquals(CardResultType.NCCARD_BCARD, result.getCardResultType());
		assertArrayEquals(UID4, result.getSnr());
		assertArrayEquals(new ModuleType[] {COMMON_RFCARDREADER}, reader.getLastReaderTypes());
		terminal.cards.remove();

		Events<OpenCardReaderEvent> events = new Events<>();
		terminal.cards.swipe(null, TRACK2, null);
		reader.openCardReader("Swipe card", readers, null, false, false, 2, SECONDS, events);
		assertEquals(CardResultType.SWIPE_CARD_SUCCESS, events.next().getCardResultType());

		Events<K21CardReaderEvent> k21 = new Events<>();
		terminal.cards.swipe(null, TRACK2, null);
		// The K21CardReaderEvent wraps the search result, which is read through getResult.
		reader.openCardReader(readers, false, 2, SECONDS, k21, SearchCardRule.NORMAL);
		assertEquals(CardResultType.SWIPE_CARD_SUCCESS, k21.next().getResult().getCardResultType());
		assertArrayEquals(new ModuleType[] {COMMON_SWIPER}, reader.getLastReaderTypes());

		terminal.cards.swipe(null, TRACK2, null); // no track 3 on this card
		// Track 3 is required, but TRACK2 is the only track on this card, so the check fails with
		// SWIPE_CARD_FAILED rather than a success.
		reader.openCardReaderAndCheckTrackData("Swipe card", readers, false,
				new SwiperReadModel[] {SwiperReadModel.READ_SECOND_TRACK, SwiperReadModel.READ_THIRD_TRACK}, 2, SECONDS, k21);
		assertEquals(CardResultType.SWIPE_CARD_FAILED, k21.next().getResult().getCardResultType());
		reader.closeCardReader();
	}

	@Test
	public void c5_k21ResetNotificationAndCancel() throws Exception {
		com.newland.c.b.b.CardReaderModule reader = new com.newland.c.b.b.CardReaderModule(device);
		Events<K21CardReaderEvent> events = new Events<>();
		terminal.cards.insert(ATR, CardsTest::app);
		// With the reset flags set, this form sends two events, the ATR first and the reader
		// result second, and the card is left powered on.
		reader.openCardReader("Insert card", reader.getSupportCardReaderModule(), true, true, 2, SECONDS, events);
		assertArrayEquals(ATR, events.next().getAtr());
		assertArrayEquals(new ModuleType[] {COMMON_ICCARDREADER}, events.next().getResult().getOpenedCardReaders());
		ICCardModule ic = (ICCardModule) device.getStandardModule(COMMON_ICCARD);
		assertEquals(ICCardSlotState.CARD_POWERED_ON, ic.checkSlotsState().get(ICCardSlot.IC1));
		Events<OpenCardReaderEvent> rf = new Events<>(); // this form takes no reset notification: one event
		reader.openCardReader("Insert card", reader.getSupportCardReaderModule(), null, false, true, 2, SECONDS, rf);
		assertArrayEquals(new ModuleType[] {COMMON_ICCARDREADER}, rf.next().getOpenedCardReaders());

		terminal.cards.remove();
		// No card remains after remove, so only the cancel ends this 5-second search.
		reader.openCardReaderAndCheckTrackData(null, reader.getSupportCardReaderModule(), false, null, 5, SECONDS, events);
		reader.cancelCardRead();
		assertTrue(events.next().isUserCanceled());
	}

	@Test
	public void c5_n510SearchesOnlyTheRfReader() throws Exception {
		// NlBuild.VERSION.MODEL is a static field that later tests also read, so its old value is
		// saved here and put back in finally.
		String model = NlBuild.VERSION.MODEL;
		NlBuild.VERSION.MODEL = "N510";
		try {
			com.newland.c.b.b.CardReaderModule reader = new com.newland.c.b.b.CardReaderModule(device);
			terminal.cards.swipe(null, TRACK2, null);
			terminal.cards.tapM1(UID7, new byte[6], new byte[6]);
			// Only the swiper is requested and a card is swiped, yet with the N510 model the
			// reported reader is the RF reader with the M1 card.
			OpenCardReaderResult result = reader.openCardReader(null, new ModuleType[] {COMMON_SWIPER}, null, false,
					false, 2, SECONDS);
			assertArrayEquals(new ModuleType[] {COMMON_RFCARDREADER}, result.getOpenedCardReaders());
			assertEquals(CardResultType.NCCARD_M1CARD, result.getCardResultType());
		} finally {
			NlBuild.VERSION.MODEL = model;
		}
	}

	@Test
	public void c6_swiperReads() throws Exception {
		Swiper swiper = (Swiper) device.getStandardModule(COMMON_SWIPER);
		// The mask goes with the read, and the PAN comes back as MASKED.
		byte[] mask = {0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0};
		terminal.cards.swipe(TRACK1, TRACK2, TRACK3);
		ReadSwiperResult plain = swiper.readTrack(TRACKS, mask);
		assertEquals(SwipRespCode.SUCCESS, plain.getResultCode());
		assertEquals(MASKED, plain.getPan());
		assertEquals(TRACK1.length(), plain.getFistTrackLen());
		// 37 is the length of TRACK2: 19 digits, '=' and 17 digits. The expiry "2512" and service
		// code "101" follow the '=' in track 2.
		assertEquals(37, plain.getSecondTrackLen());
		assertEquals("101", plain.getServiceCode());
		assertEquals("2512", plain.getExpiryDate());
		assertEquals(48, plain.getSecondThirdTrackData().length); // 19 + 27 BCD bytes in 8-byte blocks

		// The factor form also returns an 8-byte random value beside the track data.
		ReadSwiperResult factor = swiper.readTrackWithFactor(TRACKS, mask);
		assertEquals(8, factor.getRandom().length);

		SwipResult encrypted = swiper.readEncryptResult(TRACKS, new WorkingKey(1), "BY_FENVETIX_KAIDIANBAO_MODEL",
				null, null);
		assertEquals(SwipResultType.SUCCESS, encrypted.getRsltType());
		assertEquals(MASKED, encrypted.getAccount().getAcctNo());
		// With the working key, track 2 comes back as 24 bytes of ciphertext instead of the masked
		// plain data.
		assertEquals(24, encrypted.getSecondTrackData().length);
	}

	@Test
	public void c7_icCardPowerAndApdu() throws Exception {
		ICCardModule ic = (ICCardModule) device.getStandardModule(COMMON_ICCARD);
		assertEquals(ICCardSlotState.NO_CARD, ic.checkSlotsState().get(ICCardSlot.IC1));
		terminal.cards.insert(ATR, CardsTest::app);
		// The slot state goes from NO_CARD to CARD_INSERTED on insert, then back to CARD_INSERTED
		// after power-off, never to NO_CARD.
		ic.setICCardType(ICCardSlot.IC1, ICCardType.CPUCARD);
		assertEquals(ICCardSlotState.CARD_INSERTED, ic.checkSlotsState().get(ICCardSlot.IC1));
		assertArrayEquals(ATR, ic.powerOn(ICCardSlot.IC1, ICCardType.CPUCARD));
		// T=0 card: SELECT answers 61xx and the module fetches the FCI with GET RESPONSE.
		byte[] reply = ic.call(ICCardSlot.IC1, ICCardType.CPUCARD,
				ISOUtils.hex2byte("00A404000E325041592E5359532E444446303100"), 2, SECONDS);
		// The module returns what app answered for SELECT, the FCI with 9000 appended.
		assertEquals(ISOUtils.hexString(FCI) + "9000", ISOUtils.hexString(reply));
		ic.powerOff(ICCardSlot.IC1, ICCardType.CPUCARD);
		assertEquals(ICCardSlotState.CARD_INSERTED, ic.checkSlotsState().get(ICCardSlot.IC1));
	}

	@Test
	public void c8_contactlessCards() throws Exception {
		QPCardModule nc = (QPCardModule) device.getStandardModule(COMMON_NCCARD);
		byte[] keyA = ISOUtils.hex2byte("A0A1A2A3A4A5"), keyB = ISOUtils.hex2byte("B0B1B2B3B4B5");
		// keyA and keyB are the keys this card takes, used below for authentication with KEY_A and
		// KEY_B.
		terminal.cards.tapM1(UID4, keyA, keyB);
		assertEquals(QPCardType.M1, nc.powerOn(QPCardType.M1, 0).getCardType());
		assertArrayEquals(UID4, nc.preventConflict());
		nc.chooseCard(UID4);
		nc.storeKey(QPKeyMode.KEY_A, 3, keyA);
		// The key is stored in slot 3, loaded from that slot, and then used by
		// authenticateByLoadedKey with the same slot number.
		nc.loadkey(QPKeyMode.KEY_A, 3);
		nc.authenticateByLoadedKey(QPKeyMode.KEY_A, new byte[] {4}, 3);
		byte[] data = ISOUtils.hex2byte("00112233445566778899AABBCCDDEEFF");
		nc.writeDataBlock(4, data);
		assertArrayEquals(data, nc.readDataBlock(4));
		// Block 5 starts as a value block holding 100. Adding 50 and then taking away 30, each as
		// a little-endian 4-byte amount, leaves 120, which is why valueBlock(120, 5) is expected.
		nc.writeDataBlock(5, valueBlock(100, 5));
		nc.incrementOperation(5, new byte[] {50, 0, 0, 0});
		nc.decrementOperation(5, new byte[] {30, 0, 0, 0});
		assertArrayEquals(valueBlock(120, 5), nc.readDataBlock(5));

		DeviceRTException refused = assertThrows(DeviceRTException.class,
				() -> nc.authenticateByExtendKey(QPKeyMode.KEY_B, new byte[] {8}, 0, keyA));
		assertEquals(0xA2, refused.getCode());
		nc.authenticateByExtendKey(QPKeyMode.KEY_B, new byte[] {8}, 2, ISOUtils.hex2byte("0000B0B1B2B3B4B5"));
		// Block 8 was never written, so after the accepted KEY_B authentication it reads back as
		// 16 zero bytes.
		assertArrayEquals(new byte[16], nc.readDataBlock(8));
		nc.poweroff(0);

		// This card answers every command with the same eight bytes followed by 9000, and the call
		// below expects exactly that reply.
		terminal.cards.tap('A', UID7, ATS, cmd -> ISOUtils.hex2byte("0102030405060708" + "9000"));
		assertArrayEquals(ATS, nc.powerOn(QPCardType.CPU_A, 0).getAts());
		assertEquals("01020304050607089000", ISOUtils.hexString(nc.call(ISOUtils.hex2byte("0084000008"), 2, SECONDS)));
	}

	@Test
	public void c8_hostTimeoutGivesProcessTimeoutException() throws Exception {
		QPCardModule nc = (QPCardModule) device.getStandardModule(COMMON_NCCARD);
		AtomicInteger calls = new AtomicInteger();
		// The counter numbers each command, and the reply's first byte is that number, so the test
		// can tell which command a reply belongs to.
		terminal.cards.tap('B', UID4, ATS, cmd -> {
			if (calls.incrementAndGet() == 1) {
				Thread.sleep(1500); // a slow first answer
			}
			return new byte[] {(byte) calls.get(), (byte) 0x90, 0};
		});
		nc.powerOn(QPCardType.CPU_B, 0);
		// The first answer takes 1.5 seconds against a 1-second limit. The second call then
		// receives 02 90 00, which shows the late 01 90 00 was thrown away.
		assertThrows(ProcessTimeoutException.class, () -> nc.call(ISOUtils.hex2byte("0084000008"), 1, SECONDS));
		// the late answer is not taken as the next command's
		assertEquals("029000", ISOUtils.hexString(nc.call(ISOUtils.hex2byte("0084000008"), 2, SECONDS)));
	}

	/** A Mifare value block: value, ~value, value, address, ~address, address, ~address. */
	private static byte[] valueBlock(int value, int address) {
		// For value 120 and address 5, bytes 0 to 3 and 8 to 11 are 78 00 00 00 (120 is 0x78).
		// Bytes 4 to 7 are their complement, bytes 12 and 14 are 05, and bytes 13 and 15 are FA.
		byte[] b = new byte[16];
		for (int i = 0; i < 4; i++) {
			b[i] = b[i + 8] = (byte) (value >> 8 * i);
			b[i + 4] = (byte) ~b[i];
		}
		b[12] = b[14] = (byte) address;
		b[13] = b[15] = (byte) ~address;
		return b;
	}
}
