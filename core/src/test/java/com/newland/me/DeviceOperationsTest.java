/*
 * Tests the device-level operations shared by K21Device and MESeriesDevice against a Terminal
 * reached through TestLinks. operate runs the same sequence on each device and checks results on
 * the device side and on terminal state. It finishes with updateApp, which leaves the device no
 * longer alive, so nothing may run after it. Other tests check key sound, the module set of each
 * device class and a failed update.
 */
package com.newland.me;

import static com.newland.mtype.ModuleType.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.newland.mtype.BatteryInfoResult;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.DeviceType;
import com.newland.mtype.ModuleType;
import com.newland.mtype.UpdateAppOrFirmwareResult;
import com.newland.mtype.UpdateAppRespCode;
import com.newland.mtype.UpdateAppState;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.comm.CommChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.Board;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class DeviceOperationsTest {

	private static void await(Callable<Boolean> condition) throws Exception {
		// This polls every 20 ms for up to 2 seconds and then checks once more, so a condition
		// still false at the deadline fails the test.
		long deadline = System.currentTimeMillis() + 2000;
		while (!condition.call() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	/** Every device operation; ends with an update, which closes the link. */
	private static void operate(Device device, final Terminal terminal) throws Exception {
		// The PID set on the terminal is the ordinal of ME31, and getDeviceInfo maps it back to
		// DeviceType.ME31.
		terminal.identity.pid = DeviceType.ME31.ordinal();
		device.setCSN("CSN-77");
		DeviceInfo info = device.getDeviceInfo();
		assertEquals(terminal.identity.sn, info.getSN());
		assertEquals("CSN-77", info.getCSN());
		assertEquals(DeviceType.ME31, info.getPID());
		assertFalse(info.isMainkeyLoaded() || info.isWorkingkeyLoaded() || info.isDUKPTkeyLoaded());
		PinInput pin = (PinInput) device.getStandardModule(COMMON_PININPUT);
		pin.loadMainKey(KekUsingType.NONE, 1, new byte[16]);
		pin.loadWorkingKey(WorkingKeyType.MAC, 1, 1, new byte[16]);
		info = device.getDeviceInfo(); // the key flags follow the loads
		// Loading a main key and a MAC working key turns on the main, working and DUKPT flags,
		// while the AES flag stays off.
		assertTrue(info.isMainkeyLoaded() && info.isWorkingkeyLoaded() && info.isDUKPTkeyLoaded());
		assertFalse(info.isAESkeyLoaded());

		Date date = new Date(1893553445000L);
		device.setDeviceDate(date);
		// 2000 ms are allowed between the date set and the date read back.
		assertTrue(Math.abs(device.getDeviceDate().getTime() - date.getTime()) < 2000);

		TLVPackage params = ISOUtils.newTlvPackage();
		params.append(0xDF01, "shop-12".getBytes());
		params.append(0xDF02, new byte[] {1, 2});
		device.setDeviceParams(params);
		TLVPackage read = device.getDeviceParams(0xDF02, 0xDF03);
		assertArrayEquals(new byte[] {1, 2}, read.getValue(0xDF02));
		// 0xDF03 was never set, so asking for it gives null while 0xDF02 comes back.
		assertNull(read.getValue(0xDF03));

		assertTrue(device.echo("ping".getBytes()));
		terminal.board.batteryLevel = 55;
		terminal.board.chargeState = 1;
		BatteryInfoResult battery = device.getBatteryInfo();
		assertEquals(55, battery.getLevel());
		assertEquals(1, battery.getChargeState());

		device.confirmForIM81();
		device.reset();
		// confirmForIM81 and reset are checked through terminal state, and await gives that state
		// up to 2 seconds to show both.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return terminal.board.im81Confirms == 1 && terminal.wasReset();
			}
		});
		device.sleep();
		assertEquals(Board.SLEEP, terminal.board.power);
		device.shutdown();
		assertEquals(Board.OFF, terminal.board.power);

		byte[] chunk = "one step".getBytes();
		UpdateAppOrFirmwareResult step = device.UpdateAppOrFirmware(UpdateAppState.START, chunk);
		// The reply to START carries the SHA-1 of the chunk just sent, which is compared with a
		// local digest.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(chunk), step.getSha1());
		assertEquals(UpdateAppRespCode.SUCCESS, device.UpdateAppOrFirmware(UpdateAppState.END, null).getRespCode());

		byte[] image = new byte[2500];
		// The fixed seed 7 gives the same 2500 bytes on every run, so a failure can be repeated
		// exactly.
		new Random(7).nextBytes(image);
		device.updateApp(new ByteArrayInputStream(image));
		assertArrayEquals(image, terminal.board.installed);
		assertFalse(device.isAlive());
	}

	@Test
	public void c3_operationsOfAbstractMESeriesDevice() throws Exception {
		Terminal terminal = new Terminal();
		K21Device device = new K21Device(TestLinks.channel(terminal));
		try {
			device.turnoffKeySound();
			assertFalse(terminal.board.keySound);
			device.turnOnKeySound();
			assertTrue(terminal.board.keySound);
			operate(device, terminal);
		} finally {
			device.destroy();
		}
	}

	@Test
	public void c3_operationsOfMESeriesDevice() throws Exception {
		Terminal terminal = new Terminal();
		MESeriesDevice device = new MESeriesDevice(TestLinks.channel(terminal));
		try {
			operate(device, terminal);
		} finally {
			device.destroy();
		}
	}

	@Test
	public void c3_moduleSetsPerModel() throws Exception {
		// Every device class supports these modules; extra, at the same index as devices, lists
		// the modules each class adds.
		EnumSet<ModuleType> common = EnumSet.of(COMMON_KEYBOARD, COMMON_CARDREADER, COMMON_PININPUT, COMMON_SWIPER,
				COMMON_INDICATOR_LIGHT, COMMON_ICCARD, COMMON_SECURITY, COMMON_EMV, COMMON_NCCARD, COMMON_QPBOC);
		CommChannel channel = TestLinks.channel(new Terminal());
		// All four devices share one channel, which is closed once in finally.
		Device[] devices = {new K21Device(channel), new ME30Device(channel), new ME3xDevice(channel), new MESeriesDevice(channel)};
		List<EnumSet<ModuleType>> extra = Arrays.asList(EnumSet.of(COMMON_PRINTER, COMMON_BUZZER, EXTERNAL_PININPUT),
				EnumSet.of(COMMON_LCD, COMMON_BUZZER), EnumSet.of(COMMON_LCD, COMMON_BUZZER, COMMON_PRINTER, COMMON_FILEIO),
				EnumSet.of(COMMON_LCD, COMMON_PRINTER, COMMON_FILEIO, EXTERNAL_PININPUT, COMMON_DEVICEMANAGER));
		try {
			for (int i = 0; i < devices.length; i++) {
				EnumSet<ModuleType> expected = EnumSet.copyOf(common);
				expected.addAll(extra.get(i));
				assertEquals(expected, EnumSet.copyOf(Arrays.asList(devices[i].getSupportStandardModule())));
				// Only the MESeriesDevice, at index 3, returns the named ex module.
				assertEquals(i == 3, devices[i].getExModule("FUIOU_ME31_EXTERNAL") != null);
			}
		} finally {
			channel.close();
		}
	}

	@Test
	public void wrongSha1FailsUpdate() throws Exception {
		Terminal terminal = new Terminal();
		K21Device device = new K21Device(TestLinks.channel(terminal));
		try {
			// UPDATING sent before any START gives FAILED.
			assertEquals(UpdateAppRespCode.FAILED,
					device.UpdateAppOrFirmware(UpdateAppState.UPDATING, new byte[] {1}).getRespCode());
			// garbleNextChunk makes the terminal's digest differ from the chunk sent, so updateApp
			// throws DeviceInvokeException and the device ends up not alive.
			terminal.board.garbleNextChunk();
			try {
				device.updateApp(new ByteArrayInputStream(new byte[1500]));
				fail();
			} catch (DeviceInvokeException e) {
				// the terminal's digest differs from the chunk sent
			}
			assertFalse(device.isAlive());
		} finally {
			device.destroy();
		}
	}
}
