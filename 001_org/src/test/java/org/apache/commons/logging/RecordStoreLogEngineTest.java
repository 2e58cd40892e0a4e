/*
 * Checks that a log engine writing into a MIDP record store keeps only the newest records. An
 * emulator with an in-memory record store manager lets RecordStore work outside a phone. Thirty
 * lines are logged, all loggers are released, and the store is read back.
 */
package org.apache.commons.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class RecordStoreLogEngineTest {

	@Test
	public void keepsTheNewestBlocksInTheRecordStore() throws Exception {
		// what a phone's runtime does before an application starts
		final Common emulator = new Common(null);
		// The manager and the emulator must be set up before the engine is created, since the
		// engine works through RecordStore.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		MIDletBridge.setMicroEmulator(emulator);

		LogFactory.setUseSingleInstance(false);
		// The assertions below expect 64-byte records, with four records left after 30 lines.
		LogFactory.setLogEngine(new RecordStoreLogEngine("log", 64, 3));
		final Log log = LogFactory.getLog("Rs");
		for (int i = 0; i < 30; ++i)
			log.info("line " + i);
		// The store is read only after release, and the test expects the last, partial record to
		// be there by then.
		LogFactory.releaseAll();

		final RecordStore rs = RecordStore.openRecordStore("log", false);
		assertEquals(4, rs.getNumRecords());
		final StringBuilder text = new StringBuilder();
		// Record IDs are taken to be consecutive, so the four newest are last - 3 to last.
		final int last = rs.getNextRecordID() - 1;
		for (int id = last - 3; id <= last; ++id) {
			final byte[] record = rs.getRecord(id);
			// Every record but the last must be exactly 64 bytes; the last one is shorter.
			if (id < last)
				assertEquals(64, record.length);
			else
				assertTrue(record.length < 64);
			text.append(new String(record, "US-ASCII"));
		}
		rs.closeRecordStore();
		final String s = text.toString();
		assertTrue(s, s.matches("(?s).*\n\\d+ INFO Rs line 27\n\\d+ INFO Rs line 28\n\\d+ INFO Rs line 29\n"));
		assertFalse(s, s.contains("line 0\n"));
	}
}
