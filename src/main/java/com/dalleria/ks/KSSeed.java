package com.dalleria.ks;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import standin.Seed256Engine;

/**
 * SEED CBC 모드 암복호화 클래스. 16바이트 키는 SEED-128, 32바이트 키는 SEED-256으로 처리한다.
 * 패딩은 호출하는 쪽에서 하므로 데이터는 16바이트의 배수여야 한다.
 */
public class KSSeed {

	public byte[] CBCEncrypt(byte[] data, byte[] iv, byte[] key) throws KSException {
		return CBCProcess(true, data, iv, key);
	}

	public byte[] CBCDecrypt(byte[] data, byte[] iv, byte[] key) throws KSException {
		return CBCProcess(false, data, iv, key);
	}

	private byte[] CBCProcess(boolean encrypt, byte[] data, byte[] iv, byte[] key) throws KSException {
		if (data.length % 16 != 0)
			throw new KSException("Invalid data length : " + data.length);

		BlockCipher cbc = CBCBlockCipher.newInstance(key.length == 32 ? new Seed256Engine() : new SEEDEngine());
		cbc.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));

		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 16)
			cbc.processBlock(data, i, out, i);
		return out;
	}
}
