package com.ixreza.interact;

import android.os.Handler;
import android.os.Message;

import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import app.interact.NetworkReportHandler;

public class NetAddressHandler {
	public LooperThread thread = null;
	public Handler handler = null;
	public Logger logger = null;

	/**
	 * The byte argument is ignored; construction is the same as the no-argument form.
	 */
	public NetAddressHandler(byte unused) {
		this();
	}
	
	/**
	 * Starts a looper thread and attaches a NetworkReportHandler to its looper. If starting fails,
	 * the error is logged and handler stays null.
	 */
	public NetAddressHandler() {
		super();
		thread = new LooperThread("INetAddressHandlerThread");
		logger = Log2.getInstance();
		try {
			if(!thread.isAlive()) {
				thread.start();
				handler = new NetworkReportHandler(this, thread.getLooper());
			}
		} catch (Throwable ex) {
			logger.exception("INetAddressHandlerThread startHandlerThread", ex);
		}
	}
	
	public final void postMessage(Message msg) {
		// Messages are dropped silently when the handler was never created or the thread has
		// stopped.
		if(handler!= null && handler.getLooper() != null && thread != null && thread.isAlive()) {
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * After this, thread is null, so later postMessage calls are ignored and nothing restarts the
	 * thread.
	 */
	public final void stopThread() {
		if (thread != null) { 
			thread.quitLooper();
			thread = null;
		}
	}
}
