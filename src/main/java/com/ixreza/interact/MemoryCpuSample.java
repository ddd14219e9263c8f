/*
 * Holds one memory and CPU reading with its start time in microseconds.
 */
package com.ixreza.interact;

import app.interact.Sampler;

public final class MemoryCpuSample {
	public long startTimeUs;
	public float memory;
	public float cpu;

	public MemoryCpuSample(Sampler sampler) {
		super();
	}
}
