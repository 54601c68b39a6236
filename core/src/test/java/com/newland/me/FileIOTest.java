/*
 * Tests the file I/O module of an MESeriesDevice against a Terminal's file store. A file of
 * fixed-length records is created, filled, searched, updated, renamed and deleted, and total and
 * used space are checked along the way. The RemoteFileDirector bound to "tx" and the module's own
 * methods that take a file name are used on the same file, so both must see the same state.
 */
package com.newland.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.newland.me.command.file.RemoteFileDirector;
import com.newland.me.fileio.FileIOModule;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.storage.StorageResult;
import com.newland.mtypex.BaseDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Files;
import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class FileIOTest {

	/**
	 * Builds a 16-byte record: a 4-character key at offset 0, the text from offset 4, and zeros
	 * after it. Text longer than 12 characters would overflow the array.
	 */
	private static byte[] record(String key, String text) {
		byte[] r = new byte[16];
		System.arraycopy(key.getBytes(), 0, r, 0, 4);
		System.arraycopy(text.getBytes(), 0, r, 4, text.length());
		return r;
	}

	@Test
	public void c17_filesAndRecords() throws Exception {
		Terminal terminal = new Terminal();
		BaseDevice device = new MESeriesDevice(TestLinks.channel(terminal));
		try {
			FileIOModule files = (FileIOModule) device.getStandardModule(ModuleType.COMMON_FILEIO);
			assertEquals(ModuleType.COMMON_FILEIO, files.getStandardModuleType());
			RemoteFileDirector tx = (RemoteFileDirector) files.openDirect("tx");
			assertFalse(files.exists("tx"));
			assertFalse(tx.initializeRecord(16, 3, 10, 8, 0));
			// 3 records of 16 bytes give the 48 bytes of used space asserted below.
			assertTrue(tx.initializeRecord(16, 3, 0, 4, 0));
			assertTrue(files.exists("tx"));
			assertEquals(Files.TOTAL, files.totalSpace());
			assertEquals(48, files.usedSpace());
			assertFalse(files.initializeRecord("big", 1024, 64, 0, 4, 0));

			assertEquals(StorageResult.SUCCESS, tx.addRecord(record("0001", "paid")));
			assertEquals(StorageResult.SUCCESS, files.addRecord("tx", record("0002", "open")));
			// The key "0002" is already stored, so the duplicate is refused. A 17-byte record is
			// refused for its length, and "0004" because the file already holds its 3 records.
			assertEquals(StorageResult.FAILED, tx.addRecord(record("0002", "again")));
			assertEquals(StorageResult.FAILED, tx.addRecord(new byte[17]));
			assertEquals(StorageResult.SUCCESS, tx.addRecord(record("0103", "open")));
			assertEquals(StorageResult.FAILED, tx.addRecord(record("0004", "full")));
			assertEquals(3, files.fetchRecordCount("tx"));

			// a key starting "00", a key "03" at offset 2, the text "open" at offset 4
			assertArrayEquals(record("0001", "paid"), tx.fetchRecord(0, "FFFF00", "303039"));
			assertArrayEquals(record("0103", "open"), tx.fetchRecord(2, null, "3033"));
			assertArrayEquals(record("0002", "open"), files.fetchRecord("tx", 4, null, "6f70656e"));
			// No record holds these bytes at offset 0 with a null mask, so the search gives null;
			// updates use the same matching and fail on the same bytes.
			assertNull(tx.fetchRecord(0, null, "30303039"));
			assertEquals(StorageResult.SUCCESS, files.updateRecord("tx", 0, null, "30303032", record("0002", "paid")));
			assertEquals(StorageResult.FAILED, tx.updateRecord(0, null, "30303039", record("0009", "paid")));
			assertArrayEquals(record("0002", "paid"), tx.fetchRecord(0, "FFFFFFFF", "30303032"));

			files.rename("tx", "done");
			assertFalse(files.exists("tx"));
			assertEquals(3, files.fetchRecordCount("done"));
			files.delete("done");
			assertFalse(files.exists("done"));
			// Deleting the only file brings used space back to 0; deleting it again must throw.
			assertEquals(0, files.usedSpace());
			try {
				files.delete("done");
				fail("deleted a missing file");
			} catch (DeviceRTException expected) {
			}
		} finally {
			device.destroy();
		}
	}
}
