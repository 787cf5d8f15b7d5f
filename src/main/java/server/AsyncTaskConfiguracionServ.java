/*
 * Pulls a user's settings from the server on a background thread and stores them in the local
 * DataBase. servidor POSTs the gid form field with the given id, and on HTTP 200 parses the JSON
 * reply, records its fecha as the payment date for that id and inserts its km value. setContext
 * must be called before execute, since the database is opened with that context. Failures are
 * swallowed without any report to the caller.
 */
package server;

import android.content.Context;
import android.os.AsyncTask;

import control.Parametros;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import modelo.DataBase;

import org.json.JSONObject;

public class AsyncTaskConfiguracionServ extends AsyncTask<Void, Void, Void> {

	private final String url;
	private String parametros;
	private HttpURLConnection con;
	private OutputStream os;
	private URL obj;
	private int responseCode;
	private String respServer;
	private String inputLine;
	private BufferedReader in;
	private StringBuffer response;
	private Context context;
	private DataBase db;
	private String ud;
	private JSONObject respuesta;
	
	public AsyncTaskConfiguracionServ(String ud){
		url = Parametros.getDireccion()+"/app/setting_sync.php";
		this.ud = ud;
	}
	
	protected void onPreExecute() {}

	@Override
	protected Void doInBackground(Void... value) {
		servidor();
		return null;
	}
	
	private void servidor(){
		parametros = "gid="+ud;
		try {
			obj = new URL(url);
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
				
				respServer = response.toString();
				respuesta = new JSONObject(respServer);
				
				db = new DataBase(context);
				db.abrir();
				// ud must hold a decimal integer, since it is parsed here; otherwise parsing
				// throws, the catch swallows it and neither write happens.
				db.actualizaPago(Integer.parseInt(ud),respuesta.getString("fecha"));
				db.insertarKm(respuesta.getString("km"));
				db.cerrar();
			}
		} catch (Exception e) {}
		cancel(true);
	}
	
	@Override
	protected void onCancelled() {
		if (this.getStatus() != Status.FINISHED) {
			this.cancel(true);
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
