/*
 * Asks the Distance Matrix service, on a background thread, for the walking distance between the
 * distancia object's desde and hasta coordinates. It reads only the first element of the first row
 * of the reply, and tells the Servicio callback whether service is available for the cliente.
 * setCliente must be called before execution, because the cliente is both compared and passed
 * along. Any network or parsing exception is only logged, so in that case neither
 * servicioDisponible nor servicioNoDisponible is called.
 */
package server;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import modelo.Cliente;
import modelo.DataBase;
import modelo.Distancia;

import org.json.JSONArray;
import org.json.JSONObject;

import servicio.Servicio;

public class DistanciaGoogleApiServer extends AsyncTask<Void, Void, Void> {


    private Cliente cliente;
    private URL obj;
    private HttpURLConnection con;
    private BufferedReader in;
    private String inputLine, parametros, stateResp, kmString;
    private  StringBuffer response;
    private double kmDistancia;
    private JSONArray jsonArrayRows,jsonArrayElementos;
    private JSONObject jsonObjectDistancia,jsonObjectElementos,jsonObjectRespuesta,jsDuracion,jsDistancia;
    private   int responseCode;
    private OutputStream os;
    private double km;

    private Distancia distancia;
    private Servicio servicio;
    private DataBase db;


    private final String dir="https://maps.googleapis.com/maps/api/distancematrix/json?";
    private final String KeyApi="YOUR_API_KEY";


    /**
     * Keeps the endpoints to measure and the object that receives the availability result.
     */
    public DistanciaGoogleApiServer(Distancia distancia,Servicio servicio){
        super();
        this.distancia=distancia;
        this.servicio=servicio;

        
    }


    @Override
    protected Void doInBackground(Void... params) {
    try {

            // The query carries origin and destination as "lat,lng" pairs and asks for walking
            // distance.
            parametros = dir+"&origins="+distancia.getLatDesde()+","+distancia.getLngDesde()+"&destinations="+distancia.getLatHasta()+","+distancia.getLngHasta()+"&mode=walking";
            obj = new URL(parametros);
            con = (HttpURLConnection)obj.openConnection();

            con.setRequestMethod("GET");

            responseCode = con.getResponseCode();

            // The body is parsed only on HTTP 200; any other code ends the task without calling
            // servicio.
            if(responseCode==200){

                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                in.close();
                stateResp=response.toString();

                jsonObjectDistancia= new JSONObject(stateResp);
                jsonArrayRows=jsonObjectDistancia.getJSONArray("rows");
                jsonObjectElementos=jsonArrayRows.getJSONObject(0);
                jsonArrayElementos=jsonObjectElementos.getJSONArray("elements");
                jsonObjectRespuesta=jsonArrayElementos.getJSONObject(0);

                jsDuracion=jsonObjectRespuesta.getJSONObject("duration");
                jsDistancia= jsonObjectRespuesta.getJSONObject("distance");

                kmString=jsDistancia.getString("text");
                // Takes the number before the first space of the distance text, so "2.3 km" gives
                // 2.3; text without a space makes indexOf return -1, and substring then throws
                // into the catch below.
                kmDistancia=Double.parseDouble(kmString.substring(0,kmString.indexOf(" ")));

                // The unit after the space, with spaces removed, decides the case: "850 m" gives
                // "m", which is under a kilometre and is always available. For any other unit the
                // number is compared with cliente.getKm(), so 2.3 against a limit of 3 is
                // available and 5.0 is not.
                if (kmString.substring(kmString.indexOf(" "),kmString.length()).replace(" ","").equals("m")) {
                    servicio.servicioDisponible(cliente);
                }else{
                    if(kmDistancia<=cliente.getKm()){
                        servicio.servicioDisponible(cliente);
                    }else {
                        servicio.servicioNoDisponible();
                    }
                }


            }

        }catch (Exception error){
            Log.e("Distancia",""+error.getMessage());
        }

        // Marks the task cancelled, so AsyncTask runs onCancelled rather than onPostExecute when
        // it ends.
        cancel(true);

        return null;
    }

    /**
     * Must be set before execute, because doInBackground calls cliente.getKm() and hands the
     * cliente to servicio.
     */
    public void setCliente(Cliente cliente){
        this.cliente=cliente;
    }


}
