package com.ixreza.agent.android.comm.upload;

/**
 * Held by DataMakerHolder; nothing in the agent uses it yet.
 */
public final class DataMakerTest {

    public DataMakerTest(byte unused) {
    }
}
