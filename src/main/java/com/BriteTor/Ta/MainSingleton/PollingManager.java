/*
 * Holds one shared slot for the receiver of poll control and poll data events, reached through a
 * lazily created single instance. Setting a receiver replaces the previous one, and the slot is
 * null until one is set.
 */
package com.BriteTor.Ta.MainSingleton;

import com.BriteTor.Ta.TFXPollData;

public class PollingManager {
	/**
	 * Control events carry a poll id with flag and finish bytes, while data events deliver a
	 * TFXPollData for a poll id.
	 */
	public static interface TFXPollingReceiver {
		public void onReceivePollControl(long poll_id, byte flag, byte finish);

		public void onReceivePollData(long poll_id, TFXPollData data);
	}

	private static class PollingManagerHolder {
		public static final PollingManager instance = new PollingManager();
	}

	public static PollingManager getInstance() {
		return PollingManagerHolder.instance;
	}

	private TFXPollingReceiver pollingReceiver_ = null;
	public void setPollingReceiver(TFXPollingReceiver receiver) { pollingReceiver_ = receiver; }
	public TFXPollingReceiver getPollingReceiver() { return pollingReceiver_; }

	private PollingManager() {
	}

}
