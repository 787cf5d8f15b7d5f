/*
 * Posts the client id to historico_cliente and passes the parsed array to
 * HistorialClienteFragment.mostrarHistorial from the worker thread.
 */
package server;

import android.os.AsyncTask;

import com.dratato.tlopezvega.HistorialClienteFragment;

import control.Parametros;

import org.json.JSONArray;

// Historial de solicitudes del cliente; el fragment recibe null si no hay respuesta
public class HistoricoCliente extends AsyncTask<Void, Void, Void> {

	private final String url;
	private String id;
	private HistorialClienteFragment historialClienteFragment;

	public HistoricoCliente(String id) {
		this.url = Parametros.getDireccion() + "/app/historico_cliente.php";
		this.id = id;
	}

	@Override
	protected Void doInBackground(Void... params) {
		JSONArray listado = null;
		try {
			// The id goes into the body as is, without URL encoding.
			String respuesta = ConexionHttp.post(url, "id=" + id);
			if (respuesta != null) {
				listado = new JSONArray(respuesta);
			}
		} catch (Exception e) {}
		// Reached on every path: a failed request, a non-200 reply or bad JSON each deliver null,
		// so mostrarHistorial must accept null. The fragment must be set before execute.
		historialClienteFragment.mostrarHistorial(listado);
		return null;
	}

	public void setHistorialClienteFragment(HistorialClienteFragment historialClienteFragment) {
		this.historialClienteFragment = historialClienteFragment;
	}
}
