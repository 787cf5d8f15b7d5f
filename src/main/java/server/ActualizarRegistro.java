/*
 * Sends a client's profile changes to the server on a background thread and reports the outcome to
 * a ConfiguracionClteFragment. doInBackground URL-encodes the RegistroCliente fields into a form
 * body, POSTs it, and on HTTP 200 reads the JSON reply's resp code and msj text. Any exception
 * replaces the message with a generic retry notice, while cod keeps whatever value it had reached.
 * The fragment must be set through setConfiguracionClteFragment before execute, because resultado
 * is called on it from the worker thread.
 */
package server;

import android.os.AsyncTask;

import com.dratato.tlopezvega.ConfiguracionClteFragment;

import control.Parametros;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import modelo.RegistroCliente;

import org.json.JSONObject;

public class ActualizarRegistro extends AsyncTask<Void, Void, Void>{

	private final String url;
	private String parametros;
	private HttpURLConnection con;
	private OutputStream os;
	private URL obj;
	private int responseCode;
	private String inputLine;
	private BufferedReader in;
	private StringBuffer response;
	private ConfiguracionClteFragment configuracionClteFragment;
	private RegistroCliente registro;
	private String msj;
	private int cod;
	private JSONObject respuesta;
	
	public ActualizarRegistro(RegistroCliente registro){
		this.url = Parametros.getDireccion()+"/app/actualizar_registro.php";
		this.cod = 0;
		this.registro = registro;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			// id is appended without encoding, while the text fields go through UTF-8 URL encoding
			// so characters such as & or spaces cannot split the form body into extra fields.
			parametros = "id="+registro.getId()+
				 "&usuario="+URLEncoder.encode(registro.getUsuario(), "UTF-8")+
				 "&nombre="+URLEncoder.encode(registro.getNombre(), "UTF-8")+
				 "&apellido="+URLEncoder.encode(registro.getApellido(), "UTF-8")+
				 "&telefono="+URLEncoder.encode(registro.getTelefono(), "UTF-8")+
				 "&email="+URLEncoder.encode(registro.getEmail(), "UTF-8")+
				 "&clave="+URLEncoder.encode(registro.getClave(), "UTF-8")+
				 "&claveActual="+URLEncoder.encode(registro.getClaveActual(), "UTF-8");
						
			obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);  
			
			OutputStream os = con.getOutputStream();
			os.write(parametros.getBytes());  
			os.flush();
			os.close();
			
            responseCode = con.getResponseCode();
			// On any status other than 200, cod stays 0 and msj stays null, and both are passed to
			// resultado as they are.
			if (responseCode == HttpURLConnection.HTTP_OK) {

				in = new BufferedReader(new InputStreamReader(
	                                                con.getInputStream()));
				response = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				respuesta = new JSONObject(response.toString());
				cod = respuesta.getInt("resp");
				msj = respuesta.getString("msj");
				
			}
		} catch (Exception e) {
			msj = "Se ha producido un error, por favor trate nuevamente en varios minutos.";
		}
		configuracionClteFragment.resultado(cod,msj);
		cancel(true);
		return null;
	}
	
	@Override
	protected void onCancelled() {
		if (this.getStatus() != Status.FINISHED) {
			this.cancel(true);
		}
	}
	
	public void setConfiguracionClteFragment(ConfiguracionClteFragment configuracionClteFragment) {
		this.configuracionClteFragment = configuracionClteFragment;
	}
}
