/*
 * Sends the sign-up form of a RegistroCliente to registro_cliente as URL-encoded POST fields. It
 * reads the resp code and msj from the JSON reply and reports both through
 * RegistroActivityCliente.resultado from the worker thread.
 */
package server;

import android.os.AsyncTask;

import com.dratato.tlopezvega.RegistroActivityCliente;

import control.Parametros;

import java.net.URLEncoder;

import modelo.RegistroCliente;

import org.json.JSONObject;

public class RegistrarCliente extends AsyncTask<Void, Void, Void> {

	private final String url;
	private RegistroActivityCliente registroActivityCliente;
	private RegistroCliente registro;
	private String msj;
	private int cod;

	public RegistrarCliente(RegistroCliente registro) {
		this.url = Parametros.getDireccion() + "/app/registro_cliente.php";
		// 0 is the default code and is kept when no reply is parsed, so the activity shows the
		// form again.
		this.cod = 0;
		this.registro = registro;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String respuesta = ConexionHttp.post(url, "usuario=" + URLEncoder.encode(registro.getUsuario(), "UTF-8") +
					"&nombre=" + URLEncoder.encode(registro.getNombre(), "UTF-8") +
					"&apellido=" + URLEncoder.encode(registro.getApellido(), "UTF-8") +
					"&telefono=" + URLEncoder.encode(registro.getTelefono(), "UTF-8") +
					"&email=" + URLEncoder.encode(registro.getEmail(), "UTF-8") +
					"&clave=" + URLEncoder.encode(registro.getClave(), "UTF-8"));
			// On a non-200 reply respuesta is null, so cod stays 0 and msj stays null.
			if (respuesta != null) {
				JSONObject json = new JSONObject(respuesta);
				cod = json.getInt("resp");
				msj = json.getString("msj");
			}
		} catch (Exception e) {
			// cod is not reset here, so it is 0 unless resp was read before the failure.
			msj = "Se ha producido un error, por favor trate nuevamente en varios minutos.";
		}
		registroActivityCliente.resultado(cod, msj);
		return null;
	}

	public void setRegistroActivityCliente(RegistroActivityCliente registroActivityCliente) {
		this.registroActivityCliente = registroActivityCliente;
	}
}
