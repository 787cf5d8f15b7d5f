/*
 * Reverse-geocodes a map point through the Google Geocoding web service on a background thread and
 * shows the result. servidor appends the latitude and longitude to the request address, GETs the
 * JSON, takes the first result, and posts the long_name of its first address component to the
 * TextView if one is set, otherwise to the AutoCompleteTextView. When built with true, it also
 * scans the address components and passes the long_name of an administrative_area_level_1 or
 * locality entry to HomePrincipalCliente.setTxtSectorTemp. setLatLng and one of the two views must
 * be set before execute.
 */
package server;

import android.os.AsyncTask;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.dratato.tlopezvega.HomePrincipalCliente;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncTaskGeolocalizacion extends AsyncTask<Void, Void, Void> {
		
	private String url;
	private HttpURLConnection con;
	private OutputStream os;
	private URL obj;
	private int responseCode;
	private String respServer;
	private String inputLine;
	private BufferedReader in;
	private StringBuffer response;
	private LatLng latLng;
	private JSONObject jsonReslt;
	private TextView txtView;
	private JSONObject street;
	private JSONObject name;
	private JSONObject jsonTemp;
	private JSONArray arreglo, arregloDetalle;
	private boolean booleanSector;
	private AutoCompleteTextView editText;
	
	public AsyncTaskGeolocalizacion(boolean bSector){
		url = "http://maps.googleapis.com/maps/api/geocode/json?latlng=";
		booleanSector = bSector;
	}
	
	protected void onPreExecute() {}

	@Override
	protected Void doInBackground(Void... voids) {
		servidor();
		return null;
	}
	
	private void servidor(){
		try {
			// Coordinates go in as latitude,longitude; a point at 10.5, -66.9 adds 10.5,-66.9
			// followed by the sensor parameter.
			url = url+latLng.latitude+","+latLng.longitude+"&sensor=true_or_false";
			obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			
            responseCode = con.getResponseCode();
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
				
				jsonReslt = new JSONObject(respServer);
				arreglo = new JSONArray(jsonReslt.get("results").toString());

				// Only the first result is used; an empty results array throws here and the catch
				// ends the call with no text shown.
				street = new JSONObject(arreglo.get(0).toString());
				arregloDetalle = street.getJSONArray("address_components");
				name = street.getJSONArray("address_components").getJSONObject(0);
				
				
				if(booleanSector){
					// Only the first type of each component is checked; if both a level-1 area and
					// a locality are present, whichever comes later in the array wins, because
					// each match overwrites the value.
					for(int i=0; i<arregloDetalle.length(); i++){
						try {
							jsonTemp = arregloDetalle.getJSONObject(i);
							if(jsonTemp.getJSONArray("types").get(0).toString().equals("administrative_area_level_1")){
								HomePrincipalCliente.setTxtSectorTemp(jsonTemp.getString("long_name"));
							}
							if(jsonTemp.getJSONArray("types").get(0).toString().equals("locality")){
								HomePrincipalCliente.setTxtSectorTemp(jsonTemp.getString("long_name"));
							}
						} catch (Exception e) {}
					}
				}
				
				if(txtView!=null){					
					// The view is updated through post because this code runs off the UI thread.
					txtView.post(new Runnable() {
						
						@Override
						public void run() {
							try {
								txtView.setText(name.getString("long_name"));
							} catch (Exception e) {}
						}
					});
				}else{
					editText.post(new Runnable() {
						
						@Override
						public void run() {
							try {
								editText.setText(name.getString("long_name"));
							} catch (Exception e) {}
						}
					});
				}
				
			}
		} catch (Exception e) {}
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		servidor();
	}
	
	@Override
	protected void onCancelled() {
		if (this.getStatus() != Status.FINISHED) {
			this.cancel(true);
		}
	}
	
	public void setTxtView(TextView txtView) {
		this.txtView = txtView;
	}

	public void setLatLng(LatLng latLng) {
		this.latLng = latLng;
	}

	public void setEditText(AutoCompleteTextView editText) {
		this.editText = editText;
	}
}
