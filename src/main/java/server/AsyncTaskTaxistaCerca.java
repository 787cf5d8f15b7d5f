/*
 * Posts an empty body to the taxistas_cerca endpoint and hands the parsed JSON array to
 * HomePrincipalCliente.mostrarUnidadesCerca, which runs on the background thread.
 */
package server;

import android.os.AsyncTask;

import com.dratato.tlopezvega.HomePrincipalCliente;

import control.Parametros;

import org.json.JSONArray;

// Posiciones de los taxis disponibles; HomePrincipalCliente dibuja los cercanos
public class AsyncTaskTaxistaCerca extends AsyncTask<Void, Void, Void> {

	private final String url;
	private HomePrincipalCliente homePrincipalCliente;

	public AsyncTaskTaxistaCerca() {
		url = Parametros.getDireccion() + "/app/taxistas_cerca.php";
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String respuesta = ConexionHttp.post(url, "");
			if (respuesta != null) {
				// setHomePrincipalCliente must be called before execute; a malformed response or
				// any other exception is swallowed, and nothing is shown.
				homePrincipalCliente.mostrarUnidadesCerca(new JSONArray(respuesta));
			}
		} catch (Exception e) {}
		return null;
	}

	public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente) {
		this.homePrincipalCliente = homePrincipalCliente;
	}
}
