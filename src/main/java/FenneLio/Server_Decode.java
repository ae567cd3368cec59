package FenneLio;

import com.dalleria.ks.KSException;
import com.dalleria.ks.KSSeed;

import java.util.Arrays;

/**
 * E2E 필드 복호화. 평문 형식: 프로토콜 버전(1), 트랜잭션 ID(4, big-endian), 입력 문자마다
 * (순번, 문자) 한 쌍, 패딩(값이 n인 n바이트). 결과는 평문 또는 "UNSUPPORTED", "MISMATCH_TID",
 * "MISMATCH_SEQ" 중 하나이다.
 */
public class Server_Decode {

	/** SEED-128: 세션키의 앞 16바이트 */
	public String decrypt(String keyHex, String dataHex, byte[] iv, byte[] acceptableProtoVer, long transactionID) {
		return decode(Arrays.copyOf(HexByteArrayUtil.HexToByteArray(keyHex), 16), dataHex, iv, acceptableProtoVer, transactionID);
	}

	/** SEED-256: 세션키 32바이트 전부 */
	public String decrypt256(String keyHex, String dataHex, byte[] iv, byte[] acceptableProtoVer, long transactionID) {
		return decode(Arrays.copyOf(HexByteArrayUtil.HexToByteArray(keyHex), 32), dataHex, iv, acceptableProtoVer, transactionID);
	}

	private String decode(byte[] key, String dataHex, byte[] iv, byte[] acceptableProtoVer, long transactionID) {
		if (dataHex.length() == 0 || dataHex.length() % 32 != 0)
			return "UNSUPPORTED";

		byte[] plain;
		try {
			plain = new KSSeed().CBCDecrypt(HexByteArrayUtil.HexToByteArray(dataHex), iv, key);
		} catch (KSException e) {
			return "UNSUPPORTED";
		}

		int padLen = plain[plain.length - 1];
		int end = plain.length - padLen;
		if (padLen < 1 || padLen > 16 || end < 5)
			return "UNSUPPORTED";
		for (int i = end; i < plain.length; i++) {
			if (plain[i] != padLen)
				return "UNSUPPORTED";
		}

		boolean accepted = false;
		for (byte ver : acceptableProtoVer)
			accepted |= (plain[0] == ver);
		if (!accepted)
			return "UNSUPPORTED";

		long tid = 0;
		for (int i = 1; i < 5; i++)
			tid = (tid << 8) | (plain[i] & 0xFF);
		if (tid != transactionID)
			return "MISMATCH_TID";

		StringBuilder text = new StringBuilder();
		for (int i = 5; i + 1 < end; i += 2) {
			if (plain[i] != (byte) (text.length() + 1))
				return "MISMATCH_SEQ";
			text.append((char) (plain[i + 1] & 0xFF));
		}
		return text.toString();
	}
}
