/*
 * Requests a route from the Directions service and records the whole leg and each step's distance
 * and duration in rutas. It decodes the route's overview polyline into listaLatLgn, then asks the
 * tariff endpoint for a price based on the route length. It finally passes points, metres,
 * duration text and the rounded fare to HomePrincipalCliente.dibujarPuntos. The parsing and
 * decoding steps share instance fields: decodePoly appends to the listaLatLgn built just before
 * it. Its cursor and running coordinates start at 0 only at construction and are never reset. A
 * failed fare request leaves total at 0, while a failed route request draws nothing and is only
 * logged.
 */
package server;

import android.os.AsyncTask;
import android.util.Log;

import com.dratato.tlopezvega.HomePrincipalCliente;
import com.google.android.gms.maps.model.LatLng;

import control.Parametros;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

import modelo.Distancia;
import modelo.ListaLatLgn;
import modelo.Ruta;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarcarPuntos extends AsyncTask<Void,Void,Void> {


    private URL obj;
    private HttpURLConnection con;
    private BufferedReader in;
    private String inputLine, parametros, stateResp;
    private StringBuffer response;
    private JSONArray jsonArrayRouter,jsonArraytStep,jsonArrayLegs;
    private JSONObject jsonObjectServer,jsonObjectBounds, jsonObjectStep, jsonObjectOrigen, jsonObjectDestino, jsonObjectStepStep, jsonObjectDistancia,
            jsonObjectDuracion, jsonPolyLine,respuesta,objectTarifario;
    /**
     * km holds the route length in metres (the Directions "value"), not kilometres.
     */
    private   int responseCode, km;
    private OutputStream os;

    private Distancia distancia;
    private ArrayList<Ruta> rutas;
    private ListaLatLgn listaLatLgn;
    private HomePrincipalCliente homePrincipalCliente;


    private final String dir="https://maps.googleapis.com/maps/api/directions/json?";
    private final String keyApi="YOUR_API_KEY";
    /**
     * index is the read position in the encoded polyline; lat and lng are running totals in units
     * of 1e-5 degrees.
     */
    private int index=0, lat=0,lng=0;
    private ArrayList poly;
    /**
     * Scratch values for decoding one varint chunk sequence and its signed delta.
     */
    private int shift, result, b, dlat, dlng, len;
    private LatLng position;
    private String tiempo;
    private DecimalFormat df;
    private double total;
    private float totalTemp;


    /**
     * km, tiempo and total start empty or zero, so a failed fare lookup still yields a fare of
     * "0".
     */
    public MarcarPuntos(Distancia distancia){
        super();
        this.distancia=distancia;
        km=0;
        tiempo="";
        total=0;

    }


    @Override
    protected Void doInBackground(Void... params) {


        // The route runs from the hasta point to the desde point, the reverse of their order in
        // the distancia object, with metric units.
        parametros = dir+"origin="+distancia.getLatHasta()+","+distancia.getLngHasta()+"&destination="+distancia.getLatDesde()+","+distancia.getLngDesde()+"&sensor=false&units=metric&key="+keyApi;


        try {

            obj = new URL(parametros);

            con = (HttpURLConnection)obj.openConnection();
            con.setRequestMethod("GET");

            // rutas is rebuilt on each run, before the response code is checked.
            rutas= new ArrayList<Ruta>();
            responseCode = con.getResponseCode();

            if(responseCode==200){

                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                in.close();
                stateResp=response.toString();

                jsonObjectServer= new JSONObject(stateResp);

                //============================OBTENER LA RUTA TOTAL=======================================#
                jsonArrayRouter= jsonObjectServer.getJSONArray("routes");
                // Only the first route and its first leg are read; a reply with no routes throws
                // here and is handled by the outer catch, so nothing is drawn.
                jsonObjectBounds= jsonArrayRouter.getJSONObject(0);
                jsonArrayLegs= jsonObjectBounds.getJSONArray("legs");

                jsonObjectStep= jsonArrayLegs.getJSONObject(0);
                jsonObjectOrigen= jsonObjectStep.getJSONObject("start_location");
                jsonObjectDestino= jsonObjectStep.getJSONObject("end_location");
                jsonArraytStep= jsonObjectStep.getJSONArray("steps");
                jsonObjectDistancia=jsonObjectStep.getJSONObject("distance");
                jsonObjectDuracion=jsonObjectStep.getJSONObject("duration");
                jsonPolyLine= jsonObjectBounds.getJSONObject("overview_polyline");

                // getInt on the metre value, for example 5320 for a "5.3 km" route, which is the
                // figure later sent to the tariff endpoint.
                km=jsonObjectDistancia.getInt("value");
                tiempo=jsonObjectDuracion.getString("text");
                // Element 0 of rutas summarises the whole leg, using the coordinates stored in
                // distancia rather than the ones in the reply.
                rutas.add(new Ruta(
                        jsonObjectDistancia.getString("text"),jsonObjectDuracion.getString("text"),
                        new double[]{Double.parseDouble(distancia.getLatDesde()),Double.parseDouble(distancia.getLngDesde())},
                        new double[]{Double.parseDouble(distancia.getLatHasta()),Double.parseDouble(distancia.getLngHasta())}
                ));


                //============================OBTENER LOS PASOS DE LA RUTA=======================================#
                listaLatLgn= new ListaLatLgn(new ArrayList<LatLng>());
                // Each step then adds one Ruta with its own text distance, duration and start and
                // end coordinates, so rutas holds the step count plus one.
                for(int i=0; i<jsonArraytStep.length();i++){
                    jsonObjectStepStep= jsonArraytStep.getJSONObject(i);
                    jsonObjectOrigen= jsonObjectStepStep.getJSONObject("start_location");
                    jsonObjectDestino= jsonObjectStepStep.getJSONObject("end_location");
                    jsonObjectDistancia=jsonObjectStepStep.getJSONObject("distance");
                    jsonObjectDuracion=jsonObjectStepStep.getJSONObject("duration");
                    //================================PARA OBTENER LOS KM POR PASO=======================================
                    rutas.add(new Ruta(
                            jsonObjectDistancia.getString("text"),jsonObjectDuracion.getString("text"),
                            new double[]{jsonObjectOrigen.getDouble("lat"),jsonObjectOrigen.getDouble("lng")},
                            new double[]{jsonObjectDestino.getDouble("lat"),jsonObjectDestino.getDouble("lng")}
                    ));
                }
                //===========================================================================================
                decodePoly(jsonPolyLine.getString("points"));
                //Obtener el tarifario ideal
                try {

                    // The tariff request sends the length in metres, fixed tipo=1 and pasajeros=1,
                    // and the same origin and destination order as the route request.
                    obj = new URL(Parametros.getUrlTarifario()+"?km="+km+"&tipo=1&pasajeros=1&"+"origin="+distancia.getLatHasta()+","+distancia.getLngHasta()+"&destination="+distancia.getLatDesde()+","+distancia.getLngDesde());
                    con = (HttpURLConnection) obj.openConnection();
                    con.setRequestMethod("GET");

                    Log.e("Kms",Parametros.getUrlTarifario()+"?km="+km+"&tipo=1&pasajeros=1&"+"origin="+distancia.getLatHasta()+","+distancia.getLngHasta()+"&destination="+distancia.getLatDesde()+","+distancia.getLngDesde());
                    responseCode = con.getResponseCode();

                    if(responseCode==200){

                        in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        response = new StringBuffer();

                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();

                       stateResp=response.toString();
                       objectTarifario= new JSONObject(stateResp);
                        // cod 1 means a usable tariff, and the fare is base plus kilometres times
                        // standar. Example: 5320 m with standar 1.5 and base 3 gives 5.32 × 1.5 =
                        // 7.98, plus 3 = 10.98, which is later rounded to "11".
                        if(objectTarifario.getInt("cod")==1){
                          totalTemp=(((float)km/1000)*(float)objectTarifario.getDouble("standar") );
                          total=(float)objectTarifario.getDouble("base")+totalTemp;

                        }
                    }

                }catch (Exception error){
                    // Tariff errors are only logged; the route is still drawn with total left at
                    // 0.
                    Log.e("Km",""+error.getMessage());

                }


                // Drawing happens only if setHomePrincipalCliente was called before execution.
                if(homePrincipalCliente!=null){
                    homePrincipalCliente.dibujarPuntos(listaLatLgn,km,tiempo,String.valueOf(Math.round (total) ));

                }



            }

        }catch (Exception error){
            Log.e("Respuesta",""+error.getMessage());
        }

        return null;
    }

    /**
     * Decodes the encoded polyline format. Each character minus 63 yields 5 data bits, lowest
     * chunk first, and bit 0x20 means another chunk follows. An odd result is negative: 3 gives
     * ~(1) = -2, while 4 gives 2. Each decoded value is a delta added to the previous latitude or
     * longitude.
     */
    private void decodePoly(String encoded) {
        poly = new ArrayList<LatLng>();

        len = encoded.length();

        while (index < len) {
         shift = 0;
         result = 0;

            do {
                // There is no bounds check; a truncated string throws
                // StringIndexOutOfBoundsException, which the outer catch in doInBackground
                // handles.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                    shift += 5;
            } while (b >= 0x20);
            dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

        shift = 0;
        result = 0;
        do {
            b = encoded.charAt(index++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
        lng += dlng;

        // Dividing by 1e5 restores degrees, so a running lat of 1234567 becomes 12.34567.
        position = new LatLng((((double) lat / 1E5)),
                (((double) lng / 1E5)));
        listaLatLgn.getListado().add(position);
        }
    }

    /**
     * Sets the activity that receives the points, distance, time and fare; without it the route is
     * computed but never shown.
     */
    public void setHomePrincipalCliente(HomePrincipalCliente homePrincipal){
        this.homePrincipalCliente=homePrincipal;
    }



}
