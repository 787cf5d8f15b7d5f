package server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Peticiones al servidor en el formato de las demas tareas: parametros k=v&k=v (los valores que
// escribe el usuario ya vienen codificados con URLEncoder),
// respuesta leida linea a linea. Devuelve null si el servidor no responde 200.
public class ConexionHttp {

	public static String post(String url, String parametros) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		OutputStream os = con.getOutputStream();
		os.write(parametros.getBytes());
		os.flush();
		os.close();
		return leer(con);
	}

	public static String get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("GET");
		return leer(con);
	}

	private static String leer(HttpURLConnection con) throws Exception {
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		StringBuffer response = new StringBuffer();
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();
		return response.toString();
	}
}
