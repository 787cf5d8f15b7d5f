package com.dratato.tlopezvega;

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
        Pasajero.Taxi taxi = new Pasajero.Taxi(Pasajero.LAT + 0.003, Pasajero.LNG, "solicitudN");
        AppHost device = new AppHost("device-destino");
        HomePrincipalCliente home = Pasajero.signIn(device);
        TextView label = home.findViewById(R.id.lblPreDirecion);
        device.waitFor("the centre's address", () -> label.getText().toString().equals("Calle 3 esq. Avenida 2"));

        Pasajero.tap(home.findViewById(R.id.imgDestino));
        device.waitFor("the destination screen", () -> home.getSupportFragmentManager().findFragmentByTag("001") != null);
        Fragment destino = home.getSupportFragmentManager().findFragmentByTag("001");
        GoogleMap map = Pasajero.map((SupportMapFragment) destino.getChildFragmentManager().findFragmentById(R.id.mapPrincipalCliente));
        device.waitFor("A at the centre", () -> MapProbe.markers(map).size() == 1);
        assertTrue(Pasajero.at(MapProbe.markers(map).get(0), Pasajero.LAT, Pasajero.LNG));
        View wrapper = destino.getView();

        Pasajero.drag(wrapper, wrapper.getWidth() / 2f, wrapper.getHeight() / 2f - 60, 0, 0, true);
        device.waitFor("B and the route", () -> MapProbe.markers(map).size() == 2 && MapProbe.lines(map).size() == 1);
        Marker a = MapProbe.markerObjects(map).get(0), b = MapProbe.markerObjects(map).get(1);
        assertTrue(b.getPosition().latitude > Pasajero.LAT + 0.0005);
        estimate(device, home, a, b);

        float[] at = Pasajero.pixel(map, wrapper, b.getPosition().latitude, b.getPosition().longitude);
        Pasajero.drag(wrapper, at[0], at[1], 100, 0, true);
        device.pump();
        assertTrue(b.getPosition().longitude > Pasajero.LNG + 0.0005);
        estimate(device, home, a, b);

        at = Pasajero.pixel(map, wrapper, Pasajero.LAT, Pasajero.LNG);
        Pasajero.drag(wrapper, at[0], at[1], -80, 0, true);
        device.pump();
        assertTrue(a.getPosition().longitude < Pasajero.LNG - 0.0005);
        estimate(device, home, a, b);

        AutoCompleteTextView search = destino.getView().findViewById(R.id.txtDirDinamica);
        device.focus();
        search.setText("Calle 9 esq. Avenida 2");
        device.waitFor("a suggestion", () -> search.getAdapter().getCount() == 1);
        Pasajero.pick(search, 0);
        device.pump();
        assertTrue(Pasajero.at(b.getPosition(), 18.458856, -69.973096));
        estimate(device, home, a, b);
        assertEquals(1, MapProbe.lines(map).size());

        LatLng origen = a.getPosition();
        Pasajero.tap(destino.getView().findViewById(R.id.btnLyoutPedir));
        device.waitFor("the request dialog on the map section", () -> Pasajero.inDialog(R.id.imgBasico) != null
                && home.getSupportFragmentManager().findFragmentByTag("1") != null);
        device.waitFor("the map at the origin", () -> Pasajero.at(HomePrincipalCliente.getMap().getCameraPosition().target, origen.latitude, origen.longitude));
        ((EditText) Pasajero.inDialog(R.id.txtDireccion)).setText("Calle 3 esq. Avenida 1. ");
        Pasajero.tap(Pasajero.inDialog(R.id.btnAceptar));
        device.waitFor("the address confirmation", () -> Pasajero.inDialog(R.id.txtDireccionActual) != null);
        Pasajero.tap(Pasajero.inDialog(R.id.txtDireccionActual).getRootView().findViewById(R.id.btnAceptar));
        JSONObject offer = taxi.device.next("solicitudN");
        assertTrue(Pasajero.at(new LatLng(offer.getDouble("lat"), offer.getDouble("lng")), origen.latitude, origen.longitude));
        assertTrue(Pasajero.at(new LatLng(offer.getDouble("destino_lat"), offer.getDouble("destino_lng")), 18.458856, -69.973096));
    }

    /** The route, km, time and total shown for A and B are the directions stand-in's and getKm.php's. */
    private static void estimate(AppHost device, HomePrincipalCliente home, Marker a, Marker b) throws Exception {
        JSONObject leg = Pasajero.get("https://maps.googleapis.com/maps/api/directions/json?origin=" + b.getPosition().latitude + ","
                + b.getPosition().longitude + "&destination=" + a.getPosition().latitude + "," + a.getPosition().longitude)
                .getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
        int metres = leg.getJSONObject("distance").getInt("value");
        String km = new DecimalFormat("#.#").format(metres / 1000f) + " km";
        String total = String.valueOf(Pasajero.get(StandIn.APP + "getKm.php?km=" + metres + "&tipo=1").getLong("total"));
        device.waitFor("the estimate " + km + " " + total, () -> ((TextView) home.findViewById(R.id.txtKm)).getText().toString().equals(km)
                && ((TextView) home.findViewById(R.id.txtTotal)).getText().toString().equals(total));
        assertEquals(leg.getJSONObject("duration").getString("text"), ((TextView) home.findViewById(R.id.txtTiempo)).getText().toString());
    }
}
