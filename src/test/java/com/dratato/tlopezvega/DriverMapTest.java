/*
 * Checks the driver's map section after a real sign-in. The fixed GPS point sets the address
 * label, the single marker and the camera, and btnUbicacionActual brings the camera back after a
 * pan. The test then wakes the Servicio$EstadoPosicion thread through DriverSteps.elapse, so the
 * unit's position and availability reach taxistas_cerca.php at once. Between reports it toggles
 * tgBtnDisponible and checks the local taxista row. Last, it closes the engine under
 * SocketAppTaxista's socket and expects imgConexion to turn red and then green again.
 */
package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;

import io.socket.client.Manager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D3: the driver's map section, the connection indicator and the unit's reports. */
@RunWith(RobolectricTestRunner.class)
public class DriverMapTest {

    @Test
    public void theMapShowsTheTaxiWhereItIsAndTheUnitReportsItsPositionAndAvailability() throws Exception {
        // Registers a driver of vehicle "Carro" with StandIn; the returned unit number is the user
        // name for sign-in.
        int unidad = StandIn.driver("clave3", "Carro");
        final AppHost device = new AppHost("driver-map");
        device.fix(18.4530, -69.9720); // "Calle 3 esq. Avenida 3" on the stand-in's street grid
        final HomePrincipalTaxista home = DriverSteps.signIn(device, unidad, "clave3");
        // Fixed again after sign-in, so the home screen, now listening, receives the point.
        device.fix(18.4530, -69.9720);

        final TextView address = home.findViewById(R.id.lblPreDirecion);
        device.waitFor("the address of the position", () -> address.getText().toString().equals("Calle 3 esq. Avenida 3"));
        GoogleMap map = HomePrincipalTaxista.getMap();
        // Exactly one marker, the taxi, on the fixed point.
        assertEquals("[lat/lng: (18.453,-69.972)]", MapProbe.markers(map).toString());
        assertEquals("lat/lng: (18.453,-69.972)", map.getCameraPosition().target.toString());

        // The driver drags the map away, then taps "my location".
        View screen = home.getWindow().getDecorView();
        // Pans the map away from the taxi so the camera target no longer matches the fix.
        AppHost.drag(screen, screen.getWidth() / 2f, screen.getHeight() / 2f, -150, 200, false);
        device.pump();
        assertNotEquals("lat/lng: (18.453,-69.972)", map.getCameraPosition().target.toString());
        home.findViewById(R.id.btnUbicacionActual).performClick();
        // The recentre happens inside the click itself, so no pump is needed before the check.
        assertEquals("lat/lng: (18.453,-69.972)", map.getCameraPosition().target.toString());

        // The service reports the unit's position and availability (edoTS) to the stand-in.
        final String here = "{\"lat\":\"18.453\",\"lng\":\"-69.972\"}";
        // Interrupts the sleeping reporter thread so its report goes out now instead of after its
        // interval.
        DriverSteps.elapse("servicio.Servicio$EstadoPosicion");
        device.waitFor("the position reported", () -> DriverSteps.availableTaxis().contains(here));
        ToggleButton disponible = ((NavigationView) home.findViewById(R.id.navViewTaxista)).getHeaderView(0)
                .findViewById(R.id.tgBtnDisponible);
        disponible.performClick();
        // The toggle writes availability to the local SQLite taxista row of the signed-in driver:
        // 0 when off, 1 when on.
        assertEquals("0", device.row("select estado from taxista where activo = 1"));
        DriverSteps.elapse("servicio.Servicio$EstadoPosicion");
        // Once the unit is reported unavailable, it drops out of the list that taxistas_cerca.php
        // returns.
        device.waitFor("the unit reported unavailable", () -> !DriverSteps.availableTaxis().contains(here));
        disponible.performClick();
        assertEquals("1", device.row("select estado from taxista where activo = 1"));
        // A new fix must update both the address label and, after the next report, the reported
        // position.
        device.fix(18.4540, -69.9730);
        device.waitFor("the new position's address", () -> address.getText().toString().equals("Calle 4 esq. Avenida 2"));
        DriverSteps.elapse("servicio.Servicio$EstadoPosicion");
        device.waitFor("the new position reported available",
                () -> DriverSteps.availableTaxis().contains("{\"lat\":\"18.454\",\"lng\":\"-69.973\"}"));

        // The connection indicator follows the socket: the connection drops, then comes back.
        final View dot = home.findViewById(R.id.imgConexion);
        device.waitFor("the green dot", () -> shadowOf(dot.getBackground()).getCreatedFromResId() == R.drawable.punto_verde);
        // Reflection on the socket.io Manager's private engine field reaches the engine.io socket,
        // and closing it drops the connection from outside the app. The test then expects the red
        // dot, and the green dot again once the client reconnects by itself.
        Field engine = Manager.class.getDeclaredField("engine");
        engine.setAccessible(true);
        ((io.socket.engineio.client.Socket) engine.get(socket.SocketAppTaxista.getSocket().io())).close();
        device.waitFor("the red dot", () -> shadowOf(dot.getBackground()).getCreatedFromResId() == R.drawable.punto_rojo);
        device.waitFor("the green dot again", () -> shadowOf(dot.getBackground()).getCreatedFromResId() == R.drawable.punto_verde);
    }
}
