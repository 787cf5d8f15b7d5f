package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.design.widget.NavigationView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D4's rules: which requests become offers, and what closes an offer besides the driver's answer. */
@RunWith(RobolectricTestRunner.class)
public class DriverOfferRulesTest {

    @Test
    public void offersFollowTypeDistanceAvailabilityAndCloseWhenRejectedTakenCancelledOrStale() throws Exception {
        int unidad = StandIn.driver("clave8", "Carro");
        final AppHost device = new AppHost("driver-rules");
        device.fix(18.4510, -69.9760);
        HomePrincipalTaxista home = DriverSteps.signIn(device, unidad, "clave8");
        DriverSteps.Passenger p = new DriverSteps.Passenger("rules-p");
        DriverSteps.Passenger q = new DriverSteps.Passenger("rules-q");

        // Not offered: another vehicle type, a pickup beyond the offer's km, a unit set unavailable.
        p.request(18.4520, -69.9770, "Jeepeta", 2);
        p.request(18.5500, -69.9770, "Lejos", 1);
        NavigationView menu = home.findViewById(R.id.navViewTaxista);
        menu.getHeaderView(0).findViewById(R.id.tgBtnDisponible).performClick();
        final int noDisponible = p.request(18.4520, -69.9770, "No disponible", 1);
        device.waitFor("the offer delivered", () -> StandIn.logged("{\"accion\":\"clteTaxista\",\"id_solicitud\":" + noDisponible + ",") != null);
        Thread.sleep(500); // the driver's socket thread looks at it meanwhile
        menu.getHeaderView(0).findViewById(R.id.tgBtnDisponible).performClick();
        int uno = p.request(18.4690, -69.9760, "Uno", 1); // about 2 km: within the offer's 3 km
        p.hears("idSerRecxxz", "idServicio", uno);
        offerShows(device, "Uno");
        assertEquals("1|Uno", device.row("select count(*), group_concat(sector) from tb_solicitudes_tax"));

        // Rejected: canxidSer, then the next pending offer shows.
        int dos = q.request(18.4530, -69.9780, "Dos", 1);
        q.hears("idSerRecxxz", "idServicio", dos);
        DriverSteps.tap(device, R.id.btnCancelar);
        device.waitFor("canxidSer", () -> StandIn.logged("canxidSer from [D", "{\"idServicio\":" + uno + ",\"unidad\":" + unidad + "}") != null);
        assertEquals("3", device.row("select estado from tb_solicitudes_tax where serv_id = ?", "" + uno));
        offerShows(device, "Dos");

        // Taken by another driver: the offer closes.
        int otro = StandIn.driver("otra", "Carro");
        StandIn.Device other = new StandIn.Device("solicitudN");
        other.say("solicitudN", new JSONObject().put("accion", "verificarSolicitud").put("servicio", dos).put("imeiTax", "other-driver")
                .put("taxi", otro).put("lat", 18.45).put("lng", -69.97).put("idTax", 0));
        device.waitFor("the offer closed", () -> AppHost.latestDialog() == null);
        assertEquals("3", device.row("select estado from tb_solicitudes_tax where serv_id = ?", "" + dos));

        // Cancelled by the passenger: the offer closes.
        int tres = p.request(18.4520, -69.9770, "Tres", 1);
        offerShows(device, "Tres");
        p.say("rlunt", new JSONObject().put("idServ", tres).put("tipo", 1).put("lat", "18.452").put("lng", "-69.977"));
        device.waitFor("the offer closed", () -> AppHost.latestDialog() == null);
        assertEquals("0", device.row("select estado from tb_solicitudes_tax where serv_id = ?", "" + tres));

        // In the background an offer is a notification; opening the app clears it and shows the offer.
        device.background();
        int cuatro = q.request(18.4530, -69.9780, "Cuatro", 1);
        q.hears("idSerRecxxz", "idServicio", cuatro);
        device.waitFor("the notification", () -> device.notifications().equals(Collections.singletonList("Nuevo servicio: Cuatro")));
        device.foreground();
        assertEquals(Collections.emptyList(), device.notifications());
        offerShows(device, "Cuatro");
        DriverSteps.tap(device, R.id.btnCancelar);

        // An offer received more than a minute ago no longer shows.
        device.background();
        int cinco = p.request(18.4520, -69.9770, "Cinco", 1);
        p.hears("idSerRecxxz", "idServicio", cinco);
        device.exec("update tb_solicitudes_tax set fecha = datetime('now', 'localtime', '-61 seconds') where serv_id = ?", cinco);
        device.foreground();
        assertNull(device.screenText(), AppHost.latestDialog());
    }

    private static void offerShows(final AppHost device, final String sector) {
        device.waitFor("the offer " + sector, () -> AppHost.latestDialog() != null && device.screenText().contains("Nueva solicitud\n" + sector + "\n"));
    }
}
