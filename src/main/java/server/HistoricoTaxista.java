/*
 * Posts the driver id to historico_taxista and passes the parsed JSON object to
 * HistorialTaxistaFragment.mostrarHistorial, still on the worker thread.
 */
package server;

import android.os.AsyncTask;

import com.dratato.tlopezvega.HistorialTaxistaFragment;

import control.Parametros;

import org.json.JSONObject;

// Historial del taxista; si se cancela la carga el fragment no recibe nada
public class HistoricoTaxista extends AsyncTask<Void, Void, Void> {

	private final String url;
	private String id;
	private HistorialTaxistaFragment historialTaxistaFragment;

	public HistoricoTaxista(String id) {
		this.url = Parametros.getDireccion() + "/app/historico_taxista.php";
		this.id = id;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Stays null when the reply is not 200 or the body is not a JSON object.
		JSONObject json = null;
		try {
			String respuesta = ConexionHttp.post(url, "id=" + id);
			if (respuesta != null) {
				json = new JSONObject(respuesta);
			}
		} catch (Exception e) {}
		// Cancellation is checked only after the request finishes, so the network call still runs;
		// when the task is not cancelled, even a null result is delivered.
		if (!isCancelled()) {
			historialTaxistaFragment.mostrarHistorial(json);
		}
		return null;
	}

	public void setHistorialTaxistaFragment(HistorialTaxistaFragment historialTaxistaFragment) {
		this.historialTaxistaFragment = historialTaxistaFragment;
	}
}
