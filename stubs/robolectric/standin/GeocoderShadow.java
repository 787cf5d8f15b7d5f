// Stand-in for the device's geocoding provider (on a phone, android.location.Geocoder is backed by
// Google's geocoding service, which can't be had here). A Robolectric shadow, registered for every
// run in src/test/resources/robolectric.properties: it asks the geocode service on
// maps.googleapis.com, which the hosts file points at the stand-in in stubs/server, and turns its
// results into Addresses: one address line per part of the formatted address, sub-locality,
// locality, latitude and longitude.
package standin;

import android.location.Address;
import android.location.Geocoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocoderShadow {

    private static final String SERVICE = "http://maps.googleapis.com/maps/api/geocode/json?";

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return geocode("latlng=" + latitude + "," + longitude, maxResults);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return geocode("address=" + URLEncoder.encode(locationName, "UTF-8"), maxResults);
    }

    private static List<Address> geocode(String query, int maxResults) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(SERVICE + query).openConnection();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
            in.transferTo(body);
        } finally {
            con.disconnect();
        }
        List<Address> lista = new ArrayList<>();
        try {
            JSONArray results = new JSONObject(body.toString("UTF-8")).getJSONArray("results");
            for (int i = 0; i < results.length() && lista.size() < maxResults; i++) {
                JSONObject result = results.getJSONObject(i);
                Address address = new Address(Locale.getDefault());
                String[] lineas = result.getString("formatted_address").split(", ");
                for (int l = 0; l < lineas.length; l++) address.setAddressLine(l, lineas[l]);
                JSONArray componentes = result.getJSONArray("address_components");
                for (int c = 0; c < componentes.length(); c++) {
                    JSONObject componente = componentes.getJSONObject(c);
                    String tipos = componente.getJSONArray("types").toString();
                    if (tipos.contains("\"sublocality\"")) address.setSubLocality(componente.getString("long_name"));
                    else if (tipos.contains("\"locality\"")) address.setLocality(componente.getString("long_name"));
                }
                JSONObject punto = result.getJSONObject("geometry").getJSONObject("location");
                address.setLatitude(punto.getDouble("lat"));
                address.setLongitude(punto.getDouble("lng"));
                lista.add(address);
            }
        } catch (JSONException e) {
            throw new IOException("geocode: " + e.getMessage(), e);
        }
        return lista;
    }
}
