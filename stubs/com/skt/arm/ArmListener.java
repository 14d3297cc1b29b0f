/*
 * Stand-in for the T-store ARM licence client's listener (com.skt.arm.ArmListener, not on Maven
 * Central). Called when the licence answer (ArmManager.nNetState, sResMsg) has arrived.
 */
package com.skt.arm;

public interface ArmListener {

	void onArmResult();
}
