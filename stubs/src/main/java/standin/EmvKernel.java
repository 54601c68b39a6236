/*
 * Stand-in (test double): the terminal's EMV kernel. It keeps CA public keys, AIDs and terminal
 * parameters per algorithm type (EmvAlgorithmType ordinal; none given: GENERAL) and answers their
 * commands (0x0A01-0x0A03). It runs a transaction with the inserted (DF70 0) or tapped (DF70 1)
 * card's EMV application (EmvCard) step by step as the host asks in DF71: 0 builds the candidate
 * list (a SELECT of each AID held; a partial name matches unless DF01 is 1), 1 selects the chosen
 * (4F) or first (87) application and reads it, 4 checks restrictions, cardholder verification and
 * the floor limit, 6 offers the choice (DF37 06, candidates in DF7B) when the card has several and
 * none was chosen, then runs the first GENERATE AC. It takes the issuer's answer (0x0A05), ends
 * (0x0A06), reports data (0x0A07) and runs qPBOC on the tapped card (0x0A08). Answers hold DF75
 * and the tags asked for (DF35, 4 bytes each); numbers (PAN, dates, amounts) go as text, as the
 * SDK packs them. Its rules: no candidate gives fallback (DF75 FE); TVR & (TAC | IAC) denial gives
 * AAC (DF75 2), & online, or online PIN (DF72 1; for qPBOC its PIN data 03), ARQC (3), else TC
 * (1); after the issuer, 8A 00/10/11 with the issuer authenticated (91, when sent) gives TC, else
 * AAC; scripts 71 run before, 72 after the second GENERATE AC, DF31 holding per script 20 (done)
 * or 1n (command n failed) and its 9F18 id. qPBOC goes offline only for electronic cash (DF60 1)
 * within the contactless floor limit (DF19) without online PIN; the tags DF63 lists go
 * 3DES-encrypted with the data key DF62. qPBOC waits up to the request's 05 seconds for the card.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmvKernel {
	private static final int[] NUMERIC = {0x5A, 0x5F24, 0x5F25, 0x5F34, 0x9F79};
	private static final int RESULT = 0xDF75;
	private final Terminal t;
	private final Map<String, byte[]> store = new LinkedHashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private int type;
	private Cards.Apdu card;
	private List<Tlv> candidates;
	private byte[] open, cdol;
	private byte[] tvr = new byte[5];
	private boolean online;
	private Tlv params = new Tlv(), data = new Tlv();

	EmvKernel(Terminal t) {
		this.t = t;
		t.handle(0x0A01, r -> {
			Tlv aid = r.has(4) ? Tlv.parse(r.get(4)) : null;
			byte[] id = r.has(3) ? r.get(3) : aid == null ? null : aid.get(0x9F06);
			return table(r.getInt(1), "A" + type(r, 2) + ":", id == null ? "" : hex(id), aid);
		});
		t.handle(0x0A02, r -> {
			Tlv key = r.has(5) ? Tlv.parse(r.get(5)) : null;
			byte[] rid = r.has(3) ? r.get(3) : key == null ? null : key.get(0x9F06);
			int index = r.has(4) ? r.getInt(4) : key == null ? -1 : key.getInt(0x9F22);
			if (key != null) {
				key.put(0x9F06, rid);
			}
			return table(r.getInt(1), "K" + type(r, 2) + ":", (rid == null ? "" : hex(rid)) + (index < 0 ? "" : "/" + index), key);
		});
		t.handle(0x0A03, r -> {
			synchronized (this) {
				store.put("T" + type(r, 1), merge(terminalParams(type(r, 1)), Tlv.parse(r.get(2))).pack());
			}
			return new Tlv();
		});
		t.handle(0x0A04, this::step);
		t.handle(0x0A05, this::secondIssuance);
		t.handle(0x0A06, r -> {
			synchronized (this) {
				card = null;
				online = false;
			}
			return new Tlv();
		});
		t.handle(0x0A07, r -> {
			synchronized (this) {
				return new Tlv().put(1, pick(data, r.get(2)).pack());
			}
		});
		t.handle(0x0A08, this::qpboc);
	}

	private static int type(Tlv r, int tag) {
		return r.has(tag) ? r.getInt(tag) : 0;
	}

	/** Clears (1), adds (2), deletes (3), fetches (4) or fetches all (5) entries named prefix + id. */
	private synchronized Tlv table(int op, String prefix, String id, Tlv entry) throws Terminal.Failure {
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		if (op == 1) {
			store.keySet().removeIf(k -> k.startsWith(prefix + id));
		} else if (op == 2) {
			store.put(prefix + id, entry.pack());
		} else if (op == 3 && store.remove(prefix + id) == null) {
			throw new Terminal.Failure(Cards.BAD);
		}
		for (Map.Entry<String, byte[]> e : store.entrySet()) {
			if (op == 5 && e.getKey().startsWith(prefix) || op == 4 && e.getKey().equals(prefix + id)) {
				list.write(e.getValue().length >> 8);
				list.write(e.getValue().length);
				list.writeBytes(e.getValue());
			}
		}
		return list.size() == 0 ? new Tlv() : new Tlv().put(1, list.toByteArray());
	}

	private Tlv terminalParams(int type) {
		byte[] p = store.get("T" + type);
		return p == null ? new Tlv() : Tlv.parse(p);
	}

	/** The AID held whose name starts the application's. */
	private Tlv config(byte[] aid) {
		for (Map.Entry<String, byte[]> e : store.entrySet()) {
			if (e.getKey().startsWith("A" + type + ":") && hex(aid).startsWith(e.getKey().substring(3))) {
				return Tlv.parse(e.getValue());
			}
		}
		return new Tlv();
	}

	private synchronized Tlv step(Tlv r) throws Exception {
		params = Tlv.parse(r.get(2));
		int step = params.getInt(0xDF71);
		if (step == 0) {
			begin(r, params.getInt(0xDF70) == 1);
			return answer(candidates.isEmpty() ? 0xFE : 0);
		} else if (card == null) {
			throw new Terminal.Failure(Cards.NO_CARD);
		}
		byte[] chosen = params.get(0x4F);
		if (step == 1) {
			read(chosen != null ? chosen : candidates.get(0).get(0x4F));
		} else if (step == 4) {
			check(params.getInt(0xDF72) == 1);
		} else if (step == 6) {
			if (chosen == null && candidates.size() > 1) {
				ByteArrayOutputStream list = new ByteArrayOutputStream();
				for (Tlv c : candidates) {
					byte[] e = c.pack();
					list.write(e.length >> 8);
					list.write(e.length);
					list.writeBytes(e);
				}
				return answer(0, new Tlv().put(0xDF37, 6, 1).put(0xDF7B, list.toByteArray()));
			} else if (chosen != null && !Arrays.equals(chosen, open)) {
				read(chosen);
				check(params.getInt(0xDF72) == 1);
			}
			Tlv cfg = config(open);
			boolean deny = any(tvr, cfg.get(0xDF13), data.get(0x9F0E));
			boolean goOnline = any(tvr, cfg.get(0xDF12), data.get(0x9F0F)) || (tvr[2] & 0x04) != 0;
			return answer(generateAc(deny ? 0x00 : goOnline ? 0x80 : 0x40, cdol = cdol()));
		}
		return answer(0);
	}

	/** A new transaction: the card, its data and the candidates. */
	private void begin(Tlv r, boolean contactless) throws Exception {
		type = type(r, 1);
		card = t.cards.emvApp(contactless);
		if (card == null) {
			throw new Terminal.Failure(Cards.NO_CARD);
		}
		online = false;
		open = null;
		tvr = new byte[5];
		data = terminalParams(type);
		for (int tag : new int[] {0x9F02, 0x9F03, 0x9C}) {
			if (params.has(tag)) {
				data.put(tag, params.get(tag));
			}
		}
		data.put(0x9A, date("yyMMdd")).put(0x9F21, date("HHmmss")).put(0x9F37, random.generateSeed(4));
		candidates = new ArrayList<Tlv>();
		for (String k : store.keySet()) {
			Tlv cfg = Tlv.parse(store.get(k));
			for (int p2 = 0; k.startsWith("A" + type + ":"); p2 = 2) {
				byte[] fci = send(0xA4, 4, p2, cfg.get(0x9F06));
				Tlv a = fci == null ? null : Tlv.parse(Tlv.parse(fci).get(0x6F));
				if (a == null) {
					break;
				}
				Tlv c = Tlv.parse(Terminal.concat(new Tlv().put(0x4F, a.get(0x84)).pack(), a.get(0xA5)));
				boolean exact = cfg.has(0xDF01) && cfg.getInt(0xDF01) == 1;
				if ((!exact || Arrays.equals(cfg.get(0x9F06), c.get(0x4F)))
						&& candidates.stream().noneMatch(x -> Arrays.equals(x.get(0x4F), c.get(0x4F)))) {
					candidates.add(c);
				}
			}
		}
		candidates.sort(Comparator.comparingInt(c -> c.has(0x87) ? c.getInt(0x87) : 15));
	}

	/** Selects the application, gets its processing options and reads its records. */
	private void read(byte[] aid) throws Exception {
		Tlv a = Tlv.parse(Tlv.parse(need(send(0xA4, 4, 0, aid))).get(0x6F));
		data = merge(data, Tlv.parse(a.get(0xA5))).put(0x4F, aid).put(0x84, aid).put(0x9F06, aid);
		// Always sends an empty PDOL (83 00) and ignores any 9F38 in the FCI, whereas an EMV
		// kernel fills in the data objects the card asks for.
		Tlv g = Tlv.parse(Tlv.parse(need(send(0xA8, 0, 0, new byte[] {(byte) 0x83, 0}))).get(0x77));
		byte[] afl = g.get(0x94);
		data.put(0x82, g.get(0x82));
		for (int i = 0; i + 4 <= afl.length; i += 4) {
			for (int n = afl[i + 1]; n <= afl[i + 2]; n++) {
				data = merge(data, numbersAsText(Tlv.parse(Tlv.parse(need(send(0xB2, n, afl[i] | 4, null))).get(0x70))));
			}
		}
		open = aid;
	}

	/** Processing restrictions, cardholder verification and the floor limit: the TVR. */
	private void check(boolean pin) {
		// Offline data authentication is never run and no TVR bit reports that, unlike an EMV
		// kernel, which sets byte 1 bit 8 when it performs none; random transaction selection and
		// velocity checks are absent too.
		tvr = new byte[5];
		String today = date("yyMMdd");
		if (data.has(0x5F24) && data.getString(0x5F24).compareTo(today) < 0) {
			tvr[1] |= 0x40;
		}
		if (data.has(0x5F25) && data.getString(0x5F25).compareTo(today) > 0) {
			tvr[1] |= 0x20;
		}
		Tlv cfg = config(open);
		if (cfg.has(0x9F1B) && amount(data.getString(0x9F02)) > cfg.getInt(0x9F1B)) {
			tvr[3] |= (byte) 0x80;
		}
		if (pin) {
			tvr[2] |= 0x04;
		}
		// The CVM results are one of two fixed values picked by the host's flag, and the card's
		// CVM list (8E) is never evaluated as an EMV kernel would evaluate it.
		data.put(0x95, tvr).put(0x9F34, HexFormat.of().parseHex(pin ? "420300" : "1F0302"));
	}

	private static boolean any(byte[] tvr, byte[] tac, byte[] iac) {
		for (int i = 0; i < 5; i++) {
			if ((tvr[i] & ((tac == null ? 0 : tac[i]) | (iac == null ? 0 : iac[i]))) != 0) {
				return true;
			}
		}
		return false;
	}

	/** CDOL1: 9F02 9F03 9F1A 95 5F2A 9A 9C 9F37. */
	private byte[] cdol() {
		// The layout is fixed and the card's CDOL1 (8C) is never read, unlike an EMV kernel, which
		// builds this data from that list.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(bcd(data.getString(0x9F02), 6));
		out.writeBytes(bcd(data.getString(0x9F03), 6));
		out.writeBytes(bcd(data.getString(0x9F1A), 2));
		out.writeBytes(tvr);
		out.writeBytes(bcd(data.getString(0x5F2A), 2));
		out.writeBytes(bcd(data.getString(0x9A), 3));
		out.write(data.has(0x9C) ? data.getInt(0x9C) : 0);
		out.writeBytes(data.get(0x9F37));
		return out.toByteArray();
	}

	/** Runs GENERATE AC and gives its result: TC 1, AAC 2, ARQC 3. */
	private int generateAc(int cid, byte[] dol) throws Exception {
		Tlv r = Tlv.parse(Tlv.parse(need(send(0xAE, cid, 0, dol))).get(0x77));
		data = merge(data, numbersAsText(r));
		int granted = r.getInt(0x9F27) & 0xC0;
		online = granted == 0x80;
		return granted == 0x80 ? 3 : granted == 0x40 ? 1 : 2;
	}

	private synchronized Tlv secondIssuance(Tlv r) throws Exception {
		if (!online) {
			return answer(0xFF);
		}
		online = false;
		Tlv issuer = r.has(2) ? Tlv.parse(r.get(2)) : new Tlv();
		String arc = issuer.has(0x8A) ? issuer.getString(0x8A) : "Z3";
		data.put(0x8A, arc);
		if (issuer.has(0x91) && send(0x82, 0, 0, issuer.get(0x91)) == null) {
			tvr[4] |= 0x40;
		}
		ByteArrayOutputStream results = new ByteArrayOutputStream();
		script(issuer.get(0x71), results);
		boolean approved = Arrays.asList("00", "10", "11").contains(arc) && (tvr[4] & 0x40) == 0;
		// The second GENERATE AC sends the response code followed by the CDOL1 data, instead of
		// data built from the card's CDOL2 (8D) as an EMV kernel does.
		int result = generateAc(approved ? 0x40 : 0x00, Terminal.concat(arc.getBytes(), cdol));
		script(issuer.get(0x72), results);
		data.put(0x95, tvr);
		if (results.size() > 0) {
			data.put(0xDF31, results.toByteArray());
		}
		return answer(result);
	}

	/** Sends a script's commands (86) until one fails; notes the result and the script id (9F18). */
	private void script(byte[] template, ByteArrayOutputStream results) throws Exception {
		if (template == null) {
			return;
		}
		byte[] id = new byte[4];
		int n = 0, result = 0x20;
		for (int i = 0; i + 1 < template.length;) {
			int at = i + ((template[i] & 0x1F) == 0x1F ? 2 : 1), len = template[at] & 0xFF;
			byte[] v = Arrays.copyOfRange(template, at + 1, at + 1 + len);
			if (template[i] == (byte) 0x9F && template[i + 1] == 0x18) {
				id = v;
			} else if (template[i] == (byte) 0x86 && result == 0x20) {
				n++;
				byte[] a = card.answer(v);
				result = a[a.length - 2] == (byte) 0x90 ? result : 0x10 | n;
			}
			i = at + 1 + len;
		}
		results.write(result);
		results.writeBytes(id);
	}

	private synchronized Tlv qpboc(Tlv r) throws Exception {
		params = Tlv.parse(r.get(2));
		t.cards.awaitTap(r.getInt(5));
		begin(r, true);
		try {
			if (candidates.isEmpty()) {
				return answer(0xFE);
			} else if (r.has(4)) {
				data = merge(data, candidates.get(0)).put(0x9F06, candidates.get(0).get(0x4F));
				return answer(0);
			}
			read(candidates.get(0).get(0x4F));
			check(r.has(3));
			Tlv cfg = config(open);
			boolean offline = params.has(0xDF60) && params.getInt(0xDF60) == 1 && !r.has(3)
					&& (!cfg.has(0xDF19) || amount(data.getString(0x9F02)) <= amount(hex(cfg.get(0xDF19))));
			// Reads records and issues GENERATE AC as in a contact transaction, whereas in qPBOC
			// the card returns its cryptogram in the GET PROCESSING OPTIONS response.
			int result = generateAc(offline ? 0x40 : 0x80, cdol = cdol());
			byte[] tags = params.get(0xDF63), key = tags == null ? null : t.keyStore.workingKey(KeyStore.DATA, params.getInt(0xDF62));
			if (tags != null && key == null) {
				throw new Terminal.Failure(KeyStore.NO_KEY);
			}
			Tlv secret = new Tlv();
			for (int i = 0; tags != null && i + 4 <= tags.length; i += 4) {
				byte[] v = data.get(tag(tags, i));
				if (v != null) {
					secret.put(tag(tags, i), KeyStore.crypt(true, key, Arrays.copyOf(v, (v.length + 7) / 8 * 8), null));
				}
			}
			return answer(result, secret);
		} finally {
			card = null;
			online = false;
		}
	}

	/** The result and the tags asked for (DF35), or all the transaction's data. */
	private Tlv answer(int result) {
		return answer(result, new Tlv());
	}

	private Tlv answer(int result, Tlv extra) {
		Tlv out = params.has(0xDF35) ? pick(data, params.get(0xDF35)) : data;
		return new Tlv().put(1, merge(out, extra).put(RESULT, result, 1).pack());
	}

	private static Tlv pick(Tlv from, byte[] tags) {
		Tlv out = new Tlv();
		for (int i = 0; tags != null && i + 4 <= tags.length; i += 4) {
			if (from.has(tag(tags, i))) {
				out.put(tag(tags, i), from.get(tag(tags, i)));
			}
		}
		return out;
	}

	private static int tag(byte[] tags, int at) {
		return (int) Long.parseLong(hex(Arrays.copyOfRange(tags, at, at + 4)), 16);
	}

	private byte[] send(int ins, int p1, int p2, byte[] body) throws Exception {
		byte[] head = {(byte) (ins == 0xA8 || ins == 0xAE ? 0x80 : 0), (byte) ins, (byte) p1, (byte) p2,
				(byte) (body == null ? 0 : body.length)};
		byte[] a = card.answer(body == null ? head : Terminal.concat(head, body));
		boolean ok = a.length >= 2 && a[a.length - 2] == (byte) 0x90 && a[a.length - 1] == 0;
		return ok ? Arrays.copyOf(a, a.length - 2) : null;
	}

	private static byte[] need(byte[] answer) throws Terminal.Failure {
		if (answer == null) {
			throw new Terminal.Failure(Cards.REFUSED);
		}
		return answer;
	}

	private static Tlv merge(Tlv a, Tlv b) {
		return Tlv.parse(Terminal.concat(a.pack(), b.pack()));
	}

	private static Tlv numbersAsText(Tlv card) {
		for (int tag : NUMERIC) {
			if (card.has(tag)) {
				card.put(tag, hex(card.get(tag)).replace("F", ""));
			}
		}
		return card;
	}

	private static long amount(String digits) {
		return digits == null ? 0 : Long.parseLong(digits);
	}

	private static byte[] bcd(String digits, int bytes) {
		String d = digits == null ? "" : digits;
		return HexFormat.of().parseHex("0".repeat(Math.max(0, 2 * bytes - d.length())) + d);
	}

	private String date(String format) {
		return new SimpleDateFormat(format).format(t.board.now());
	}

	private static String hex(byte[] b) {
		return HexFormat.of().withUpperCase().formatHex(b);
	}
}
