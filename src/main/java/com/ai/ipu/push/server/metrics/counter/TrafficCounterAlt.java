package com.ai.ipu.push.server.metrics.counter;

/**
 * Same counters and methods as TrafficCounter, with no synchronization; updates from more than one
 * thread may be lost.
 */
public class TrafficCounterAlt {
	private long readCount = 0;
	private long writeCount = 0;
	private long bizReadCount = 0;
	private long bizWriteCount = 0;
	private long bizReadByteCount = 0;
	private long bizWriteByteCount = 0;
	private long exceptionCount = 0;

	public void incrementReadCount() {
		this.readCount++;
	}

	public long getReadCount() {
		return readCount;
	}

	public void incrementWriteCount() {
		this.writeCount++;
	}

	public long getWriteCount() {
		return writeCount;
	}

	public void incrementBizReadCount() {
		this.bizReadCount++;
	}

	public void incrementBizWriteCount() {
		this.bizWriteCount++;
	}

	public long getBizReadCount() {
		return bizReadCount;
	}

	public long getBizWriteCount() {
		return bizWriteCount;
	}

	/**
	 * Adds the argument unchecked, so zero leaves the total as it is and a negative value reduces
	 * it.
	 */
	public void addBizReadBytes(long bizReadByte) {
		this.bizReadByteCount += bizReadByte;
	}

	public void addBizWriteBytes(long bizWriteByte) {
		this.bizWriteByteCount += bizWriteByte;
	}

	public long getBizReadByteCount() {
		return bizReadByteCount;
	}

	public long getBizWriteByteCount() {
		return bizWriteByteCount;
	}

	public void incrementExceptionCount() {
		this.exceptionCount++;
	}

	public long getExceptionCount() {
		return exceptionCount;
	}
}
