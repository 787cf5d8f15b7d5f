/*
 * Requests a route from the Google Directions web service between the two points of a Distancia.
 * It decodes the first route's overview polyline into LatLng points and passes them, wrapped in
 * ListaLatLgn, to the static dibujarRuta of whichever home screen was set; when both are set, both
 * draw.
 */
package server;

import android.os.AsyncTask;
import android.util.Log;

import com.dratato.tlopezvega.HomePrincipalCliente;
import com.dratato.tlopezvega.HomePrincipalTaxista;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import modelo.Distancia;
import modelo.ListaLatLgn;

import org.json.JSONObject;

// Ruta entre los dos puntos segun Google Directions, dibujada en el mapa de quien la pidio
public class MarcarRuta extends AsyncTask<Void, Void, Void> {

	private final String dir = "https://maps.googleapis.com/maps/api/directions/json?";
	private Distancia distancia;
	private HomePrincipalCliente homePrincipalCliente;
	private HomePrincipalTaxista homePrincipalTaxista;

	public MarcarRuta(Distancia distancia) {
		this.distancia = distancia;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Coordinates are concatenated as stored, so they must already be plain decimal
			// strings.
			String respuesta = ConexionHttp.get(dir + "origin=" + distancia.getLatDesde() + "," + distancia.getLngDesde()
					+ "&destination=" + distancia.getLatHasta() + "," + distancia.getLngHasta() + "&sensor=false&units=metric");
			if (respuesta != null) {
				ListaLatLgn listaLatLgn = new ListaLatLgn(decodificar(new JSONObject(respuesta).getJSONArray("routes")
						.getJSONObject(0).getJSONObject("overview_polyline").getString("points")));
				if (homePrincipalCliente != null) {
					HomePrincipalCliente.dibujarRuta(listaLatLgn);
				}
				if (homePrincipalTaxista != null) {
					HomePrincipalTaxista.dibujarRuta(listaLatLgn);
				}
			}
		} catch (Exception error) {
			Log.e("Ruta", "" + error.getMessage());
		}
		return null;
	}

	// Polilinea codificada de Google: pares lat/lng en diferencias de 1e-5 grados
	private ArrayList<LatLng> decodificar(String puntos) {
		ArrayList<LatLng> lista = new ArrayList<LatLng>();
		int index = 0, lat = 0, lng = 0;
		// Each pass reads one latitude delta and then one longitude delta. Each value is a run of
		// 5-bit chunks, low bits first, and a chunk of 0x20 or more means another chunk follows.
		while (index < puntos.length()) {
			int[] valor = new int[2];
			for (int i = 0; i < 2; i++) {
				int b, shift = 0, result = 0;
				do {
					b = puntos.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The lowest bit is the sign, and odd values are inverted. Example: "A@" gives
				// b=2, which decodes to +1, then b=1, which decodes to ~0 = −1, so the point is
				// (0.00001, −0.00001).
				valor[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += valor[0];
			lng += valor[1];
			// Deltas accumulate, so each point is relative to the previous one, and dividing by
			// 1E5 turns the sum back into degrees.
			lista.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return lista;
	}

	public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente) {
		this.homePrincipalCliente = homePrincipalCliente;
	}

	public void setHomePrincipalTaxista(HomePrincipalTaxista homePrincipalTaxista) {
		this.homePrincipalTaxista = homePrincipalTaxista;
	}
}
