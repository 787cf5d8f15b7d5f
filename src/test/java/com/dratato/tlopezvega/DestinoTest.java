/*
 * Drives the passenger's destination screen under Robolectric, from sign-in through the taxi
 * request. The test opens the screen from imgDestino, finds its fragment by tag "001", and reads
 * markers and polylines from the embedded map through MapProbe. Each change to A or B (long press,
 * drag, picked suggestion) is followed by estimate. That helper rebuilds the expected km, time and
 * total from the same StandIn endpoints and waits for the screen to show them. The run ends by
 * requesting a taxi and checking that the offer the Taxi receives on "solicitudN" carries A as
 * origin and the picked address as destination.
 */
package com.dratato.tlopezvega;

import static com.dratato.tlopezvega.Pasajero.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.DecimalFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P6: the destination screen's A and B, route and estimate, and the request made from it. */
@RunWith(RobolectricTestRunner.class)
public class DestinoTest {

    @Test
    public void pointsRouteEstimateAndRequestWithOriginAndDestination() throws Exception {
        // The Taxi sits 0.003 degrees of latitude north of the centre, about 330 m, and listens on
        // "solicitudN" so it can read the offer at the end of the test.
        Taxi taxi = new Taxi(LAT + 0.003, LNG, "solicitudN");
        AppHost device = new AppHost("device-destino");
        HomePrincipalCliente home = signIn(device);
        device.settle();
        tap(home.findViewById(R.id.imgDestino));
        // The screen is a fragment added with tag "001"; waiting lets that transaction commit
        // before the next line looks it up.
        device.waitFor("the destination screen", () -> home.getSupportFragmentManager().findFragmentByTag("001") != null);
        Fragment destino = home.getSupportFragmentManager().findFragmentByTag("001");
        GoogleMap map = MapProbe.map((SupportMapFragment) destino.getChildFragmentManager().findFragmentById(R.id.mapPrincipalCliente));
        // At first only A exists, placed on the start point LAT, LNG.
        device.waitFor("A at the centre", () -> MapProbe.markers(map).size() == 1);
        assertTrue(at(MapProbe.markers(map).get(0), LAT, LNG));
        View wrapper = destino.getView();
        TextView labelA = wrapper.findViewById(R.id.lblPreDirecion);
        AutoCompleteTextView search = wrapper.findViewById(R.id.txtDirDinamica);
        device.waitFor("A's address", () -> labelA.getText().toString().equals("Calle 3 esq. Avenida 2"));
        float x = wrapper.getWidth() / 2f, y = wrapper.getHeight() / 2f; // A, at the centre; the camera stays put

        AppHost.drag(wrapper, x, y - 60, 0, 0, true); // a long press north of A
        device.waitFor("B and the route", () -> MapProbe.markers(map).size() == 2 && MapProbe.lines(map).size() == 1);
        Marker a = MapProbe.markerObjects(map).get(0), b = MapProbe.markerObjects(map).get(1);
        // A press 60 px above the centre must land more than 0.0005 degrees north of A.
        assertTrue(b.getPosition().latitude > LAT + 0.0005);
        // The search field shows B's address, compared with the first address component the
        // geocode answer from StandIn gives for B.
        device.waitFor("B's address", () -> search.getText().toString().equals(street(b.getPosition())));
        estimate(device, home, a, b);

        AppHost.drag(wrapper, x, y - 60, 100, 0, true); // B dragged east
        // Runs pending main-thread work so the marker's new position can be read.
        device.pump();
        assertTrue(b.getPosition().longitude > LNG + 0.0005);
        device.waitFor("B's new address", () -> search.getText().toString().equals(street(b.getPosition())));
        estimate(device, home, a, b);

        AppHost.drag(wrapper, x, y, -80, 0, true); // A dragged west
        device.pump();
        assertTrue(a.getPosition().longitude < LNG - 0.0005);
        device.waitFor("A's new address", () -> labelA.getText().toString().equals(street(a.getPosition())));
        estimate(device, home, a, b);

        search.setText("Calle 9 esq. Avenida 2");
        device.waitFor("a suggestion", () -> search.getAdapter().getCount() == 1);
        pick(search, 0);
        device.pump();
        // Picking the suggestion moves B to the point that StandIn's geocode gives for that
        // address.
        assertTrue(at(b.getPosition(), 18.458856, -69.973096));
        device.waitFor("the found address", () -> search.getText().toString().equals("Calle 9 esq. Avenida 2"));
        estimate(device, home, a, b);
        // Each re-route replaces the line, so after four changes there is still exactly one
        // polyline.
        assertEquals(1, MapProbe.lines(map).size());

        // Saved before the request, because the camera and the offer are compared with it
        // afterwards.
        LatLng origen = a.getPosition();
        tap(wrapper.findViewById(R.id.btnLyoutPedir));
        device.waitFor("the request dialog on the map section", () -> inDialog(R.id.imgBasico) != null
                && home.getSupportFragmentManager().findFragmentByTag("1") != null);
        device.waitFor("the map at the origin", () -> at(HomePrincipalCliente.getMap().getCameraPosition().target, origen.latitude, origen.longitude));
        // The request dialog starts with A's street followed by ". ".
        assertEquals(street(origen) + ". ", ((EditText) inDialog(R.id.txtDireccion)).getText().toString());
        tap(inDialog(R.id.btnAceptar));
        device.waitFor("the address confirmation", () -> inDialog(R.id.txtDireccionActual) != null);
        // Both dialogs own a btnAceptar; going through the root view of txtDireccionActual taps
        // the confirmation's button.
        tap(inDialog(R.id.txtDireccionActual).getRootView().findViewById(R.id.btnAceptar));
        JSONObject offer = taxi.device.next("solicitudN");
        assertTrue(at(new LatLng(offer.getDouble("lat"), offer.getDouble("lng")), origen.latitude, origen.longitude)
                && at(new LatLng(offer.getDouble("destino_lat"), offer.getDouble("destino_lng")), 18.458856, -69.973096));
    }

    /** The first line of the geocode stand-in's address for a point. */
    private static String street(LatLng point) throws Exception {
        return new JSONObject(StandIn.get("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + point.latitude + "," + point.longitude))
                .getJSONArray("results").getJSONObject(0).getJSONArray("address_components").getJSONObject(0).getString("long_name");
    }

    /** The route, km, time and total shown for A and B are the directions stand-in's and getKm.php's. */
    private static void estimate(AppHost device, HomePrincipalCliente home, Marker a, Marker b) throws Exception {
        // Asks for the route from B to A and keeps the first leg of the first route.
        JSONObject leg = new JSONObject(StandIn.get("https://maps.googleapis.com/maps/api/directions/json?origin=" + b.getPosition().latitude + ","
                + b.getPosition().longitude + "&destination=" + a.getPosition().latitude + "," + a.getPosition().longitude))
                .getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
        int metres = leg.getJSONObject("distance").getInt("value");
        // Metres become km with at most one decimal: 2000 m gives "2 km" and 1500 m gives "1.5
        // km".
        String km = new DecimalFormat("#.#").format(metres / 1000f) + " km";
        // The total is what getKm.php returns for those metres with tipo=1, read as a whole
        // number.
        String total = String.valueOf(new JSONObject(StandIn.get(StandIn.APP + "getKm.php?km=" + metres + "&tipo=1")).getLong("total"));
        device.waitFor("the estimate " + km + " " + total, () -> ((TextView) home.findViewById(R.id.txtKm)).getText().toString().equals(km)
                && ((TextView) home.findViewById(R.id.txtTotal)).getText().toString().equals(total));
        // The time is read once km and total match, with no wait of its own.
        assertEquals(leg.getJSONObject("duration").getString("text"), ((TextView) home.findViewById(R.id.txtTiempo)).getText().toString());
    }
}
