package support;

import java.io.File;
import java.nio.file.Files;

import sign.com.cn.DTSVS;
import stubs.SignServer;

/**
 * The stand-in signing server on free loopback ports, with the signer certificate and an ini file
 * pointing sign_api at it, in a folder of their own.
 */
public class StandIn {

	public static final String SUBJECT = "CN=Sign_Server,OU=dean,O=dean,L=NanChang,ST=JiangXi,C=CN";

	public final SignServer server;
	public final int agentPort;
	public final byte[] cert;
	public final String certFile;
	public final String ini;
	public final File dir;

	public StandIn(int connectCount) throws Exception {
		server = new SignServer(SUBJECT, DTSVS.pwd);
		int uamPort = server.listen(0, false);
		agentPort = server.listen(0, true);
		dir = Files.createTempDirectory("standin").toFile();
		cert = server.certificate();
		certFile = new File(dir, "signserver.cer").getPath();
		Files.write(new File(certFile).toPath(), cert);
		ini = new File(dir, "psbc_sign.ini").getPath();
		Files.write(new File(ini).toPath(), ("ConnectCount = " + connectCount + ";\nConnectFlag = 0;\n"
				+ "SserverIpAddresses = 127.0.0.1,;\nlocalPlatPort = " + uamPort + ";\nSocketTimeOut = 30;\nselectTime = 5;\n").getBytes());
	}
}
