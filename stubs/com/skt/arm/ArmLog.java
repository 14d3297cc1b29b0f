/*
 * Stand-in for the T-store ARM licence client's log switch (com.skt.arm.ArmLog, not on Maven
 * Central). The stand-in writes no log; the flag is only kept.
 */
package com.skt.arm;

public class ArmLog {

	public static boolean mBLogEnable;
}
