/*
 * Stand-in for the GREE Reward SDK action sender (net.gree.reward.sdk.GreeRewardAction, not on
 * Maven Central). sendAction records each call in calls so that a test can read it; nothing is
 * sent anywhere.
 */
package net.gree.reward.sdk;

import java.util.ArrayList;
import java.util.List;

public class GreeRewardAction {

	/** Calls in order: "campaignId:action:x:scheme". */
	public static final List<String> calls = new ArrayList<String>();

	public void sendAction(int campaignId, String action, int x, String scheme) {
		calls.add(campaignId + ":" + action + ":" + x + ":" + scheme);
	}
}
