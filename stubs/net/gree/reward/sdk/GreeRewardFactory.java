/*
 * Stand-in for the GREE Reward SDK factory (net.gree.reward.sdk.GreeRewardFactory, not on Maven
 * Central). It hands out a GreeRewardAction that records calls instead of contacting GREE.
 */
package net.gree.reward.sdk;

import android.content.Context;

public class GreeRewardFactory {

	public static GreeRewardAction getActionInstance(Context context) {
		return new GreeRewardAction();
	}
}
