package com.bratavik.netsignagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import sign.com.cn.DTSVS;
import support.StandIn;

/** N1: a login with a password the server does not take leaves no socket to call on. */
public class NetSignAgentPasswordTest {

	@Test
	public void wrongPasswordFailsTheCalls() throws Exception {
		StandIn standIn = new StandIn(1);
		NetSignAgent.SetLogFilePath(standIn.dir.getPath());
		DTSVS.pwd = "87654321";
		NetSignAgent.initialize("127.0.0.1", standIn.agentPort, 10, 2, null, null);
		try {
			NetSignAgent.rawSignature("text".getBytes(), StandIn.SUBJECT);
			fail("signed without a login");
		} catch (NetSignException e) {
			assertEquals(0xF505, e.getErrorCode());
		}
	}
}
