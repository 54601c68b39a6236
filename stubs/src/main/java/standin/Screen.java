/*
 * Stand-in (test double): the simulated terminal's 128x64 screen. What is drawn (text at the
 * cursor, lines, rectangles, bitmaps) goes into a buffer that reaches the screen at once or at the
 * next flush; it keeps the cursor, display type, words colours, backlight and font, and shows menus,
 * in which a test chooses items (or lets the menu time out).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Screen {
	static final int WIDTH = 128, FONT_WIDTH = 8, FONT_HEIGHT = 16;
	/** The kind of screen reported: 0 monochrome, 1 colour. */
	public volatile int lcdClass;
	private final List<String> buffer = new ArrayList<String>();
	private final List<String> shown = new ArrayList<String>();
	private final BlockingQueue<Integer> choices = new LinkedBlockingQueue<Integer>();
	/** Colours (ordinals) of normal words, reversed words and reversed background. */
	private final int[] colours = {0, 1, 0};
	private int x, y, dispType, flushType, initIndex;
	private boolean backlight;
	private String timed;
	private long timedUntil;
	private List<Item> loaded;

	private static final class Item {
		final String key, title;
		final List<Item> subs = new ArrayList<Item>();

		Item(String key, String title) {
			this.key = key;
			this.title = title;
		}
	}

	Screen(Terminal t) {
		t.handle(0x0201, r -> done(() -> { buffer.clear(); x = y = 0; }));
		t.handle(0x0202, r -> done(() -> dispType = r.get(1)[0]));
		t.handle(0x0203, r -> done(() -> flushType = r.get(1)[0]));
		t.handle(0x0204, r -> done(() -> { x = r.getInt(1); y = r.getInt(2); }));
		t.handle(0x0205, r -> { synchronized (this) { return new Tlv().put(1, x, 4).put(2, y, 4); } });
		t.handle(0x0206, r -> new Tlv().put(1, lcdClass, 1));
		t.handle(0x0207, r -> done(() -> buffer.add("bitmap " + r.getInt(1) + "," + r.getInt(2) + " " + r.getInt(3)
				+ "x" + r.getInt(4))));
		t.handle(0x0208, r -> done(() -> buffer.add("line " + points(r))));
		t.handle(0x0209, r -> done(() -> buffer.add("rect " + points(r))));
		t.handle(0x020A, r -> done(() -> show(true)));
		t.handle(0x020B, r -> done(() -> backlight = r.get(1)[0] == 1));
		t.handle(0x020C, r -> new Tlv().put(1, FONT_WIDTH, 4).put(2, FONT_HEIGHT, 4));
		t.handle(0x020D, r -> done(() -> text(r.getString(1))));
		t.handle(0x020E, r -> done(() -> colours[r.get(2)[0]] = r.get(1)[0]));
		t.handle(0x020F, r -> {
			List<Item> items = items(r.get(2));
			Item chosen = choose(items, 0, r.getInt(3));
			return chosen == null ? new Tlv() : new Tlv().put(1, items.indexOf(chosen), 4);
		});
		t.handle(0x0210, r -> done(() -> {
			timed = r.getString(1);
			timedUntil = System.currentTimeMillis() + r.getInt(2) * 1000L;
		}));
		t.handle(0x0211, r -> {
			List<Item> items = items(r.get(2));
			synchronized (this) {
				if (items != null && !items.isEmpty()) {
					loaded = items;
					initIndex = r.getInt(3);
				}
			}
			return new Tlv().put(1, items == null || items.isEmpty() ? 1 : 0, 1);
		});
		t.handle(0x0212, r -> {
			Item chosen = loaded == null ? null : choose(loaded, initIndex, r.getInt(1));
			return chosen == null ? new Tlv() : new Tlv().put(1, chosen.key);
		});
	}

	/** The cardholder presses an item's number (1..n), 0 (ENTER, the highlighted item) or -1 (CANCEL). */
	public void choose(int item) {
		choices.add(item);
	}

	/** What the screen shows now, e.g. "text 0,0 0/-1: Hello" (x,y colour/background), "line 0,0 9,9". */
	public synchronized List<String> shown() {
		if (System.currentTimeMillis() < timedUntil) {
			return List.of("text 0,0 " + colour() + ": " + timed);
		}
		return new ArrayList<String>(shown);
	}

	public synchronized boolean backlight() {
		return backlight;
	}

	private synchronized Tlv done(Runnable change) {
		change.run();
		show(false);
		return new Tlv();
	}

	/** Drawing reaches the screen at once when the flush type is AUTO (0), else at a flush. */
	private void show(boolean flush) {
		if (flush || flushType == 0) {
			shown.clear();
			shown.addAll(buffer);
		}
	}

	private static String points(Tlv r) {
		return r.getInt(1) + "," + r.getInt(2) + " " + r.getInt(3) + "," + r.getInt(4);
	}

	/** Draws the text at the cursor, a line break or the screen's edge starting the next line. */
	private void text(String s) {
		StringBuilder run = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\n' || x + FONT_WIDTH > WIDTH) {
				run(run);
				x = 0;
				y += FONT_HEIGHT;
				if (c == '\n') {
					continue;
				}
			}
			run.append(c);
			x += FONT_WIDTH;
		}
		run(run);
	}

	/** Words colour / background colour (-1: none) of the display type. */
	private String colour() {
		return dispType == 0 ? colours[0] + "/-1" : colours[1] + "/" + colours[2];
	}

	private void run(StringBuilder run) {
		if (run.length() > 0) {
			buffer.add("text " + (x - run.length() * FONT_WIDTH) + "," + y + " " + colour() + ": " + run);
			run.setLength(0);
		}
	}

	/** Reads the menu item format (level, key, title), building the tree; null when malformed. */
	private static List<Item> items(byte[] b) {
		List<List<Item>> levels = new ArrayList<List<Item>>();
		levels.add(new ArrayList<Item>());
		for (int i = 0; i < b.length;) {
			int level = b[i++];
			String key = new String(b, i + 1, b[i] & 0xFF, StandardCharsets.UTF_8);
			i += 1 + (b[i] & 0xFF);
			String title = new String(b, i + 1, b[i] & 0xFF, StandardCharsets.UTF_8);
			i += 1 + (b[i] & 0xFF);
			if (level < 1 || level > levels.size()) {
				return null;
			}
			Item item = new Item(key, title);
			levels.get(level - 1).add(item);
			levels.subList(level, levels.size()).clear();
			levels.add(item.subs);
		}
		return levels.get(0);
	}

	/** Runs the menu until a leaf item is chosen; null when the cardholder leaves it or time runs out. */
	private Item choose(List<Item> top, int highlighted, int seconds) throws InterruptedException {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		Deque<List<Item>> up = new ArrayDeque<List<Item>>();
		List<Item> level = top;
		while (true) {
			Integer c = choices.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (c == null || c < 0 && up.isEmpty()) {
				return null;
			}
			if (c < 0) {
				level = up.pop();
				highlighted = 0;
				continue;
			}
			int n = c == 0 ? highlighted : c - 1;
			if (n < level.size() && level.get(n).subs.isEmpty()) {
				return level.get(n);
			} else if (n < level.size()) {
				up.push(level);
				level = level.get(n).subs;
				highlighted = 0;
			}
		}
	}
}
