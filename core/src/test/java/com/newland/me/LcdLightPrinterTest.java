/*
 * Drives the LCD, indicator light, printer and buzzer modules of MESeriesDevice and ME3xDevice
 * against a Terminal whose screen, light and printer record what they receive. Each test creates
 * its own device and stores it in the field that destroy() releases afterwards, so every test must
 * create one. Menus take their answers from choices queued on terminal.screen beforehand. Timing
 * cases use real sleeps or a delayed cancelCurrentExecute.
 */
package com.newland.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.newland.me.module.buzzer.BuzzerModule;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.lcd.Color;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.module.common.lcd.FlushType;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.lcd.LCDClass;
import com.newland.mtype.module.common.lcd.LoadMenuResult;
import com.newland.mtype.module.common.lcd.PicBitmap;
import com.newland.mtype.module.common.lcd.PicLine;
import com.newland.mtype.module.common.lcd.PicRectangle;
import com.newland.mtype.module.common.lcd.Point;
import com.newland.mtype.module.common.lcd.menu.Menu;
import com.newland.mtype.module.common.lcd.menu.MenuRoot;
import com.newland.mtype.module.common.light.IndicatorLight;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtypex.BaseDevice;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class LcdLightPrinterTest {
	private final Terminal terminal = new Terminal();
	private BaseDevice device;

	@After
	public void destroy() {
		device.destroy();
	}

	/**
	 * Sets the device field as well as returning the LCD, so destroy() has a device to release.
	 */
	private LCD lcd() throws Exception {
		device = new MESeriesDevice(TestLinks.channel(terminal));
		return (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
	}

	@Test
	public void c10_lcdDrawFlushAndQueries() throws Exception {
		LCD lcd = lcd();
		// In MANUAL mode drawings are held until flush, which is why the screen is still empty
		// before the flush call.
		lcd.setFlushType(FlushType.MANUAL);
		lcd.clearScreen();
		lcd.setCursorPosition(new Point(8, 0));
		lcd.setNormalWordsColor(Color.RED);
		lcd.draw("Hi");
		lcd.draw(new PicLine(new Point(0, 20), new Point(127, 20)));
		lcd.draw(new PicRectangle(new Point(1, 2), new Point(30, 40)));
		lcd.draw(new PicBitmap(new Point(64, 32), 8, 2, new byte[] {1, 2}));
		assertTrue(terminal.screen.shown().isEmpty());
		lcd.flush();
		assertEquals(Arrays.asList("text 8,0 2/-1: Hi", "line 0,20 127,20", "rect 1,2 30,40", "bitmap 64,32 8x2"),
				terminal.screen.shown());
		// "Hi" drawn at x 8 with an 8-pixel-wide font leaves the cursor at 8 + 2 × 8 = 24.
		assertEquals(24, lcd.getCursorPosition().getX());

		lcd.setFlushType(FlushType.AUTO);
		lcd.setDisplayType(DispType.REVERSE);
		lcd.setReversalWordsColor(Color.YELLOW);
		lcd.setReversalBackgroundColor(Color.BLUE);
		lcd.clearScreen();
		// In AUTO mode each draw shows at once. The 17 characters wrap after 16 (16 × 8 = 128
		// pixels), so "Q" goes to y 16, the font height, and the cursor ends at x 8.
		lcd.draw("ABCDEFGHIJKLMNOPQ");
		assertEquals(Arrays.asList("text 0,0 5/4: ABCDEFGHIJKLMNOP", "text 0,16 5/4: Q"), terminal.screen.shown());
		assertEquals(8, lcd.getCursorPosition().getX());
		assertEquals(16, lcd.getCursorPosition().getY());
		assertEquals(8, lcd.getFontSize().getWidth());
		assertEquals(16, lcd.getFontSize().getHeight());

		assertEquals(LCDClass.MONOCHROME, lcd.getLCDClass());
		// The LCD class is read from the terminal on each call, so changing the screen's value
		// switches the answer to COLOR.
		terminal.screen.lcdClass = 1;
		assertEquals(LCDClass.COLOR, lcd.getLCDClass());
		lcd.enableBackgroundLight();
		assertTrue(terminal.screen.backlight());
		lcd.disableBackgroundLight();
		assertFalse(terminal.screen.backlight());

		lcd.drawWithinTime("Wait", 2);
		assertEquals(Arrays.asList("text 0,0 5/4: Wait"), terminal.screen.shown());
		// After the 2 seconds of drawWithinTime, the terminal has received a second screen
		// operation; waiting 2100 ms leaves a margin.
		Thread.sleep(2100);
		assertEquals(2, terminal.screen.shown().size());
	}

	@Test
	public void c10_showMenuChosenCancelledOrTimedOut() throws Exception {
		LCD lcd = lcd();
		MenuRoot root = new MenuRoot("Pay");
		root.addSubMenu(new Menu("sale", "Sale")).addSubMenu(new Menu("void", "Void"));
		// The queued choice 2 gives the "void" entry. A queued -1 cancels, and with nothing queued
		// the 1 second menu times out; both give null.
		terminal.screen.choose(2);
		assertEquals("void", lcd.showMenu(root, 2, TimeUnit.SECONDS).getKey());
		terminal.screen.choose(-1);
		assertNull(lcd.showMenu(root, 2, TimeUnit.SECONDS));
		assertNull(lcd.showMenu(root, 1, TimeUnit.SECONDS));
		// the host waits past its 30 s default for a longer menu, and a cancelled one chooses nothing
		cancelAfter(31);
		assertNull(lcd.showMenu(root, 45, TimeUnit.SECONDS));
	}

	private void cancelAfter(long seconds) {
		// Runs on a background executor, so the blocking menu call is cancelled from outside while
		// the test thread waits the full delay.
		CompletableFuture.delayedExecutor(seconds, TimeUnit.SECONDS).execute(device::cancelCurrentExecute);
	}

	@Test
	public void c10_loadAndLaunchMenu() throws Exception {
		LCD lcd = lcd();
		MenuRoot root = new MenuRoot("Main");
		root.addSubMenu(new Menu("1", "Sale"));
		root.addSubMenu(new Menu("2", "Manage").addSubMenu(new Menu("21", "Sign in")).addSubMenu(new Menu("22", "Settle")));
		// A root with no items is refused, and launchMenu before any successful load gives null.
		assertEquals(LoadMenuResult.FAILED, lcd.loadMenu(new MenuRoot("Empty"), 2, TimeUnit.SECONDS));
		assertNull(lcd.launchMenu(1, TimeUnit.SECONDS));
		assertEquals(LoadMenuResult.SUCCESS, lcd.loadMenu(root, 1, new byte[] {1}, new byte[] {0}, 2, TimeUnit.SECONDS));
		// One launch uses the queued choices in order: 0 and then 2 reach "22".
		terminal.screen.choose(0);
		terminal.screen.choose(2);
		assertEquals("22", lcd.launchMenu(2, TimeUnit.SECONDS));
		// The -1 between 2 and 1 does not end the launched menu: the last choice still returns
		// "1".
		terminal.screen.choose(2);
		terminal.screen.choose(-1);
		terminal.screen.choose(1);
		assertEquals("1", lcd.launchMenu(2, TimeUnit.SECONDS));
		// With no choices queued, the cancel after 1 second ends the 5 second launch with null.
		cancelAfter(1);
		assertNull(lcd.launchMenu(5, TimeUnit.SECONDS));
	}

	@Test
	public void c11_operateLight() throws Exception {
		device = new MESeriesDevice(TestLinks.channel(terminal));
		IndicatorLight light = (IndicatorLight) device.getStandardModule(ModuleType.COMMON_INDICATOR_LIGHT);
		// With a 500 ms period and a 1500 ms duration, the terminal shows green at once and
		// reports colour -1 by 1600 ms, after the duration has passed.
		light.operateLight("status", 500, Color.GREEN, 1500);
		assertEquals(Color.GREEN.ordinal(), terminal.light.colour());
		assertEquals(500, terminal.light.period());
		Thread.sleep(1600);
		assertEquals(-1, terminal.light.colour());
	}

	@Test
	public void c12_printerAndBuzzer() throws Exception {
		device = new ME3xDevice(TestLinks.channel(terminal));
		Printer printer = (Printer) device.getStandardModule(ModuleType.COMMON_PRINTER);
		printer.init();
		printer.print("Receipt\nTotal 1.00", 5, TimeUnit.SECONDS);
		// The printer adds a line end after the last line of text.
		assertEquals("Receipt\nTotal 1.00\n", terminal.printer.printed());
		assertEquals(PrinterStatus.NORMAL, printer.getStatus());

		// With paper for one line, "A" prints and "B" fails with DeviceRTException.
		terminal.printer.loadPaper(1);
		try {
			printer.print("A\nB", 5, TimeUnit.SECONDS);
			fail("printed without paper");
		} catch (DeviceRTException expected) {
			assertTrue(terminal.printer.printed().endsWith("1.00\nA\n"));
		}
		// Loading paper again leaves the status at OUT_OF_PAPER until init resets it.
		terminal.printer.loadPaper(50);
		assertEquals(PrinterStatus.OUT_OF_PAPER, printer.getStatus());
		printer.init();
		assertEquals(PrinterStatus.NORMAL, printer.getStatus());
		printer.print("B", 5, TimeUnit.SECONDS);
		assertTrue(terminal.printer.printed().endsWith("A\nB\n"));

		BuzzerModule buzzer = (BuzzerModule) device.getStandardModule(ModuleType.COMMON_BUZZER);
		assertSame(ModuleType.COMMON_BUZZER, buzzer.getStandardModuleType());
	}
}
