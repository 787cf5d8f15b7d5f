/*
 * Holds app-wide settings as static fields: the server base address, several endpoint addresses
 * under that base, and a kilometre value that starts at 3. The kilometre value is the only one
 * with a setter, so it is the only one that can change at run time.
 */
package control;

public class Parametros {
	
	private static double km = 3;
	private static String direccion = "https://servicio.example/base";
	private static String logInOut = "https://servicio.example/base/app/lg_system.php";
	private static String urlImagen = "https://servicio.example/base/app/fotos/";
	private static String urlCarro = "https://servicio.example/base/app/carros/";
	private static String urlTarifario = "https://servicio.example/base/app/getKm.php";
	private static String urlParadas = "https://servicio.example/base/app/getParada.php";

	/**
	 * Replaces the kilometre value for every caller, since the field is static.
	 */
	public static void setKm(double km) {
		Parametros.km = km;
	}

	public static double getKm() {
		return km;
	}

	public static String getDireccion() {
		return direccion;
	}

	public static String getUrlImagen() {
		return urlImagen;
	}

	public static String getUrlCarro() {
		return urlCarro;
	}

	public static String getLogInOut() {
		return logInOut;
	}

	public static String getUrlTarifario() {
		return urlTarifario;
	}

	public static String getUrlParadas() {
		return urlParadas;
	}
}
