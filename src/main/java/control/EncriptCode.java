package control;

import java.security.MessageDigest;

public class EncriptCode {

	// Hash MD5 del texto, en hexadecimal de 32 caracteres en minusculas
	public static String MD5(String texto) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(texto.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
