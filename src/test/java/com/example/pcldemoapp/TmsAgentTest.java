/*
 * Checks only the integer code that TmsAgent.tms returns for a known command, another known
 * command and an empty one.
 */
package com.example.pcldemoapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The TMS agent's native library answers per command. */
@RunWith(RobolectricTestRunner.class)
public class TmsAgentTest {

	@Test
	public void agentAnswersEachCommand() {
		TmsAgent agent = new TmsAgent();
		assertEquals(0, agent.tms("status"));
		assertEquals(-2, agent.tms("reboot"));
		assertEquals(-1, agent.tms(""));
	}
}
