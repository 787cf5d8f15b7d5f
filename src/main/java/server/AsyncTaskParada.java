/*
 * Reports a stop's duration for a service to the server on a background thread. servidor POSTs
 * idServicio and minutos from the ParadaModelo, and on HTTP 200 keeps the raw reply text in
 * stateResp. setParadaModelo must be called before execute, since the request body is built from
 * it outside the try block and a missing model would throw there. Network or read failures are
 * swallowed, and the task then calls cancel on itself.
 */
package server;

import android.content.Context;
import android.os.AsyncTask;

import com.dratato.tlopezvega.HomePrincipalTaxista;

import control.Parametros;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import modelo.DataBase;
import modelo.ParadaModelo;

import org.json.JSONObject;

public class AsyncTaskParada extends AsyncTask<Void, Void, Void> {

	private final String url;
	private String parametros;
	private HttpURLConnection con;
	private OutputStream os;
	private URL obj;
	private int responseCode;
	private String stateResp;
	private String inputLine;
	private BufferedReader in;
	private StringBuffer response;
	private ParadaModelo paradaModelo;
	private JSONObject respuesta;
	private JSONObject objectTarifario;
	private String respServer;
	private Context context;
	private DataBase db;
	private HomePrincipalTaxista homePrincipalTaxista;
	private String ud;
	private DecimalFormat df;
	private double total;
	private float totalTemp;
	private float tiempo;
	
	public AsyncTaskParada(HomePrincipalTaxista homePrincipal, float tiempo){
		url = Parametros.getUrlParadas();
		homePrincipalTaxista = homePrincipal;
		this.tiempo = tiempo;
	}
	
	protected void onPreExecute() {}

	@Override
	protected Void doInBackground(Void... value) {
		servidor();
		return null;
	}
	
	private void servidor(){
		// minutos is a double, so it is sent in Java's default text form, for example 5.0 for five
		// minutes.
		parametros = "idServicio="+paradaModelo.getIdServicio()+
					 "&minutos="+paradaModelo.getMinutos();
		try {
			obj = new URL(Parametros.getUrlParadas());
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);  
			
			OutputStream os = con.getOutputStream();
			os.write(parametros.getBytes());  
			os.flush();
			os.close();
			
            responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {

				in = new BufferedReader(new InputStreamReader(
                                                   con.getInputStream()));
				response = new StringBuffer();
				
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				
				stateResp = response.toString();
			}
		} catch (Exception e) {}
		// cancel(true) marks the task cancelled, so onCancelled runs instead of onPostExecute once
		// doInBackground returns.
		cancel(true);
	}
	
	@Override
	protected void onCancelled() {
		if (this.getStatus() != Status.FINISHED) {
			this.cancel(true);
		}
	}

	public void setParadaModelo(ParadaModelo paradaModelo) {
		this.paradaModelo = paradaModelo;
	}
}
