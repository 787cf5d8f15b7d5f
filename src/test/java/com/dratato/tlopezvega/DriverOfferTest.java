/*
 * Plays a passenger through DriverSteps.Passenger against a driver signed in on the app, then
 * follows the offer through the driver's dialogs. The request's idSerRecxxz and solicitudN
 * messages must name this driver's unit. The driver accepts twice, first the offer and then the
 * "Servicio asignado." answer. Afterwards the local row must hold the passenger's data with estado
 * 1, ntfnrc must send "Taxista avanzando.", and the home screen must show lyoutAceptado with the
 * route to the pickup.
 */
package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;

import java.util.List;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D4: a passenger's request reaches the driver as an offer; the driver accepts it. */
@RunWith(RobolectricTestRunner.class)
public class DriverOfferTest {

    @Test
    public void anOfferNearbyIsSeenAcceptedAndLeadsToThePassenger() throws Exception {
        int unidad = StandIn.driver("clave4", "Carro");
        final AppHost device = new AppHost("driver-offer");
        device.fix(18.4499, -69.9751);
        final HomePrincipalTaxista home = DriverSteps.signIn(device, unidad, "clave4");
        // The taxi's point after sign-in; it becomes the first marker and the start of the route.
        device.fix(18.4510, -69.9760);

        DriverSteps.Passenger passenger = new DriverSteps.Passenger("offer-passenger");
        // The pickup lies 0.001 degrees north and west of the taxi and asks for vehicle type 1.
        int id = passenger.request(18.4520, -69.9770, "Sector NM", 1);
        passenger.hears("idSerRecxxz", "unidad", unidad);
        device.waitFor("the offer", () -> AppHost.latestDialog() != null);
        assertTrue(device.screenText(), device.screenText().contains("Nueva solicitud\nSector NM\nRechazar\nAceptar"));

        DriverSteps.tap(device, R.id.btnAceptar);
        device.waitFor("the dispatch's answer", () -> device.screenText().contains("Servicio asignado."));
        passenger.hears("solicitudN", "unidad", unidad);
        // The accepted service is stored locally with the passenger's name and phone and estado 1.
        assertEquals("Ana Perez|8095551234|1", device.row("select cliente, telefono, estado from tb_solicitudes_tax where serv_id = ?", "" + id));

        DriverSteps.tap(device, R.id.btnAceptar);
        passenger.hears("ntfnrc", "ms", "Taxista avanzando.");
        assertEquals(View.VISIBLE, home.findViewById(R.id.lyoutAceptado).getVisibility());
        assertTrue(device.screenText(), device.screenText().contains("Ana Perez\nCalle 2 esq. Avenida 1. Casa azul\nFrente al parque\nAbordo"));
        final GoogleMap map = HomePrincipalTaxista.getMap();
        // Two markers in order: the taxi first, then the pickup.
        assertEquals("[lat/lng: (18.451,-69.976), lat/lng: (18.452,-69.977)]", MapProbe.markers(map).toString());
        device.waitFor("the route to the passenger", () -> MapProbe.lines(map).size() == 1);
        List<LatLng> route = MapProbe.lines(map).get(0);
        // The route runs from the taxi at its first point to the pickup at its last.
        assertEquals("lat/lng: (18.451,-69.976)", route.get(0).toString());
        assertEquals("lat/lng: (18.452,-69.977)", route.get(route.size() - 1).toString());
    }
}
