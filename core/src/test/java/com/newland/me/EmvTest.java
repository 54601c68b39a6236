/*
 * Exercises the EMV and qPBOC modules of a K21Device from start to finish against a Terminal
 * object that holds inserted or tapped EmvCard instances and answers the device's commands. Each
 * test loads CA keys, AIDs and terminal parameters through EmvModule and puts a card in the
 * reader. It then drives an EmvTransController, whose callbacks arrive on worker threads and are
 * collected in order by Flow. A transaction calls startEmv, then appSelect or secondIssuance as
 * the callbacks ask, and issuer() builds the issuer's answer from the card's ARQC under the shared
 * KEY. Some tests replace the terminal's reply to one command, so that every later controller in
 * that test gets the failing reply.
 */
package com.newland.me;

import static com.newland.mtype.ModuleType.COMMON_ICCARD;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.newland.me.command.emv.EmvCompleteCommand;
import com.newland.me.command.emv.SecondIssuanceCommand;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.emv.AID;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvAlgorithmType;
import com.newland.mtype.module.common.emv.EmvCardInfo;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTagRef;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.PBOCEncryConfig;
import com.newland.mtype.module.common.emv.ProcessEmvStepException;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtype.module.common.pin.LoadKeyType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EmvCard;
import standin.KeyStore;
import standin.Terminal;
import standin.Tlv;

@RunWith(RobolectricTestRunner.class)
public class EmvTest {
	/**
	 * Shared by each EmvCard and issuer(): the card checks the ARPC with this key, so both sides
	 * must use the same bytes.
	 */
	private static final byte[] KEY = hex("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] ATR = hex("3B6E00008031806686B0840C016E0183009000");
	private static final byte[] RID = hex("A000000333");
	private static final String DEBIT = "A000000333010101", CREDIT = "A000000333010102";
	private static final String PAN = "6222021234567890123", CREDIT_PAN = "6225880112345678";
	/**
	 * JUnit builds a new test instance for each test, so each test gets its own Terminal and no
	 * cards or command handlers carry over.
	 */
	private final Terminal terminal = new Terminal();
	private K21Device device;
	private EmvModule emv;

	/** Queues the controller's callbacks, which come on its worker threads. */
	private static class Flow implements EmvControllerListener {
		/**
		 * Unbounded and thread safe: the callbacks only add, and the test thread takes entries in
		 * arrival order through next.
		 */
		final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<Object[]>();

		public void onRequestSelectApplication(EmvTransController c, EmvTransInfo info) {
			heard.add(new Object[] {"select", info});
		}

		public void onRequestTransferConfirm(EmvTransController c, EmvTransInfo info) {
			heard.add(new Object[] {"confirm", info});
		}

		public void onRequestPinEntry(EmvTransController c, EmvTransInfo info) {
			heard.add(new Object[] {"pin", info});
		}

		public void onRequestOnline(EmvTransController c, EmvTransInfo info) {
			heard.add(new Object[] {"online", info});
		}

		public void onEmvFinished(boolean finished, EmvTransInfo info) {
			heard.add(new Object[] {"finished " + finished, info});
		}

		public void onFallback(EmvTransInfo info) {
			heard.add(new Object[] {"fallback", info});
		}

		public void onError(EmvTransController c, Exception e) {
			heard.add(new Object[] {"error", e});
		}

		/** The data of the next callback, which must be the expected one. */
		@SuppressWarnings("unchecked")
		<T> T next(String expected) throws InterruptedException {
			// Waits at most 3 seconds, so a missing callback fails with "no <expected>" instead of
			// hanging the test. A callback of another kind fails the name check.
			Object[] e = heard.poll(3, SECONDS);
			assertNotNull("no " + expected, e);
			assertEquals(expected, e[0]);
			return (T) e[1];
		}
	}

	@Before
	public void setUp() throws Exception {
		// Every test gets a new device over a link to this test's terminal; tearDown destroys it
		// so its worker threads end.
		device = new K21Device(TestLinks.channel(terminal));
		emv = (EmvModule) device.getStandardModule(ModuleType.COMMON_EMV);
	}

	@After
	public void tearDown() {
		device.destroy();
	}

	/**
	 * The 64-byte modulus is filled with the index, so keys 1 to 4 differ and a fetched key can be
	 * matched by its modulus. rid may be null when the RID is passed to the add call separately.
	 */
	private static CAPublicKey caKey(byte[] rid, int index) {
		CAPublicKey k = new CAPublicKey();
		k.setRid(rid);
		k.setIndex(index);
		byte[] modulus = new byte[64];
		Arrays.fill(modulus, (byte) index);
		k.setModulus(modulus);
		k.setExponent(new byte[] {3});
		return k;
	}

	private static AIDConfig aid(String aid, int floorLimit) {
		AIDConfig a = new AIDConfig();
		a.setAid(hex(aid));
		// The floor limit is stored as the int's bytes; 10000 is 100.00 in minor units, which the
		// 250.00 amounts exceed and the 50.00 amounts stay under.
		a.setTerminalFloorLimit(ISOUtils.intToBytes(floorLimit, true));
		return a;
	}

	/** The terminal's AID A000000333 (floor limit 100.00, contactless 200.00) and parameters. */
	private void configure() {
		AIDConfig a = aid("A000000333", 10000);
		a.setNciccOffLineFloorLimit(hex("000000020000"));
		assertTrue(emv.addAID(a));
		TerminalConfig t = new TerminalConfig();
		t.setTerminalCountryCode("0156");
		t.setTransactionCurrencyCode("0156");
		t.setInterfaceDeviceSerialNumber("K21TEST1");
		assertTrue(emv.setTrmnlParams(t));
	}

	/** Inserts the card and lets the card reader find it, as an EMV flow needs. */
	private void insert(EmvCard card) {
		// Inserting is not enough on its own: the EMV flow needs the reader opened first, and the
		// assertion requires it to report COMMON_ICCARD within 2 seconds.
		terminal.cards.insert(ATR, card);
		CardReader reader = (CardReader) device.getStandardModule(ModuleType.COMMON_CARDREADER);
		assertArrayEquals(new ModuleType[] {COMMON_ICCARD}, reader.openCardReader(new ModuleType[] {COMMON_ICCARD}, 2, SECONDS));
	}

	/** The issuer's answer: the response code and the ARPC of the ARQC under the card's key. */
	private static SecondIssuanceRequest issuer(EmvTransInfo online, String code) throws Exception {
		// The ARPC is the ARQC with its first two bytes XORed with the two response code
		// characters, encrypted under KEY and followed by the code bytes. Cloning leaves the
		// EmvTransInfo's cryptogram untouched. Changing any byte of the result makes the card
		// reject it, as the forged case shows.
		byte[] x = online.getAppCryptogram().clone();
		x[0] ^= code.charAt(0);
		x[1] ^= code.charAt(1);
		SecondIssuanceRequest r = new SecondIssuanceRequest();
		r.setAuthorisationResponseCode(code);
		r.setIssuerAuthenticationData(ISOUtils.concat(KeyStore.crypt(true, KEY, x, null), code.getBytes()));
		return r;
	}

	private static byte[] hex(String s) {
		return ISOUtils.hex2byte(s);
	}

	@Test
	public void c15_caKeysAidsAndTagRefs() {
		// Adds four keys under one RID through the three add overloads: keys 1 and 4 name a
		// kernel, key 2 omits it, and key 3 arrives as packed EMV data that carries its own RID.
		assertTrue(emv.addCAPublicKey(EmvAlgorithmType.GENERAL, RID, caKey(null, 1)));
		assertTrue(emv.addCAPublicKey(RID, caKey(null, 2)));
		assertTrue(emv.addCAPublicKeyWithDataSource(ISOUtils.newEmvPackager().pack(caKey(RID, 3))));
		assertTrue(emv.addCAPublicKey(EmvAlgorithmType.FENVETIX, RID, caKey(null, 4)));
		CAPublicKey two = emv.fetchSpecifiedCAPublicKey(RID, 2);
		assertArrayEquals(RID, two.getRid());
		assertArrayEquals(caKey(null, 2).getModulus(), two.getModulus());
		assertEquals(3, emv.fetchAllCAPublicKey().size()); // the FENVETIX kernel's key is kept apart
		assertTrue(emv.deleteCAPublicKey(RID, 2));
		assertNull(emv.fetchSpecifiedCAPublicKey(RID, 2));
		// Key 2 was already removed by the untyped delete, so the GENERAL delete finds nothing:
		// the untyped calls and GENERAL work on the same store.
		assertFalse(emv.deleteCAPublicKey(EmvAlgorithmType.GENERAL, RID, 2));
		assertTrue(emv.clearAllCAPublicKey(EmvAlgorithmType.FENVETIX, RID));
		// FENVETIX keys must be cleared with their own type; after that, the untyped clear empties
		// everything fetchAllCAPublicKey reports.
		assertTrue(emv.clearAllCAPublicKey(RID));
		assertTrue(emv.fetchAllCAPublicKey().isEmpty());

		// Adds DEBIT under GENERAL, CREDIT untyped and a third AID as packed data. All three
		// appear in fetchAllAID, so the untyped and GENERAL forms share one list here too.
		assertTrue(emv.addAID(EmvAlgorithmType.GENERAL, aid(DEBIT, 5000)));
		assertTrue(emv.addAID(aid(CREDIT, 6000)));
		assertTrue(emv.addAIDWithDataSource(ISOUtils.newEmvPackager().pack(aid("A000000004", 7000))));
		assertArrayEquals(ISOUtils.intToBytes(6000, true), emv.fetchSpecifiedAID(hex(CREDIT)).getTerminalFloorLimit());
		assertEquals(3, emv.fetchAllAID().size());
		assertTrue(emv.deleteAID(hex(CREDIT)));
		assertTrue(emv.deleteAID(EmvAlgorithmType.GENERAL, hex(DEBIT)));
		assertEquals(1, emv.fetchAllAID().size());
		assertTrue(emv.clearAllAID());
		assertTrue(emv.fetchAllAID().isEmpty());

		// Tag 0x5A is the EMV PAN, which the module names "cardNo" and gives the String type.
		EmvTagRef ref = emv.getSystemSupportTagRef(0x5A);
		assertEquals("cardNo", ref.getName());
		assertEquals(String.class, ref.getValueType());
	}

	@Test
	public void c15_emvThroughAppSelectOnlineAndSecondIssuance() throws Exception {
		configure();
		EmvCard card = new EmvCard(KEY);
		card.app(DEBIT, "DEBIT", 1, PAN, "301231");
		card.app(CREDIT, "CREDIT", 2, CREDIT_PAN, "291130");
		insert(card);
		// 0x5A and 0x57 are the PAN and track 2 equivalent tags; the same set is used again on the
		// controller after the transaction.
		Set<Integer> tags = new HashSet<Integer>(Arrays.asList(0x5A, 0x57));
		EmvCardInfo account = emv.getAccountInfo(tags); // reads the first application by priority
		assertEquals(PAN, account.getCardNo());
		assertEquals("301231", account.getCardExpirationDate());
		assertEquals("K21TEST1", account.getInterfaceDeviceSerialNumber());

		Flow flow = new Flow();
		EmvTransController controller = emv.getEmvTransController(flow);
		// 250.00 exceeds the 100.00 floor limit set by configure, so after selection the card is
		// expected to ask to go online.
		controller.startEmv(new BigDecimal("250.00"), null, false);
		// With two applications the kernel asks the listener to choose; the list follows priority,
		// so CREDIT (priority 2) comes second.
		List<AID> offered = flow.<EmvTransInfo>next("select").getAidList();
		assertEquals(2, offered.size());
		assertEquals("CREDIT", offered.get(1).getApplicationLabel());
		// The controller resumes on its worker thread, so the result comes as the next queued
		// callback, not as a return value.
		controller.appSelect(hex(CREDIT));
		EmvTransInfo online = flow.next("online"); // over the floor limit: ARQC (3) at app select
		assertEquals(CREDIT_PAN, online.getCardNo());
		// The amount is sent in minor units: 250.00 becomes "25000".
		assertEquals("25000", online.getAmountAuthorisedNumeric());
		assertEquals((byte) 0x80, online.getCryptogramInformationData());

		// Approves with "00" and adds an issuer script template 2; the finished info then reports
		// the script result and a CID of 0x40, a TC.
		SecondIssuanceRequest answer = issuer(online, "00");
		answer.setIssuerScriptTemplate2(hex("9F180400000001860B04DA9F7906000000005000"));
		controller.secondIssuance(answer);
		EmvTransInfo done = flow.next("finished true");
		assertEquals((byte) 0x40, done.getCryptogramInformationData());
		assertArrayEquals(hex("2000000001"), done.getScriptExecuteRslt());

		assertEquals("00", controller.getTransferInfo(Collections.singleton(0x8A)).getAuthorisationResponseCode());
		assertEquals(CREDIT_PAN, controller.getCardInfo(tags).getCardNo());
		TLVPackage last = ISOUtils.newTlvPackage();
		// The request names the tags to return; 9F26 is the application cryptogram, which must
		// equal the TC in the finished callback.
		last.unpack(emv.fetchLastTradeInfo(hex("00009F26")));
		assertArrayEquals(done.getAppCryptogram(), last.getValue(0x9F26));
	}

	@Test
	public void c15_controllerKeepsItsKernelTypeAndAmountsPastIntRange() throws Exception {
		// The AID exists only for CHINAUMS, so a GENERAL controller would find no application; the
		// CHINAUMS controller must keep its kernel type through startEmv.
		assertTrue(emv.addAID(EmvAlgorithmType.CHINAUMS, aid("A000000333", 10000))); // the GENERAL kernel has none
		EmvCard card = new EmvCard(KEY);
		// The card answers tag DF78 with these bytes, and the CHINAUMS flow returns them as
		// Pboc55Data.
		card.app(DEBIT, "DEBIT", 1, PAN, "301231").record.put(0xDF78, hex("9F2608A1A2A3A4A5A6A7A8"));
		insert(card);
		Flow flow = new Flow();
		EmvTransController ums = emv.getEmvTransController(EmvAlgorithmType.CHINAUMS, flow);
		// 30000000.00 is 3000000000 minor units, above Integer.MAX_VALUE (2147483647), so the
		// amount must pass without an int conversion to arrive as "3000000000".
		ums.startEmv(new BigDecimal("30000000.00"), null, false);
		EmvTransInfo online = flow.next("online"); // 3000000000 minor units: over the floor limit
		assertEquals("3000000000", online.getAmountAuthorisedNumeric());
		assertArrayEquals(hex("9F2608A1A2A3A4A5A6A7A8"), online.getPboc55Data()); // DF78 is asked for on CHINAUMS
		// A new array from hex(DEBIT) is found again, so the map matches byte[] keys by content,
		// not by array identity.
		online.getAidSelectMap().put(hex(DEBIT), null);
		assertTrue(online.getAidSelectMap().containsKey(hex(DEBIT)));
	}

	@Test
	public void c15_stepResultsOfflineDeclineFallbackAndUnknown() throws Exception {
		configure();
		EmvCard card = new EmvCard(KEY);
		card.app(DEBIT, "DEBIT", 1, PAN, "301231");
		insert(card);
		Flow flow = new Flow();
		// The same Flow serves every controller in this test, so each expected callback must be
		// taken before the next start, or the order check fails.
		emv.getEmvTransController(flow).startEmv(new BigDecimal("50.00"), null, false);
		EmvTransInfo approved = flow.next("finished true"); // within the floor limit: TC (1) at app select
		assertEquals(Integer.valueOf(1), approved.getExecuteRslt());
		assertEquals((byte) 0x40, approved.getCryptogramInformationData());

		EmvCard expired = new EmvCard(KEY);
		expired.app(DEBIT, "DEBIT", 1, PAN, "200101");
		insert(expired);
		emv.getEmvTransController(flow).startEmv(new BigDecimal("50.00"), null, false);
		EmvTransInfo declined = flow.next("finished false"); // the IAC denies an expired application: AAC (2)
		assertEquals(Integer.valueOf(2), declined.getExecuteRslt());
		// Bit 0x40 of TVR byte 1 is the EMV "expired application" flag, set here by the 200101
		// expiry.
		assertEquals(0x40, declined.getTerminalVerificationResults()[1]);

		insert(new EmvCard(KEY)); // a chip with no payment application
		emv.getEmvTransController(flow).startEmv(new BigDecimal("50.00"), null, false);
		assertEquals(Integer.valueOf(0xFE), flow.<EmvTransInfo>next("fallback").getExecuteRslt());

		// From here on, the terminal answers the EMV complete command with a DF75 result the
		// controller does not know. That must reach onError as a ProcessEmvStepException, not
		// onEmvFinished.
		terminal.handle(EmvCompleteCommand.CODE, r -> new Tlv().put(1, new Tlv().put(0xDF75, 9, 1).pack()));
		emv.getEmvTransController(flow).startEmv(new BigDecimal("50.00"), null, false);
		assertTrue(flow.next("error") instanceof ProcessEmvStepException);
	}

	@Test
	public void c15_secondIssuanceResultsAndCancel() throws Exception {
		configure();
		EmvCard card = new EmvCard(KEY);
		card.app(DEBIT, "DEBIT", 1, PAN, "301231");
		insert(card);
		Flow flow = new Flow();
		EmvTransController controller = emv.getEmvTransController(flow);
		controller.startEmv(new BigDecimal("250.00"), null, false);
		EmvTransInfo first = flow.next("online");
		SecondIssuanceRequest forged = issuer(first, "00");
		// Flipping one bit of the ARPC makes the card's check fail; bit 0x40 of TVR byte 4 is the
		// issuer authentication failed flag.
		forged.getIssuerAuthenticationData()[0] ^= 1;
		controller.secondIssuance(forged); // the card refuses the ARPC: AAC (2)
		assertEquals(0x40, flow.<EmvTransInfo>next("finished false").getTerminalVerificationResults()[4]);

		controller = emv.getEmvTransController(flow);
		controller.startEmv(0, 1, new BigDecimal("50.00"), true); // online PIN goes online under the floor limit
		EmvTransInfo second = flow.next("online");
		// Bit 0x04 of TVR byte 2 marks online PIN entered, which sends this 50.00 transaction
		// online below the floor limit.
		assertEquals(0x04, second.getTerminalVerificationResults()[2]);
		controller.cancelEmv(); // the kernel ends the transaction: a later issuer answer finds none (FF)
		controller.secondIssuance(issuer(second, "00"));
		assertEquals(Integer.valueOf(0xFF), flow.<EmvTransInfo>next("finished false").getExecuteRslt());

		// Replaces only the second issuance reply with an unknown DF75 result: the transaction
		// still reaches the online step, and only the issuer answer ends in onError.
		terminal.handle(SecondIssuanceCommand.CODE, r -> new Tlv().put(1, new Tlv().put(0xDF75, 7, 1).pack()));
		controller = emv.getEmvTransController(flow);
		controller.startEmv(new BigDecimal("250.00"), null, false);
		controller.secondIssuance(issuer(flow.next("online"), "00"));
		assertTrue(flow.next("error") instanceof ProcessEmvStepException);
	}

	@Test
	public void c16_qpbocEveryFormAidAndConfigs() throws Exception {
		configure();
		EmvCard card = new EmvCard(KEY);
		// In the calls below that pass true as the last argument, this record acts as the card's
		// electronic cash balance. 30.00 leaves 000000007000, 80.00 is more than that and goes
		// online, and 20.00 then leaves 000000005000.
		card.app(DEBIT, "DEBIT", 1, PAN, "301231").record.put(0x9F79, hex("000000010000"));
		terminal.cards.tap('A', new byte[] {1, 2, 3, 4}, new byte[] {5, 0x78, 0, 0x70, 0}, card);
		QPBOCModule qpboc = (QPBOCModule) device.getStandardModule(ModuleType.COMMON_QPBOC);
		BigDecimal ten = new BigDecimal("10.00");

		// This overload uses no electronic cash, so the card returns an ARQC (3).
		EmvTransInfo online = qpboc.startQPBOC(new BigDecimal("30.00"), 2, SECONDS); // no electronic cash: ARQC
		assertEquals(Integer.valueOf(3), online.getExecuteRslt());
		assertEquals(PAN, online.getCardNo());
		// The same int overflow check as in the contact flow: 3000000000 minor units.
		assertEquals("3000000000", qpboc.startQPBOC(new BigDecimal("30000000.00"), 2, SECONDS).getAmountAuthorisedNumeric());
		// 30.00 is within the balance, so the card approves offline (TC, 1) and reports the
		// balance left.
		EmvTransInfo cash = qpboc.startQPBOC(0x0b, 0, new BigDecimal("30.00"), 2, SECONDS, true);
		assertEquals(Integer.valueOf(1), cash.getExecuteRslt());
		assertEquals("000000007000", cash.getPbocCardFunds());
		assertEquals(Integer.valueOf(3), qpboc.startQPBOC(0x0b, 0, new BigDecimal("80.00"), BigDecimal.ZERO, 2, SECONDS, true)
				.getExecuteRslt()); // over the balance: the card goes online
		assertEquals("000000005000", qpboc.startQPBOC(0x0b, 0, new BigDecimal("20.00"), null, 2, SECONDS, true, true)
				.getPbocCardFunds());
		// The GENERAL overloads without the trailing flag go online with an ARQC (3), even for
		// 10.00.
		assertEquals(Integer.valueOf(3), qpboc.startQPBOC(EmvAlgorithmType.GENERAL, ten, 2, SECONDS).getExecuteRslt());
		assertEquals(Integer.valueOf(3), qpboc.startQPBOC(EmvAlgorithmType.GENERAL, 0, 0x0b, ten, 2, SECONDS).getExecuteRslt());
		// With the trailing true, the result carries 0x04 in TVR byte 2, the online PIN entered
		// flag.
		EmvTransInfo pin = qpboc.startQPBOC(EmvAlgorithmType.GENERAL, 0, 0x0b, ten, 2, SECONDS, true);
		assertEquals(0x04, pin.getTerminalVerificationResults()[2]);
		// Reads only the contactless application: result 0, with the AID and label of the card's
		// single application.
		EmvTransInfo aid = qpboc.getContactlessAid(0x0b, 0, ten, null, 2, SECONDS, false);
		assertEquals(Integer.valueOf(0), aid.getExecuteRslt());
		assertArrayEquals(hex(DEBIT), aid.getAid());
		assertEquals("DEBIT", aid.getApplication_label());

		byte[] dataKey = hex("FEDCBA98765432100123456789ABCDEF");
		((PinInput) device.getStandardModule(ModuleType.COMMON_PININPUT)).loadWorkingKeyAndVerfy(LoadKeyType.PLAIN,
				WorkingKeyType.DATAENCRYPT, 0, 1, dataKey, null);
		// From here on, the returned track 2 equivalent data (tag 0x57) is encrypted. Decrypting
		// it with the data key just loaded must give the plain track.
		qpboc.setPBOCEncryConfig(new PBOCEncryConfig(1, Collections.singleton(0x57)));
		byte[] track2 = KeyStore.crypt(false, dataKey, qpboc.startQPBOC(0x0b, 0, ten, 2, SECONDS, true).getTrack_2_eqv_data(), null);
		// Only the first 17 bytes are compared, since the decrypted block is longer than the track
		// data.
		assertEquals("6222021234567890123D30122201000000", ISOUtils.hexString(Arrays.copyOf(track2, 17)));

		terminal.cards.remove(); // the terminal waits for a card tapped after the start
		// Runs on another thread 500 ms after the start, so startQPBOC must wait for the tap
		// within its 3 second timeout instead of failing on an empty field.
		CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(() -> terminal.cards.tap('A',
				new byte[] {1, 2, 3, 4}, new byte[] {5, 0x78, 0, 0x70, 0}, card));
		assertEquals(PAN, qpboc.startQPBOC(ten, 3, SECONDS).getCardNo());
	}
}
