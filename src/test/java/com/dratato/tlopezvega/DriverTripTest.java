/*
 * Runs one accepted trip from the driver's arrival to the fare screen, checking what the passenger
 * hears at each status button and what the map draws. Location fixes set with device.fix before
 * each step become the trip's route, so their order sets both the recorrido sent to the passenger
 * and the polyline. Closing the fare returns the unit to estado 1, marks the trip 7, empties
 * chat_ope, and makes the unit report its last fix as available.
 */
package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D5: the accepted trip from "Estoy aqui" to the fare, as the passenger sees it too; the next trip starts without its chat. */
@RunWith(RobolectricTestRunner.class)
public class DriverTripTest {

    @Test
    public void theTripsStepsReachThePassengerAndTheFareShowsAtTheEnd() throws Exception {
        int unidad = StandIn.driver("clave5", "Carro");
        final AppHost device = new AppHost("driver-trip");
        device.fix(18.4499, -69.9751);
        HomePrincipalTaxista home = DriverSteps.signIn(device, unidad, "clave5");
        device.fix(18.4510, -69.9760);
        DriverSteps.Passenger passenger = new DriverSteps.Passenger("trip-passenger");
        int id = DriverSteps.accept(device, passenger, 18.4520, -69.9770, "Sector NM");
        // Accepting alone already notifies the passenger on ntfnrc with tp 4.
        passenger.hears("ntfnrc", "tp", 4);
        passenger.say("wpopzx", new JSONObject().put("idServ", id).put("msj", "Estoy en la puerta").put("hora", "09:00 AM").put("tipo", 1));
        device.waitFor("the passenger's message stored", () -> "1".equals(device.row("select count(*) from chat_ope")));

        // This fix is the pickup point and becomes the first point of the route and its first
        // marker; the earlier fixes at 18.4499 and 18.4510 are not part of the route.
        device.fix(18.4520, -69.9770);
        home.findViewById(R.id.btnEstoyAqui).performClick();
        passenger.hears("ntfnrc", "ms", "El taxista ya llegó.");
        home.findViewById(R.id.btnEstatusTaxistaAbordar).performClick();
        DriverSteps.tap(device, R.id.btnAceptar);
        passenger.hears("ntfnrc", "ms", "Pasajero abordo.");
        Intent navigation = DriverSteps.mapsNavigatesTo(device, "18.4600,-69.9800"); // the passenger's destination
        home.findViewById(R.id.btnNavegacionAbordo).performClick();
        AppHost.latestDialog().findViewById(R.id.btnAceptar).performClick(); // Maps is not the app's: taken before pumping
        assertEquals(navigation.getDataString(), shadowOf(device.app).getNextStartedActivity().getDataString());
        device.pump();
        home.findViewById(R.id.btnEstatusTaxistaInicialViaje).performClick();
        DriverSteps.tap(device, R.id.btnAceptar);
        passenger.hears("ntfnrc", "ms", "Viaje iniciado.");
        // After "Viaje iniciado" the active driver row holds estado 5.
        assertEquals("5", device.row("select estado from taxista where activo = 1"));

        // These two fixes make the L-shaped route: 0.004° north, then 0.003° west at the same
        // latitude.
        device.fix(18.4560, -69.9770);
        device.fix(18.4560, -69.9800);
        home.findViewById(R.id.btnEstatusTaxistaTerminar).performClick();
        DriverSteps.tap(device, R.id.btnAceptar);
        // The recorrido lists the pickup fix and both later fixes in order, with trailing zeros
        // dropped (18.4560 becomes 18.456).
        JSONObject fare = passenger.hears("fnsercx", "recorrido",
                "[{\"lat\":18.452,\"lng\":-69.977},{\"lat\":18.456,\"lng\":-69.977},{\"lat\":18.456,\"lng\":-69.98}]");
        assertEquals("0.8 km", fare.getString("km"));
        device.waitFor("the fare", () -> device.screenText().contains("Servicio terminado"));
        // The amount is the base plus distance times rate: 100 + 0.8 × 30 = 124.
        assertTrue(device.screenText(), device.screenText().contains("Fecha\n" + fare.getString("fecha") + "\nDistancia\n0.8 km\nIncluye\n"
                + "Tarifa base RD$ 100, 0.8 km x RD$ 30\nMonto\n124\nAceptar"));
        Fragment section = home.getSupportFragmentManager().findFragmentByTag("1");
        GoogleMap route = MapProbe.map((SupportMapFragment) section.getChildFragmentManager().findFragmentById(R.id.mapRecorridoTaxista));
        assertEquals("[[lat/lng: (18.452,-69.977), lat/lng: (18.456,-69.977), lat/lng: (18.456,-69.98)]]", MapProbe.lines(route).toString());
        // Markers sit only on the first and last route points, not on the middle corner.
        assertEquals("[lat/lng: (18.452,-69.977), lat/lng: (18.456,-69.98)]", MapProbe.markers(route).toString());

        // Closing the fare makes the unit available again, on the device and in its reports.
        DriverSteps.tap(device, R.id.btnAceptar);
        assertEquals("1", device.row("select estado from taxista where activo = 1"));
        assertEquals("7", device.row("select estado from tb_solicitudes_tax where serv_id = ?", "" + id));
        // Closing the fare also empties chat_ope, so the next trip's chat starts with no rows.
        assertEquals("the next trip's chat starts empty", "0", device.row("select count(*) from chat_ope"));
        DriverSteps.elapse("servicio.Servicio$EstadoPosicion");
        // After elapse for Servicio$EstadoPosicion, the available-taxi list must carry the last
        // fix as strings.
        device.waitFor("the unit reported available",
                () -> DriverSteps.availableTaxis().contains("{\"lat\":\"18.456\",\"lng\":\"-69.98\"}"));
    }
}
