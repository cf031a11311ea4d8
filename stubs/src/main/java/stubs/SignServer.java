/*
 * Stand-in for the signing server (stubs/): the real server can't be had here. It serves, on
 * loopback, the framed protocol of sign_api (Dean_UAM_Sock, DASocketService, Dean_UAM_Pack) on
 * one port and the NetSignAgent protocol (NetSignPack, DtsvsPackage) on another, with the keys
 * of SignKeys.
 *
 * Start: SignServer <sign_api port> <NetSignAgent port> <signer subject> <certificate file> [password]
 * The certificate file gets the signer certificate (DER); the password is the NetSignAgent login
 * one, by default the client's own default.
 */
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.Date;

import com.bratavik.netsignagent.NetSignAgent;

import sign.com.cn.DTSVS;
import sign.com.cn.Dean_UAM_Const;

public class SignServer {

	final SignKeys keys;
	private final String password;
	private final TimeStamps stamps;

	public SignServer(String subject, String loginPassword) throws Exception {
		keys = new SignKeys(subject);
		stamps = new TimeStamps(keys);
		// the login field is derived from the password the way the client derives it
		Method pack = NetSignAgent.class.getDeclaredMethod("PackKey", byte[].class);
		pack.setAccessible(true);
		password = new String((byte[]) pack.invoke(null, loginPassword.getBytes()), "ISO-8859-1");
	}

	public static void main(String[] args) throws Exception {
		SignServer server = new SignServer(args[2], args.length > 4 ? args[4] : DTSVS.pwd);
		FileOutputStream out = new FileOutputStream(args[3]);
		out.write(server.keys.cert.getEncoded());
		out.close();
		System.out.println("sign_api on 127.0.0.1:" + server.listen(Integer.parseInt(args[0]), false)
				+ ", NetSignAgent on 127.0.0.1:" + server.listen(Integer.parseInt(args[1]), true)
				+ ", signer certificate in " + args[3]);
		Thread.currentThread().join();
	}

	public byte[] certificate() throws Exception {
		return keys.cert.getEncoded();
	}

	/** Serves one protocol on a loopback port (0: any free one); answers the port. */
	public int listen(int port, final boolean agent) throws Exception {
		final ServerSocket ss = new ServerSocket(port, 100, InetAddress.getLoopbackAddress());
		daemon(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = ss.accept();
						daemon(new Runnable() {
							public void run() {
								serve(s, agent);
							}
						});
					} catch (Exception e) {
						return;
					}
				}
			}
		});
		return ss.getLocalPort();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s, boolean agent) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] reply;
				if (agent) {
					int cmd = in.readInt();
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					reply = agent(cmd, ByteBuffer.wrap(body));
				} else {
					byte[] payload = new byte[in.readInt()];
					in.readFully(payload);
					reply = frame(uam(ByteBuffer.wrap(payload)));
				}
				out.write(reply);
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (Exception e) {
				// closed already
			}
		}
	}

	static byte[] lv(ByteBuffer b) {
		byte[] v = new byte[b.getInt()];
		b.get(v);
		return v;
	}

	/** An INT field: u32(4) then the value. */
	static int intField(ByteBuffer b) {
		b.getInt();
		return b.getInt();
	}

	static byte[] u32(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	static byte[] lvOut(byte[] v) {
		return SignKeys.concat(u32(v.length), v);
	}

	static byte[] lvOut(String v) throws Exception {
		return lvOut(v.getBytes("ISO-8859-1"));
	}

	/** u32(length) + payload. */
	static byte[] frame(byte[] payload) {
		return SignKeys.concat(u32(payload.length), payload);
	}

	// ------------------------------------------------------------------ sign_api protocol

	private byte[] uam(ByteBuffer b) {
		int type = b.getInt();
		try {
			return SignKeys.concat(u32(type + 0x80), uamBody(type, b));
		} catch (SignKeys.Fault f) {
			return SignKeys.concat(u32(0xffffffff), u32(f.code));
		} catch (Exception e) {
			return SignKeys.concat(u32(0xffffffff), u32(Dean_UAM_Const.UNPACK_DATA_ERROR));
		}
	}

	private byte[] uamBody(int type, ByteBuffer b) throws Exception {
		byte[] plain, signed, cert;
		switch (type) {
		case Dean_UAM_Const.REQ_DETACHED_SIGN:
		case Dean_UAM_Const.REQ_ATTACHED_SIGN:
		case Dean_UAM_Const.REQ_RAW_SIGNATURE:
		case Dean_UAM_Const.REQ_RAW_SIGNATUREADDTIME: {
			plain = lv(b);
			keys.holds(new String(lv(b), "GBK"));
			int algo = intField(b);
			if (type == Dean_UAM_Const.REQ_RAW_SIGNATURE)
				return lvOut(keys.rawSign(plain, algo));
			if (type == Dean_UAM_Const.REQ_RAW_SIGNATUREADDTIME) {
				Object[] st = keys.signWithTime(plain, algo);
				return SignKeys.concat(lvOut((byte[]) st[0]), lvOut((String) st[1]));
			}
			return lvOut(keys.pkcs7(plain, algo, type == Dean_UAM_Const.REQ_ATTACHED_SIGN));
		}
		case Dean_UAM_Const.REQ_DETACHED_VERIFY:
		case Dean_UAM_Const.REQ_DETACHED_VERIFYNOCHECKCERT:
			plain = lv(b);
			return verified(keys.verifyPkcs7(plain, lv(b), type == Dean_UAM_Const.REQ_DETACHED_VERIFY));
		case Dean_UAM_Const.REQ_ATTACHED_VERIFY:
		case Dean_UAM_Const.REQ_ATTACHED_VERIFYNOCHECKCERT:
			return verified(keys.verifyPkcs7(null, lv(b), type == Dean_UAM_Const.REQ_ATTACHED_VERIFY));
		case Dean_UAM_Const.REQ_RAW_VERIFY:
		case Dean_UAM_Const.REQ_RAW_VERIFYNOCHECKCERT:
			plain = lv(b);
			signed = lv(b);
			cert = lv(b);
			keys.rawVerify(plain, signed, cert, intField(b), type == Dean_UAM_Const.REQ_RAW_VERIFY, false);
			return new byte[0];
		case Dean_UAM_Const.REQ_RAW_VERIFYADDTIME:
		case Dean_UAM_Const.REQ_RAW_VERIFYNOCHECKADDTIME:
			plain = lv(b);
			signed = lv(b);
			cert = lv(b);
			String time = new String(lv(b), "ISO-8859-1");
			keys.verifyWithTime(plain, signed, cert, time, intField(b), type == Dean_UAM_Const.REQ_RAW_VERIFYADDTIME);
			return new byte[0];
		case Dean_UAM_Const.REQ_RAW_SIGNATUREPREHASH:
			plain = lv(b);
			keys.holds(new String(lv(b), "GBK"));
			return lvOut(keys.preHashSign(plain));
		case Dean_UAM_Const.REQ_RAW_VERIFYPREHASH:
			plain = lv(b);
			signed = lv(b);
			keys.rawVerify(plain, signed, lv(b), SignKeys.algoOfDigest(plain), true, true);
			return new byte[0];
		case Dean_UAM_Const.REQ_EVP_ENCODE:
			plain = lv(b);
			return lvOut(SignKeys.envelope(plain, lv(b)));
		case Dean_UAM_Const.REQ_EVP_DECODE: {
			keys.holds(new String(lv(b), "GBK"));
			plain = keys.openEnvelope(lv(b));
			X509Certificate c = keys.cert;
			return SignKeys.concat(lvOut(keys.issuerOf(c)), lvOut(SignKeys.serialOf(c)), lvOut(keys.subjectOf(c)),
					lvOut(SignKeys.time(new Date())), lvOut(plain));
		}
		case Dean_UAM_Const.REQ_TOKEN_GEN: {
			String app = new String(lv(b), "GBK");
			String user = new String(lv(b), "GBK");
			signed = lv(b);
			return lvOut(keys.genToken(app, user, signed, lv(b)));
		}
		case Dean_UAM_Const.REQ_TOKEN_GET:
			return lvOut(keys.getToken(new String(lv(b), "ISO-8859-1")).getBytes("GBK"));
		default:
			throw new SignKeys.Fault(Dean_UAM_Const.MSG_TYPE_ERR);
		}
	}

	/** A verify reply: the text, then the signer's subject, serial, issuer, validity and certificate. */
	private byte[] verified(Object[] signerAndText) throws Exception {
		X509Certificate c = (X509Certificate) signerAndText[0];
		return SignKeys.concat(lvOut((byte[]) signerAndText[1]), lvOut(keys.subjectOf(c)), lvOut(SignKeys.serialOf(c)),
				lvOut(keys.issuerOf(c)), lvOut(SignKeys.time(c.getNotBefore())), lvOut(SignKeys.time(c.getNotAfter())),
				lvOut(c.getEncoded()));
	}

	// ------------------------------------------------------------------ NetSignAgent protocol

	private static final int LOGIN = 0x00010000;
	/** NetSignAgent digests: detached and raw signatures take SHA1; attached ones name theirs. */
	private static final int AGENT_DIGEST = 2;

	private byte[] agent(int cmd, ByteBuffer b) throws Exception {
		if (cmd == LOGIN) {
			byte[] hello = new byte[13];
			b.get(hello);
			byte[] pwd = new byte[32];
			b.get(pwd);
			String answer = password.equals(new String(pwd, "ISO-8859-1")) ? "Hello,host!\0\0\0\0" : "Password error!";
			return frame(answer.getBytes("ISO-8859-1"));
		}
		try {
			return frame(SignKeys.concat(u32(0), agentBody(cmd, b)));
		} catch (SignKeys.Fault f) {
			return frame(u32(f.code));
		} catch (Exception e) {
			return frame(u32(Dean_UAM_Const.UNPACK_DATA_ERROR));
		}
	}

	private byte[] agentBody(int cmd, ByteBuffer b) throws Exception {
		if (cmd >= 0x9400 && cmd <= 0x9404)
			return stamps.serve(cmd, b);
		int flag = b.getInt();
		byte[] plain, signed, cert;
		switch (cmd) {
		case 0x9233: // detachedSignature
		case 0x9255: // attachedSignature, flag = hash: 1 MD5, 2 SHA1, 3 (SM3 on the real server) SHA256
		case 0x9231: // rawSignature
		case 0x9253: // rawSignatureprehash
		case 0x9241: // rawSignatureAddTime
			keys.holds(new String(lv(b), "ISO-8859-1"));
			plain = lv(b);
			if (cmd == 0x9231)
				return lvOut(keys.rawSign(plain, AGENT_DIGEST));
			if (cmd == 0x9253)
				return lvOut(keys.preHashSign(plain));
			if (cmd == 0x9241) {
				Object[] st = keys.signWithTime(plain, AGENT_DIGEST);
				return SignKeys.concat(lvOut((byte[]) st[0]), lvOut((String) st[1]));
			}
			return lvOut(keys.pkcs7(plain, cmd == 0x9233 ? AGENT_DIGEST : flag, cmd == 0x9255));
		case 0x9234: // detachedVerify
		case 0x9303: // detachedVerifyNocheckCert
			signed = lv(b);
			return signerBlock(keys.verifyPkcs7(lv(b), signed, cmd == 0x9234), 2656);
		case 0x9256: // attachedVerify
			return signerBlock(keys.verifyPkcs7(null, lv(b), true), 35428);
		case 0x9232: // rawVerify
		case 0x9254: // rawVerifyprehash
		case 0x9302: // rawVerifyNocheckCert
		case 0x9242: // rawVerifyAddTime
		case 0x9243: // rawVerifyAddTimeNocheckCert
			cert = lv(b);
			signed = lv(b);
			plain = lv(b);
			if (cmd == 0x9242 || cmd == 0x9243)
				keys.verifyWithTime(plain, signed, cert, new String(lv(b), "ISO-8859-1"), 0, cmd == 0x9242);
			else if (cmd == 0x9254)
				keys.rawVerify(plain, signed, cert, SignKeys.algoOfDigest(plain), true, true);
			else
				keys.rawVerify(plain, signed, cert, 0, cmd == 0x9232, false);
			return new byte[0];
		case 0x9300: // evpEncode
			plain = lv(b);
			return lvOut(SignKeys.envelope(plain, lv(b)));
		case 0x9301: // evpDecode
			String subject = new String(lv(b), "ISO-8859-1");
			keys.holds(subject);
			return SignKeys.concat(lvOut(subject), lvOut(keys.openEnvelope(lv(b))));
		default:
			throw new SignKeys.Fault(Dean_UAM_Const.MSG_TYPE_ERR);
		}
	}

	/**
	 * The verify reply of the given frame size, after the status: a word, issuer, serial,
	 * subject, validity, certificate and, in the larger one, the signed text.
	 */
	private byte[] signerBlock(Object[] signerAndText, int frameSize) throws Exception {
		X509Certificate c = (X509Certificate) signerAndText[0];
		ByteBuffer r = ByteBuffer.allocate(frameSize - 8);
		put(r, 4, keys.issuerOf(c).getBytes("UTF-8"));
		put(r, 260, SignKeys.serialOf(c).getBytes("UTF-8"));
		put(r, 300, keys.subjectOf(c).getBytes("UTF-8"));
		put(r, 556, SignKeys.time(c.getNotBefore()).getBytes("UTF-8"));
		put(r, 576, SignKeys.time(c.getNotAfter()).getBytes("UTF-8"));
		put(r, 596, c.getEncoded());
		if (frameSize > 2656) {
			byte[] text = (byte[]) signerAndText[1];
			if (text.length > frameSize - 2657)
				throw new SignKeys.Fault(Dean_UAM_Const.OUTPUT_LEN_ERROR);
			put(r, 2648, text);
		}
		return r.array();
	}

	private static void put(ByteBuffer r, int at, byte[] v) {
		r.position(at);
		r.put(v);
	}
}
