/*
 * Registers a taxi driver on the backend in the background. doInBackground form-encodes the
 * RegistroTaxista fields and posts them to registro_taxista.php under Parametros.getDireccion().
 * It reads the reply's resp code and msj text and hands both to the activity through resultado.
 * setRegistroActivityTaxista has to be called before the task runs, because doInBackground calls
 * resultado on that field with no check.
 */
package server;

import android.os.AsyncTask;

import com.dratato.tlopezvega.RegistroActivityTaxista;

import control.Parametros;

import java.net.URLEncoder;

import modelo.RegistroTaxista;

import org.json.JSONObject;

public class RegistrarTaxista extends AsyncTask<Void, Void, Void> {

	private final String url;
	private RegistroActivityTaxista registroActivityTaxista;
	private RegistroTaxista registro;
	private String msj;
	private int cod;

	public RegistrarTaxista(RegistroTaxista registro) {
		// The URL is built once, in the constructor, so a later change to
		// Parametros.getDireccion() does not reach an already created task.
		this.url = Parametros.getDireccion() + "/app/registro_taxista.php";
		// cod stays 0 when the reply is null or cannot be parsed, so resultado then receives 0.
		this.cod = 0;
		this.registro = registro;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Each text value is URL-encoded as UTF-8, so an & or = inside a name cannot split the
			// form; unidad goes in as it is.
			String respuesta = ConexionHttp.post(url, "unidad=" + registro.getUnidad() +
					"&nombre=" + URLEncoder.encode(registro.getNombre(), "UTF-8") +
					"&apellido=" + URLEncoder.encode(registro.getApellido(), "UTF-8") +
					"&telefono=" + URLEncoder.encode(registro.getTelefono(), "UTF-8") +
					"&email=" + URLEncoder.encode(registro.getEmail(), "UTF-8") +
					"&clave=" + URLEncoder.encode(registro.getClave(), "UTF-8") +
					"&matricula=" + URLEncoder.encode(registro.getMatricula(), "UTF-8") +
					"&modelo=" + URLEncoder.encode(registro.getModelo(), "UTF-8") +
					"&color=" + URLEncoder.encode(registro.getColor(), "UTF-8") +
					"&anio=" + URLEncoder.encode(registro.getAnio(), "UTF-8") +
					"&vehiculo=" + URLEncoder.encode(registro.getVehiculo(), "UTF-8"));
			// On a null reply, neither field is set: resultado gets cod 0 and a null msj.
			if (respuesta != null) {
				JSONObject json = new JSONObject(respuesta);
				// getInt throws when resp is missing, and the catch then sets the error text while
				// cod stays 0. If only msj is missing, cod keeps the parsed code and the error
				// text replaces msj.
				cod = json.getInt("resp");
				msj = json.getString("msj");
			}
		} catch (Exception e) {
			msj = "Se ha producido un error, por favor trate nuevamente en varios minutos.";
		}
		// This runs inside doInBackground, so resultado is called on the worker thread rather than
		// in onPostExecute.
		registroActivityTaxista.resultado(cod, msj);
		return null;
	}

	public void setRegistroActivityTaxista(RegistroActivityTaxista registroActivityTaxista) {
		this.registroActivityTaxista = registroActivityTaxista;
	}
}
