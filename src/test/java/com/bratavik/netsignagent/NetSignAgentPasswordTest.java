package com.bratavik.netsignagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;

import org.junit.Test;

import sign.com.cn.DTSVS;
import support.StandIn;

/**
 * Login: a password of two blocks or more logs in; a socket marked failed fails the call and is
 * still held by one call at a time; a password the server does not take leaves no socket to call on.
 */
public class NetSignAgentPasswordTest {

	@Test
	public void loginAndFailedSockets() throws Exception {
		DTSVS.pwd = "a password of more than thirty-two bytes";
		StandIn standIn = new StandIn(1);
		NetSignAgent.SetLogFilePath(standIn.dir.getPath());
		NetSignAgent.initialize("127.0.0.1", standIn.agentPort, 10, 1, null, null);
		NetSignAgent.rawSignature("text".getBytes(), StandIn.SUBJECT);
		DTSVS.DAJCE_SocketState[0][0] = 1;
		try {
			NetSignAgent.rawSignature("text".getBytes(), StandIn.SUBJECT);
			fail("signed on a failed socket");
		} catch (NetSignException e) {
			assertEquals(0xF505, e.getErrorCode());
		}
		Field semaphores = NetSignAgent.class.getDeclaredField("socketSemaphore");
		semaphores.setAccessible(true);
		assertEquals(1, ((Semaphore[][]) semaphores.get(null))[0][0].availablePermits());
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
