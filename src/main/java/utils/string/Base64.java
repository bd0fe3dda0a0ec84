package utils.string;

public class Base64 {

	public static String byteArrayToBase64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] base64ToByteArray(String s) {
		return java.util.Base64.getDecoder().decode(s.trim());
	}
}
