/*
 * Checks the SecurityModule of an MESeriesDevice against a Terminal over the K21 channel: device
 * information and the rules that fill its part number and NFC/USB flags, the random challenge,
 * device identification, CSN, communication mode and language settings, symmetric and asymmetric
 * two-way authentication, and an authentication the terminal never answers. Each test gets a fresh
 * Terminal, connects in connect() and destroys the device in destroy(). Settings written through
 * the module are read back from terminal.security to prove they reached the terminal. tdes mirrors
 * the terminal's symmetric key, so host-side proofs and expected answers can be computed here.
 */
package com.newland.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceType;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationResult.ResultCode;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtype.module.common.security.CommunicationMode;
import com.newland.mtype.module.common.security.SecurityModule;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseDevice;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Terminal;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	private static final byte[] KEY = ISOUtils.hex2byte("0123456789ABCDEFFEDCBA9876543210");
	private final Terminal terminal = new Terminal();
	private BaseDevice device;
	private SecurityModule security;

	@Before
	public void connect() throws Exception {
		device = new MESeriesDevice(TestLinks.channel(terminal));
		security = (SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY);
	}

	@After
	public void destroy() {
		device.destroy();
	}

	private static byte[] tdes(int mode, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		// KEY followed by its first 8 bytes: the 24-byte K1K2K1 form of the same two-key 3DES key
		// that the tests load into the terminal.
		c.init(mode, new SecretKeySpec(ISOUtils.hex2byte("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF"), "DESede"));
		return c.doFinal(data);
	}

	@Test
	public void c19_deviceInfoPartNumberRule() {
		// With this support flag off there is no part number, yet NFC and USB are both reported.
		terminal.identity.supports[9] = false;
		DeviceInfo info = security.getDeviceInfo();
		assertNull(info.getPN());
		assertTrue(info.isSupportNFC() && info.isSupportUSB());
		assertArrayEquals(terminal.identity.prodAllocation, info.getProdAllocation());

		// For an ME30S the part number's form decides the NFC flag: the first number gives no NFC,
		// "PN-100200" does.
		terminal.identity.pid = DeviceType.ME30S.ordinal();
		terminal.identity.pn = "Q6G-W1400806-01";
		// device.getDeviceInfo answers the same information as the security module.
		info = device.getDeviceInfo();
		assertEquals("Q6G-W1400806-01", info.getPN());
		assertFalse(info.isSupportNFC());
		terminal.identity.pn = "PN-100200";
		assertTrue(security.getDeviceInfo().isSupportNFC());

		// With no part number, an ME30S reports neither NFC nor USB.
		terminal.identity.pn = null;
		info = security.getDeviceInfo();
		assertEquals(DeviceType.ME30S, info.getPID());
		assertFalse(info.isSupportNFC() || info.isSupportUSB());
	}

	@Test
	public void c19_randomIdentifyCsnAudioModeLanguage() throws Exception {
		byte[] random = security.getSecurityRandom();
		assertEquals(8, random.length);

		byte[] authData = ISOUtils.hex2byte("1122334455667788");
		// Before any key is loaded at index 0, 0, identification answers null.
		assertNull(security.deviceIdentify(CertifiedModel.SYMMETRIC, authData));
		terminal.security.loadKey(0, 0, KEY);
		// The answer is the uppercase-hex form of authData encrypted 3DES ECB under KEY.
		assertEquals(ISOUtils.hexString(tdes(Cipher.ENCRYPT_MODE, authData)),
				security.deviceIdentify(CertifiedModel.SYMMETRIC, authData));

		security.setCSN("CSN0000042");
		assertEquals("CSN0000042", security.getDeviceInfo().getCSN());
		assertEquals(terminal.identity.sn, security.getDeviceInfoByAudio().getSN());

		assertTrue(security.setCommunicationMode(CommunicationMode.BLUETOOTH));
		// The USB request is refused and leaves the mode at BLUETOOTH, as the next line shows.
		assertFalse(security.setCommunicationMode(CommunicationMode.USB));
		assertEquals(CommunicationMode.BLUETOOTH.ordinal(), terminal.security.mode());
		security.setLanguageType("en");
		assertEquals("en", terminal.security.language());
	}

	@Test
	public void c19_bidirectionalAuthenticationAndAsymmetricData() throws Exception {
		// Indices 1 and 2 must match the two indices passed to the symmetric authentication below.
		terminal.security.loadKey(1, 2, KEY);
		byte[] hostRandom = ISOUtils.hex2byte("A1A2A3A4A5A6A7A8");
		// The host proves the key by encrypting a fresh terminal random. The terminal proves it
		// back by encrypting hostRandom.
		byte[] proof = tdes(Cipher.ENCRYPT_MODE, security.getSecurityRandom());
		AuthenticationResult r = security.bidirectionalAuthentication(AuthenticationType.SYMMETRIC, AuthDataMode.PLAIN,
				1, 2, hostRandom, proof, null);
		assertEquals(ResultCode.SUCCESS, r.getResultCode());
		assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, hostRandom), r.getData());
		r = security.bidirectionalAuthentication(AuthenticationType.SYMMETRIC, AuthDataMode.PLAIN, 1, 2, hostRandom,
				proof, null);
		assertEquals(ResultCode.FAILED, r.getResultCode()); // a challenge serves once

		// Generates a 1024-bit RSA pair at index 3. The result carries the X.509 public key and a
		// SHA256withRSA signature over those same key bytes.
		r = security.generateAsymmetricData(3, 1024, 1);
		assertEquals(ResultCode.SUCCESS, r.getResultCode());
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(r.getData()));
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(pub);
		s.update(r.getData());
		assertTrue(s.verify(r.getSignature()));

		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, pub);
		// The asymmetric proof is a new random encrypted under the generated public key. The
		// terminal answers with its signature over hostRandom.
		proof = rsa.doFinal(security.getSecurityRandom());
		r = security.bidirectionalAuthentication(AuthenticationType.ASYMMETRIC, AuthDataMode.PLAIN, 3, 1, hostRandom,
				proof, null);
		s.initVerify(pub);
		s.update(hostRandom);
		assertTrue(s.verify(r.getData()));
	}

	@Test
	public void c19_authenticationWithNoReplyIsFailed() throws Exception {
		// While held, the terminal never answers. The call runs on another thread so this thread
		// can cancel it.
		terminal.security.hold(true);
		Future<AuthenticationResult> f = Executors.newSingleThreadExecutor().submit(() -> security
				.bidirectionalAuthentication(AuthenticationType.SYMMETRIC, AuthDataMode.PLAIN, 1, 2, new byte[8], null, null));
		// Keeps cancelling every 20 ms until the call returns or 3 s pass, so the cancel still
		// lands whenever the worker's command goes out.
		for (long end = System.currentTimeMillis() + 3000; !f.isDone() && System.currentTimeMillis() < end;) {
			device.cancelCurrentExecute();
			Thread.sleep(20);
		}
		AuthenticationResult r = f.get();
		// Released only after the result is in, so no late answer can reach the cancelled call.
		terminal.security.hold(false);
		assertEquals(ResultCode.FAILED, r.getResultCode());
		assertNull(r.getData());
	}
}
