/*
 * Keeps seven running long totals for a connection's traffic: raw read and write events, business
 * reads and writes, the bytes of those business reads and writes, and exceptions. Each total
 * starts at zero and changes only through its increment or add method. The getters return the
 * current value, and nothing here resets a total.
 */
package com.ai.ipu.push.server.metrics.counter;

public class TrafficCounter {
	private long readCount = 0L;
	private long writeCount = 0L;
	private long bizReadCount = 0L;
	private long bizWriteCount = 0L;
	private long bizReadByteCount = 0L;
	private long bizWriteByteCount = 0L;
	private long exceptionCount = 0L;

	public void incrementReadCount() {
		this.readCount++;
	}

	public void incrementWriteCount() {
		this.writeCount++;
	}

	public long getReadCount() {
		return this.readCount;
	}

	public long getWriteCount() {
		return this.writeCount;
	}

	public void incrementBizReadCount() {
		this.bizReadCount++;
	}

	public void incrementBizWriteCount() {
		this.bizWriteCount++;
	}

	public long getBizReadCount() {
		return this.bizReadCount;
	}

	public long getBizWriteCount() {
		return this.bizWriteCount;
	}

	/**
	 * Adds the byte count exactly as the caller gives it; the size is measured elsewhere and no
	 * bound is checked.
	 */
	public void addBizReadBytes(long bizReadByte) {
		this.bizReadByteCount += bizReadByte;
	}

	public void addBizWriteBytes(long bizWriteByte) {
		this.bizWriteByteCount += bizWriteByte;
	}

	public long getBizReadByteCount() {
		return this.bizReadByteCount;
	}

	public long getBizWriteByteCount() {
		return this.bizWriteByteCount;
	}

	public void incrementExceptionCount() {
		this.exceptionCount++;
	}

	public long getExceptionCount() {
		return this.exceptionCount;
	}
}
