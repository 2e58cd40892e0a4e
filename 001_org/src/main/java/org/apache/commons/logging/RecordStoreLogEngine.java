/*
 * Stores log bytes as fixed-size records in a named RMS record store, keeping at most maxBlocks of
 * them. The caller's thread fills one block while this thread, started when the first block fills,
 * stores the other. The two blocks swap under the object lock. shutdown interrupts the thread,
 * which then stores any partly filled block and closes the store.
 */
package org.apache.commons.logging;

import javax.microedition.rms.RecordStore;

public class RecordStoreLogEngine extends Thread implements LogEngine {
	private final int blockSize;
	private final int maxBlocks;
	private byte[] block;
	private int blockOff;

	private byte[] nextBlock;
	/**
	 * True from a swap until the background thread has stored the spare block; the writer waits
	 * while it is set.
	 */
	private boolean pendingNextBlock;
	private final String rsName;

	private boolean terminated;

	public RecordStoreLogEngine(String rsName, int blockSize, int maxBlocks) {
		super();
		this.rsName = rsName;
		this.blockSize = blockSize;
		this.block = new byte[this.blockSize];
		this.nextBlock = new byte[this.blockSize];
		this.maxBlocks = maxBlocks;
	}

	private synchronized void pushNextBlock() throws InterruptedException {
		if (this.terminated) {
			this.blockOff = 0;
			return;
		}
		if (!this.isAlive()) {
			start();
		}
		if (!this.terminated && this.pendingNextBlock) {
			wait();
		}
		final byte[] tmp = this.nextBlock;
		this.nextBlock = this.block;
		this.block = tmp;
		this.blockOff = 0;
		this.pendingNextBlock = true;
		notify();
	}

	private synchronized byte[] fetchNextBlock() throws InterruptedException {
		if (!this.pendingNextBlock) {
			wait();
		}
		this.pendingNextBlock = true;
		return this.nextBlock;
	}

	private synchronized void clearNextBlock() throws InterruptedException {
		this.pendingNextBlock = false;
		notify();
	}

	public void run() {
		RecordStore rs = null;
		try {
			try {
				for (;;) {
					byte[] b = fetchNextBlock();
					try {
						if (rs == null) {
							rs = openRecordStore();
						}
						final int id = rs.addRecord(b, 0, b.length);
						// Drops the record maxBlocks ids back, so after adding id 25 with
						// maxBlocks 10, id 15 is deleted.
						if (rs.getNumRecords() > this.maxBlocks) {
							rs.deleteRecord(id - this.maxBlocks);
						}
					} catch (Exception e) {
						// On a write failure the store is deleted and recreated and the block is
						// retried once; a second failure ends the thread, after which
						// pushNextBlock discards each full block.
						try {
							rs.closeRecordStore();
							rs = openRecordStoreForce();
							rs.addRecord(b, 0, b.length);
						} catch (Exception _e) {
							break;
						}
					} finally {
						clearNextBlock();
					}
				}
			} catch (InterruptedException e) {
				// terminate: store the partly filled block
				synchronized (this) {
					if (this.blockOff > 0) {
						try {
							if (rs == null) {
								rs = openRecordStore();
							}
							rs.addRecord(this.block, 0, this.blockOff);
						} catch (Exception _e) {
						}
					}
				}
			}
		} finally {
			synchronized (this) {
				this.terminated = true;
			}
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception _e) {
			}
		}
	}

	public void writeBytes(byte[] b, int off, int len) {
		// Uses <= so a block that becomes exactly full is handed off at once; with block size 128,
		// offset 100 and 40 bytes, 28 bytes fill the block, it is swapped, and 12 start the next.
		while (this.block.length - this.blockOff <= len) {
			final int l = this.block.length - this.blockOff;
			System.arraycopy(b, off, this.block, this.blockOff, l);
			try {
				pushNextBlock();
				off += l;
				len -= l;
			} catch (InterruptedException e) {
				return;
			}
		}
		if (len > 0) {
			System.arraycopy(b, off, this.block, this.blockOff, len);
			this.blockOff += len;
		}
	}

	public void flush() {
		// nothing to do
	}

	private RecordStore openRecordStoreForce() throws Exception {
		RecordStore.deleteRecordStore(this.rsName);
		return RecordStore.openRecordStore(this.rsName, true);
	}

	private RecordStore openRecordStore() throws Exception {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(this.rsName, true);
			// Deletes ids below nextID minus maxBlocks, highest first, while more than maxBlocks
			// records remain; any failure while opening or trimming recreates the store empty.
			int watermark = rs.getNextRecordID() - this.maxBlocks;
			while (--watermark >= 0 && rs.getNumRecords() > this.maxBlocks) {
				rs.deleteRecord(watermark);
			}
			return rs;
		} catch (Throwable e) {
			if (rs != null) {
				rs.closeRecordStore();
			}
			return openRecordStoreForce();
		}
	}

	/**
	 * Returns at once if the thread never started, and bytes still in the partial block are then
	 * not stored.
	 */
	public synchronized void shutdown() {
		if (!this.isAlive()) {
			return;
		}
		this.terminated = true;
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
		}
	}
}
