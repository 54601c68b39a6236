/*
 * Reads device identity, runs identity checks in both directions, replaces device-held keys and
 * data, and sets the link mode and language. The identity calls pair up: deviceIdentify returns
 * the device's answer as hex, and serverIdentify hands the server's data to the device. Both name
 * a CertifiedModel scheme, and updateIdentifySecurity changes the material behind that scheme.
 * setCommunicationMode alone reports whether the device accepted the change.
 */
package com.newland.mtype.module.common.security;

import com.newland.mtype.DeviceInfo;
import com.newland.mtype.Module;

/** Device identity, authentication and security settings. */
public interface SecurityModule extends Module {

    DeviceInfo getDeviceInfo();

    /** Device info over the audio link. */
    DeviceInfo getDeviceInfoByAudio();

    byte[] getSecurityRandom();

    /** Has the device answer an identity challenge; the answer as a hex string. */
    String deviceIdentify(CertifiedModel model, byte[] authData);

    void serverIdentify(CertifiedModel model, byte[] authData);

    void updateIdentifySecurity(CertifiedModel model, byte[] securityFileData);

    void updateDeviceInfo(byte[] deviceInfo);

    void updateTrackPublicKey(byte[] trackPublicKey);

    void updatePinPublicKey(byte[] pinPublicKey);

    void setCSN(String csn);

    AuthenticationResult bidirectionalAuthentication(AuthenticationType authenticationType,
            AuthDataMode authDataMode, int keyIndex, int keyVersion, byte[] data, byte[] encryptedData,
            byte[] reservedData);

    /** Has the device generate and sign data with the asymmetric key at keyIndex. */
    AuthenticationResult generateAsymmetricData(int keyIndex, int keyLen, int keyVersion);

    /** @return true when the device took the mode */
    boolean setCommunicationMode(CommunicationMode communicationMode);

    void setLanguageType(String language);
}
