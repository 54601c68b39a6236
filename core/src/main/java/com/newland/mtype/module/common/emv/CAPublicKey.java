/*
 * Mutable EMV package describing one certification authority public key. Every field has a getter
 * and a setter, and each is bound to a tag so the packager can move it to and from TLV. All fields
 * start null; the boxed Integer types let the index and the algorithm indicators stay unset. In
 * EMV a CA key is identified by its RID together with its index, so those two name the key.
 */
package com.newland.mtype.module.common.emv;

/**
 * A certification authority public key, with the tags of the PBOC terminal parameters.
 */
public class CAPublicKey extends AbstractEmvPackage {
	/** 注册的应用提供商标识 */
	@EmvTagDefined(tag = 0x9F06)
	private byte[] rid;
	/** 认证中心公钥索引 */
	@EmvTagDefined(tag = 0x9F22)
	private Integer index;
	/** 认证中心公钥有效期 */
	@EmvTagDefined(tag = 0xDF05)
	private String expirationDate;
	/** 认证中心公钥哈什算法标识 */
	@EmvTagDefined(tag = 0xDF06)
	private Integer hashAlgorithmIndicator;
	/** 认证中心公钥算法标识 */
	@EmvTagDefined(tag = 0xDF07)
	private Integer publicKeyAlgorithmIndicator;
	/** 认证中心公钥模 */
	@EmvTagDefined(tag = 0xDF02)
	private byte[] modulus;
	/** 认证中心公钥指数 */
	@EmvTagDefined(tag = 0xDF04)
	private byte[] exponent;
	/** 认证中心公钥校验值 */
	@EmvTagDefined(tag = 0xDF03)
	private byte[] checkSum;

	public byte[] getRid() {
		return rid;
	}

	public void setRid(byte[] rid) {
		this.rid = rid;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Integer getHashAlgorithmIndicator() {
		return hashAlgorithmIndicator;
	}

	public void setHashAlgorithmIndicator(Integer hashAlgorithmIndicator) {
		this.hashAlgorithmIndicator = hashAlgorithmIndicator;
	}

	public Integer getPublicKeyAlgorithmIndicator() {
		return publicKeyAlgorithmIndicator;
	}

	public void setPublicKeyAlgorithmIndicator(Integer publicKeyAlgorithmIndicator) {
		this.publicKeyAlgorithmIndicator = publicKeyAlgorithmIndicator;
	}

	public byte[] getModulus() {
		return modulus;
	}

	/**
	 * The modulus and exponent arrays are stored as given, without copying, so later changes to
	 * them alter this key.
	 */
	public void setModulus(byte[] modulus) {
		this.modulus = modulus;
	}

	public byte[] getExponent() {
		return exponent;
	}

	public void setExponent(byte[] exponent) {
		this.exponent = exponent;
	}

	public byte[] getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(byte[] checkSum) {
		this.checkSum = checkSum;
	}
}
