/*
 * Checks the passenger map section with ShadowGeocoder: the centre's street address and sector
 * from the app's own lookups, which nearby taxis get markers, recentring on my location, dragging
 * the map, and picking a search suggestion. Each stage waits for settle first, so the label checks
 * see only the lookup started by that stage's gesture. The label moves from the original centre to
 * the dragged one, back to the original, then to the searched address.
 */
package com.dratato.tlopezvega;

import static com.dratato.tlopezvega.Pasajero.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowGeocoder;

/** P3: the map section, on a device whose Geocoder answers nothing: the app's web lookups fill in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoder.class)
public class MapaPasajeroTest {

    @Test
    public void centreAddressNearbyTaxisMyLocationAndAddressSearch() throws Exception {
        new Taxi(LAT + 0.005, LNG); // about 0.6 km north
        new Taxi(LAT + 0.05, LNG);  // about 5.6 km north, beyond Parametros.getKm()
        AppHost device = new AppHost("device-mapa");
        HomePrincipalCliente home = signIn(device);
        TextView label = home.findViewById(R.id.lblPreDirecion);
        device.waitFor("the centre's address", () -> label.getText().toString().equals("Calle 3 esq. Avenida 2"));
        assertEquals("Santo Domingo", HomePrincipalCliente.getTxtSectorTemp()); // the geocode answer's last locality/province
        GoogleMap map = HomePrincipalCliente.getMap();
        // Only the taxi about 0.6 km away gets a marker; the one about 5.6 km away must stay off
        // the map.
        device.waitFor("the near taxi", () -> has(MapProbe.markers(map), LAT + 0.005, LNG));
        assertFalse(has(MapProbe.markers(map), LAT + 0.05, LNG));

        device.settle(); // the map's lookups run one after another: each gesture waits for the earlier ones
        View mapa = home.getSupportFragmentManager().findFragmentByTag("1").getView();
        // A 200-pixel vertical drag from the centre of the map view moves the camera.
        AppHost.drag(mapa, mapa.getWidth() / 2f, mapa.getHeight() / 2f, 0, 200, false);
        // The label shows "Actualizando..." at once, before the new lookup answers.
        assertEquals("Actualizando...", label.getText().toString());
        device.waitFor("the new centre's address", () -> label.getText().toString().equals("Calle 5 esq. Avenida 2"));
        // The drag must have moved the target more than 0.0015° north of the starting latitude.
        assertTrue(map.getCameraPosition().target.latitude > LAT + 0.0015);

        device.settle();
        tap(home.findViewById(R.id.btnUbicacionClte));
        // The location button recentres the camera on LAT, LNG right away; the address follows
        // once the lookup ends.
        assertTrue(at(map.getCameraPosition().target, LAT, LNG));
        device.waitFor("the address back", () -> label.getText().toString().equals("Calle 3 esq. Avenida 2"));

        device.settle();
        tap(home.findViewById(R.id.imgBuscarDireccion));
        assertEquals(View.VISIBLE, home.findViewById(R.id.loutBuscadorDinamico).getVisibility());
        AutoCompleteTextView search = home.findViewById(R.id.txtDirDinamica);
        search.setText("Calle 7 esq. Avenida 4");
        // The typed text must give exactly one suggestion.
        device.waitFor("a suggestion", () -> search.getAdapter().getCount() == 1);
        pick(search, 0);
        device.pump();
        // Picking it moves the camera to the suggestion's coordinates and hides the search panel.
        assertTrue(at(map.getCameraPosition().target, 18.456856, -69.971096));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.loutBuscadorDinamico).getVisibility());
        device.waitFor("the picked address", () -> label.getText().toString().equals("Calle 7 esq. Avenida 4"));
    }
}
