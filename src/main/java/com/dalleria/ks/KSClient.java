package com.dalleria.ks;

/**
 * 크로스인증 핵심 로직과 암복호화를 하는 클래스
 * 
 */
public class KSClient {

	// 변수 설정
	public byte[] mCertificate = null;

	byte[] mCertHash = null;
	byte[] mSecret = null;
	byte[] mHsKeyInit = null;
	byte[] mClientMacSecret = null;
	byte[] mServerMacSecret = null;
	byte[] mClientKey = null;
	byte[] mServerKey = null;
	byte[] mClientIv = null;
	byte[] mServerIv = null;
	int mClientSeq = 0;
	int mServerSeq = 0;
	byte[] mSid;
	byte[] mPid;
	int mSeqCheckFlag = 0;
	int mMsgLongFlag = 0;

	// 생성자
	public KSClient() {
	}

	/**
	 * 인증서 데이터를 설정과 함께 생성자 호출
	 * 
	 * @param cert
	 *            - 신원확인서버로 전송할 인증서 데이터
	 */
	public KSClient(byte[] cert) {
		mCertificate = new byte[cert.length];
		System.arraycopy(cert, 0, mCertificate, 0, cert.length);
	}

	/**
	 * 전달받은 인증서 데이터를 생성하고, RSA공캐키를 이용하여 키데이터 암호화
	 * 
	 * @return byte[] - 암호화된 키데이터
	 * @throws KSException
	 *             - RSA 암화화 과정에서 예외발생
	 * 
	 * 
	 */
	public byte[] EncryptedSecret() throws KSException {
		// Make x509 object
		KSX509Util x509 = new KSX509Util(mCertificate);
		// Get RSA Public Key
		KSPkcs1PublicKey pubKey = x509.getPkcs1PublicKey();
		// RSA Encrypt
		KSPkcs1 p1 = new KSPkcs1();

		return p1.RsaesPkcs1V15Encrypt(pubKey, mSecret);
	}

	// Input 데이터를 인자로 받아 SHA-1 해쉬 계산하고 값 생성
	/**
	 * 전달받은 데이터의 SHA-1 해쉬를 계산
	 * 
	 * @param in
	 *            - SHA-1 해쉬 대상 데이터
	 * @return byte[] - 해쉬 데이터
	 */
	public byte[] getHash(byte[] in) {
		KSSha1 digest = new KSSha1();
		byte tmp[] = new byte[20];

		digest.update(in, 0, in.length);
		digest.doFinal(tmp, 0);
		return tmp;
	}

	// Input 데이터를 인자로 받아 Mac(SHA-1) 연산
	/**
	 * 전달받은 데이터를 해쉬연산을 이용하여 데이터 생성
	 * 
	 * @param secret
	 *            - HMAC 연산에 사용할 키 데이터
	 * @param data
	 *            - 해쉬 연산할 데이터
	 * @return byte[] - 해쉬 연산된 데이터
	 */
	public byte[] getMac(byte secret[], byte[] data) {
		KSHmacSha m = new KSHmacSha(secret);
		m.update(data);
		return m.doFinal();
	}

	// 키블럭 생성
	/**
	 * HMAC(SHA-1)을 반복수행하여 키블럭을 생성
	 * 
	 * @param req_outlen
	 *            - 요청 데이터 길이
	 * @param secret
	 *            - HMAC SHA-1연산에 사용할 MASTER KEY
	 * @param seed
	 *            - 해쉬연산에 사용할 seed 데이터
	 * @return 키블럭데이터
	 */
	public byte[] P_hash(int req_outlen, byte[] secret, byte[] seed) {
		byte[] output = null;
		// hmac_result = HMAC
		byte[] A = getMac(secret, seed);
		int dummylen = 20 - req_outlen % 20;
		if (dummylen == 20)
			dummylen = 0;
		req_outlen += dummylen;
		output = new byte[req_outlen];
		byte[] A_seed = new byte[20 + seed.length];
		int outlen = 0;

		while (true) {
			System.arraycopy(A, 0, A_seed, 0, 20);
			System.arraycopy(seed, 0, A_seed, 20, seed.length);
			byte block[] = getMac(secret, A_seed);
			System.arraycopy(block, 0, output, outlen, 20);
			outlen += 20;

			if (req_outlen <= outlen)
				return output;

			A = getMac(secret, A);
		}
	}

	/**
	 * 크로스인증 첫번째 단계로 랜덤키데이터를 생성하는 함수
	 * 
	 * @return 핸드셰이크 과정의 키로 사용할 데이터와 HandshakeKeyinit 데이터 (길이필드 포함)
	 * @throws KSException
	 *             키데이터 암호화 중 에러가 발생한 경우
	 */
	public byte[] keyInit() throws KSException {
		int pos = 0;
		byte[] processid = null;
		byte[] encryptedSecret = null;

		KSRand r = new KSRand();

		if (mCertificate == null) {
			if (mCertHash == null)
				mCertHash = new byte[20];

			for (int i = 0; i < 20; i++)
				mCertHash[i] = 0;
		} else {
			mCertHash = getHash(mCertificate);
			mSecret = r.getRandByte(48);
			encryptedSecret = EncryptedSecret();
		}

		// Exported Key Init
		int len = 0;

		if (encryptedSecret != null)
			len = encryptedSecret.length;

		int tokenLen = 48 + len; // Handshake
		byte[] output = new byte[tokenLen + 5]; // Handshake
		pos = 5;

		// Handshake Protocol
		// Handshake Type = Client handshake Key Init(2);
		output[pos++] = 2;
		output[pos++] = 0;
		output[pos++] = 20;

		// ProcessID
		processid = r.getRandByte(20);
		System.arraycopy(processid, 0, output, pos, 20);
		pos += 20;

		// KeyBlock Info
		output[pos++] = 1;
		output[pos++] = 1;
		output[pos++] = 33;
		output[pos++] = 0; // Algo

		// Certhash
		System.arraycopy(mCertHash, 0, output, pos, 20);
		pos += 20;

		// EK1
		if (encryptedSecret != null) {
			output[pos++] = (byte) encryptedSecret.length;
			System.arraycopy(encryptedSecret, 0, output, pos,
					encryptedSecret.length);
			pos += encryptedSecret.length;
		} else {
			output[pos++] = 0x00;
		}

		// Make above handshake for keyFinal()
		mHsKeyInit = new byte[tokenLen];
		System.arraycopy(output, 5, mHsKeyInit, 0, tokenLen);

		// Make Frame Header
		output[0] = 1;
		output[1] = 2;
		output[2] = 0;
		output[3] = (byte) ((tokenLen >>> 8) & 0xFF);
		output[4] = (byte) (tokenLen & 0xFF);

		return output;
	}

	/**
	 * 크로스인증 두번째 단계로 키데이터를 생성하고, 키블렉을 생성하는 함수
	 * 
	 * @param input
	 *            키생성에 필요한 데이터 (헤더 필드 포함)
	 * @return 키블럭 생성 상태값
	 * @throws KSException
	 *             키생성 도중 에러가 발생한 경우
	 */
	public int keyFinal(byte[] input) throws KSException {
		int pos = 0;
		int type;
		int len;

		// get Content Type
		type = (input[pos++]);

		// get Proto Ver
		if (input[pos++] != 0x02)
			throw new KSException("Invalid version");
		pos++;

		// get Proto Len
		len = (input[pos++] & 0xFF);
		len <<= 8;
		len |= (input[pos++] & 0xFF);

		if ((len + pos) > input.length)
			throw new KSException("Invalid input length");

		switch (type) {
		case 10: {
			// skip length-prefixed field
			pos++;
			pos += input[pos - 1] & 0xFF;

			if (input[pos++] != 1)
				throw new KSException("Invalid new profile type");

			len = (input[pos++] & 0xFF);
			len <<= 8;
			len |= (input[pos++] & 0xFF);
			mCertificate = new byte[len];
			System.arraycopy(input, pos, mCertificate, 0, len);

			mCertHash = getHash(mCertificate);
			return -100;
		}
		case 0x02: {
			// get HS Ver
			if (input[pos++] != 0x02)
				throw new KSException("Invalid version : " + input[pos - 1]);
			pos++;

			// skip length-prefixed field
			int data_pos = pos;
			int data_len = 0;
			data_len += (1 + (input[pos] & 0xFF));
			pos += (1 + (input[pos] & 0xFF));

			// get SID (session id)
			mSid = new byte[input[pos] & 0xFF];
			System.arraycopy(input, pos + 1, mSid, 0, input[pos] & 0xFF);
			data_len += (1 + mSid.length);
			pos += (1 + mSid.length);

			if ((input[pos] != 1) || (input[pos + 1] != 33)
					|| (input[pos + 2] != 0))
				throw new KSException("Invalid profile");
			pos += 3;

			// make master secret input
			byte[] data = new byte[data_len + 20];
			System.arraycopy(input, data_pos, data, 0, data_len);
			System.arraycopy(input, pos, data, data_len, 20);
			pos += 20;

			// make handshake_md
			byte[] hsHash = new byte[mHsKeyInit.length + pos - 5];
			System.arraycopy(mHsKeyInit, 0, hsHash, 0, mHsKeyInit.length);
			System.arraycopy(input, 5, hsHash, mHsKeyInit.length,
					input.length - 20 - 5);
			byte[] hsMd = getHash(hsHash);

			// copy my app mac
			byte[] mac = new byte[20];
			System.arraycopy(input, pos, mac, 0, 20);
			pos += 20;

			byte[] masterKey = getMac(mSecret, data);
			pos = 0;
			byte[] keyblock = P_hash(104, masterKey, data);

			mClientMacSecret = new byte[20];
			mServerMacSecret = new byte[20];
			mClientKey = new byte[16];
			mServerKey = new byte[16];
			mClientIv = new byte[16];
			mServerIv = new byte[16];

			System.arraycopy(keyblock, pos, mClientMacSecret, 0, 20);
			pos += 20;
			System.arraycopy(keyblock, pos, mServerMacSecret, 0, 20);
			pos += 20;
			System.arraycopy(keyblock, pos, mClientKey, 0, 16);
			pos += 16;
			System.arraycopy(keyblock, pos, mServerKey, 0, 16);
			pos += 16;
			System.arraycopy(keyblock, pos, mClientIv, 0, 16);
			pos += 16;
			System.arraycopy(keyblock, pos, mServerIv, 0, 16);
			pos += 16;

			// initialize counter
			mClientSeq = 0;
			mServerSeq = 0;

			// check my app mac
			byte[] mac2 = getMac(mServerMacSecret, hsMd);// make my app mac
			for (int i = 0; i < mac.length; i++) {
				if (mac[i] != mac2[i])
					throw new KSException("Invalid handshake MAC");
			}
			return 1; // handshake complete
		}
		default:
			throw new KSException("Invalid content type (" + type + ")");
		}
	}

	/**
	 * Base64로 인코딩된 데이터로 keyFinal 수행
	 * 
	 * @param input
	 *            키생성에 필요한 Base64 데이터
	 * @return 키블럭 생성 상태값
	 * @throws KSException
	 *             키생성 도중 에러가 발생한 경우
	 */
	public int keyFinal(String input) throws KSException {
		byte[] tmp = KSBase64.decode(input);
		return keyFinal(tmp);
	}

	/**
	 * 크로스인증 세번째 단계로 키블럭을 이용하여 데이터를 암화화하는 함수
	 * 
	 * @param input
	 *            - 암호화할 데이터
	 * @return 암호화된 데이터
	 * @throws KSException
	 *             - 암호화 과정에서 예외가 발생한 경우
	 */
	public byte[] encrypt(byte[] input) throws KSException {
		if ((input == null) || (input.length == 0))
			throw new KSException("Invalid input");

		if (input.length >= 0x8000)
			throw new KSException("Input is too large (more than 32K)");

		int pos = 0;
		int padLen = 16 - (input.length + 2 + 4) % 16;
		byte[] block = new byte[2 + 4 + input.length + padLen];

		mClientSeq++;
		block[pos++] = (byte) ((mClientSeq >> 24) & 0xFF);
		block[pos++] = (byte) ((mClientSeq >> 16) & 0xFF);
		block[pos++] = (byte) ((mClientSeq >> 8) & 0xFF);
		block[pos++] = (byte) (mClientSeq & 0xFF);
		block[pos++] = (byte) ((input.length >> 8) & 0xFF);
		block[pos++] = (byte) (input.length & 0xFF);

		System.arraycopy(input, 0, block, pos, input.length);
		pos += input.length;

		for (int i = 0; i < padLen; i++) {
			block[pos++] = (byte) padLen;
		}

		KSSeed seed = new KSSeed();
		byte[] encrypted = seed.CBCEncrypt(block, mClientIv, mClientKey);

		pos = 5;
		byte[] output = new byte[5 + 1 + mSid.length + 2 + encrypted.length
				+ 20];
		output[pos++] = (byte) (mSid.length);

		System.arraycopy(mSid, 0, output, pos, mSid.length);
		pos += mSid.length;

		output[pos++] = (byte) ((encrypted.length >> 8) & 0xFF);
		output[pos++] = (byte) (encrypted.length & 0xFF);

		System.arraycopy(encrypted, 0, output, pos, encrypted.length);
		pos += encrypted.length;

		byte[] macSrc = new byte[1 + mSid.length + 2 + encrypted.length];
		System.arraycopy(output, 5, macSrc, 0, macSrc.length);
		byte[] mac = getMac(mClientMacSecret, macSrc);

		System.arraycopy(mac, 0, output, pos, 20);
		pos += 20;

		output[0] = 3;
		output[1] = 2;
		output[2] = 0;
		output[3] = (byte) (((pos - 5) >> 8) & 0xFF);
		output[4] = (byte) ((pos - 5) & 0xFF);

		return output;
	}

	/**
	 * 크로스인증 세번째 단계로 키블럭을 이용하여 데이터를 암호화하고 Base64로 변경하는 함수
	 * 
	 * @param input
	 *            - 암호화할 데이터
	 * @return Base64로 변경된 암호화 데이터
	 * @throws KSException
	 *             암호화 도중 에러가 발생한 경우
	 */
	public String encryptB64(byte[] input) throws KSException {
		byte[] encrypted = encrypt(input);
		return new String(KSBase64.encode(encrypted));
	}

	/**
	 * 크로스인증 마지막 단계로 암호화된 데이터를 복호화화는 함수
	 * 
	 * @param input
	 *            - 복호화할 데이터
	 * @return 복호화된 데이터
	 * @throws KSException
	 *             복호화 도중 에러가 발생한 경우
	 */
	public byte[] decrypt(byte[] input) throws KSException {
		if ((input == null) || (input.length == 0))
			throw new KSException("Invalid input");

		int pos = 0;

		// ver check
		if (input[pos++] != 3)
			throw new KSException("Invalid content type");

		if (input[pos++] != 2)
			throw new KSException("Invalid version");
		pos++;

		// get length
		int cLen = (input[pos++] & 0xFF);
		cLen <<= 8;
		cLen |= (input[pos++] & 0xFF);

		if (5 + cLen != input.length)
			throw new KSException("Invalid message length");

		// get session id
		int len = input[pos++] & 0xFF;
		if (mSid.length != len)
			throw new KSException("Invalid session id length");

		for (int i = 0; i < len; i++) {
			if (input[pos + i] != mSid[i])
				throw new KSException("Invalid session id not matched");
		}
		pos += len;

		// make mac
		byte[] macSrc = new byte[cLen - 20];
		System.arraycopy(input, 5, macSrc, 0, macSrc.length);
		byte[] mac = getMac(mServerMacSecret, macSrc);
		for (int i = 0; i < 20; i++) {
			if (mac[i] != input[5 + macSrc.length + i])
				throw new KSException("Bad mac");
		}

		// get encrypt data
		len = (input[pos++] & 0xFF);
		len <<= 8;
		len |= (input[pos++] & 0xFF);
		byte[] encBlock = new byte[len];
		System.arraycopy(input, pos, encBlock, 0, len);

		// decrypt and check data
		KSSeed seed = new KSSeed();
		byte[] decrypted = seed.CBCDecrypt(encBlock, mServerIv, mServerKey);
		if (decrypted[decrypted.length - 1] > 16)
			throw new KSException("Invalid padding. padLen = "
					+ decrypted[decrypted.length - 1]);

		// get sequence from decrypto data
		int seq = 0;
		for (int i = 0; i < 4; i++) {
			seq <<= 8;
			seq |= (decrypted[i] & 0xFF);
		}

		// check sequence
		if ((mSeqCheckFlag == 1) && (seq <= mServerSeq))
			throw new KSException("Replay dectection"); // Replay

		// update sequence
		mServerSeq = seq;

		// get plain data
		len = (decrypted[4] & 0xFF);
		len <<= 8;
		len |= (decrypted[5] & 0xFF);
		byte[] output = new byte[len];
		System.arraycopy(decrypted, 6, output, 0, len);

		return output;
	}

	/**
	 * 크로스인증 마지막 단계로 Base64로 변경된 암호화 데이터를 복호화화는 함수
	 * 
	 * @param input
	 *            - 복호화할 데이터
	 * @return 복호화된 데이터
	 * @throws KSException
	 *             - 복호화 과정에서 예외가 발생한 경우
	 */
	public byte[] decryptB64(String input) throws KSException {
		byte[] tmp = KSBase64.decode(input);
		return decrypt(tmp);
	}

	/**
	 * 클라이언트에서 sequence번호를 체크하도록 설정
	 */
	public void seqCheckOn() {
		mSeqCheckFlag = 1;
	}

	/**
	 * 클라이언트에서 sequence번호를 체크하지 않도록 설정 (default)
	 */
	public void seqCheckOff() {
		mSeqCheckFlag = 0;
	}

	/**
	 * 복호화할 데이터가 짧은 경우(default)
	 */
	public void msgShort() {
		mMsgLongFlag = 0;
	}

	/**
	 * 복호화할 데이터가 긴 경우
	 */
	public void msgLong() {
		mMsgLongFlag = 1;
	}
}
