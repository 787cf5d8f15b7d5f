package com.dratato.tlopezvega;

import static com.dratato.tlopezvega.SignInPassengerTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ConexionHttp;

/** The empty case runs first: the resend leaves the 60-s search countdown holding AsyncTask's serial executor. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistorialClienteTest {

    /** A finished trip on the stand-in, played by the passenger's and a driver's devices; rated 4. */
    private static void pastTrip(String passengerId, String direccion) throws Exception {
        int unidad = StandIn.driver("clave9", "Carro");
        int driverId = StandIn.post("lg_system.php", "usuario=" + unidad + "&clave=clave9&tipo=2&imei=tel-taxista&modo=1")
                .getJSONObject("data").getInt("id");
        StandIn.Device passenger = new StandIn.Device("solicitudN", "fnsercx");
        StandIn.Device driver = new StandIn.Device("solicitudN");
        try {
            passenger.say("usrTipo", new JSONObject().put("idr", passengerId).put("tpo", "1").put("uni", 0).put("imei", "tel-viejo"));
            driver.say("usrTipo", new JSONObject().put("idr", String.valueOf(driverId)).put("tpo", "2").put("uni", String.valueOf(unidad))
                    .put("imei", "tel-taxista"));
            passenger.say("solicitudN", new JSONObject().put("accion", "solicitud").put("usuario_id", passengerId)
                    .put("direccion", direccion).put("sector", "Zona Colonial").put("ref", "").put("lat", "18.4725")
                    .put("lng", "-69.8837").put("latDestino", "0.0").put("lngDestino", "0.0").put("imei", "tel-viejo")
                    .put("tipoVeh", "1").put("cant_mini", "1"));
            int servicio = passenger.next("solicitudN").getInt("id_solicitud");
            driver.say("solicitudN", new JSONObject().put("accion", "verificarSolicitud").put("servicio", servicio)
                    .put("imeiTax", "tel-taxista").put("taxi", unidad).put("lat", 18.47).put("lng", -69.88).put("idTax", driverId));
            assertEquals(1, driver.next("solicitudN").getInt("resultado"));
            driver.say("fnsercx", new JSONObject().put("servicio", servicio).put("taxi", unidad).put("lat", 18.48).put("lng", -69.89)
                    .put("idTax", driverId));
            passenger.next("fnsercx");
            passenger.say("srkng", new JSONObject().put("idserv", servicio).put("cnf", 4));
        } finally {
            passenger.close();
            driver.close();
        }
    }

    @Test
    public void historyListsPastTripsShowsTheDetailAndSendsOneAgain() throws Exception {
        String email = StandIn.passenger("secreta1");
        String id = StandIn.post("lg_system.php", "usuario=" + email + "&clave=secreta1&tipo=1&imei=tel-viejo&modo=1").getString("id");
        pastTrip(id, "Calle El Conde 5");

        final AppHost device = new AppHost(StandIn.unique("dev-p7-"));
        device.fix(18.4499, -69.9751);
        final HomePrincipalCliente home = SignInPassengerTest.signIn(device, email, "secreta1");
        menu(device, home, R.id.menu_seccion_2);
        final LinearLayout rows = home.findViewById(R.id.infoHistorial);
        device.waitFor("the history", () -> rows.getChildCount() > 0);
        assertTrue(device.screenText().contains("Calle El Conde 5. Zona Colonial"));

        rows.getChildAt(0).performClick();
        device.pump();
        final Dialog detail = AppHost.latestDialog();
        assertEquals("Luis Gomez", ((TextView) detail.findViewById(R.id.txtNombre)).getText().toString());
        assertEquals("Finalizado", ((TextView) detail.findViewById(R.id.txtEstado)).getText().toString());
        assertEquals(R.drawable.start_ico, shadowOf(((ImageView) detail.findViewById(R.id.star4)).getDrawable()).getCreatedFromResId());
        assertTrue(R.drawable.start_ico != shadowOf(((ImageView) detail.findViewById(R.id.star5)).getDrawable()).getCreatedFromResId());
        device.waitFor("the driver's photo", () -> ((ImageView) detail.findViewById(R.id.imgFoto)).getDrawable() instanceof BitmapDrawable
                && shadowOf(((ImageView) detail.findViewById(R.id.imgFoto)).getDrawable()).getCreatedFromResId() == -1);

        detail.findViewById(R.id.btnReenvioSolicitud).performClick();
        device.pump();
        assertTrue(device.screenText().contains("Solicitar nuevamente."));
        AppHost.latestDialog().findViewById(R.id.btnAceptar).performClick();
        device.pump();
        device.waitFor("the request sent again", () -> historial(id).length() == 2);
        JSONObject again = historial(id).getJSONObject(0);
        assertEquals("Calle El Conde 5", again.getString("direccion"));
        assertEquals("Zona Colonial", again.getString("sector"));
        assertEquals("18.4725", again.getString("lat_s"));
    }

    @Test
    public void emptyHistoryShowsSinHistorial() throws Exception {
        String email = StandIn.passenger("secreta1");
        final AppHost device = new AppHost(StandIn.unique("dev-p7b-"));
        device.fix(18.4499, -69.9751);
        HomePrincipalCliente home = SignInPassengerTest.signIn(device, email, "secreta1");
        menu(device, home, R.id.menu_seccion_2);
        final LinearLayout rows = home.findViewById(R.id.infoHistorial);
        device.waitFor("the answer", () -> rows.getChildCount() > 0);
        assertTrue(device.screenText().contains("Sin historial."));
        assertEquals(null, AppHost.latestDialog()); // the loading dialog is closed
    }

    private static JSONArray historial(String id) throws Exception {
        return new JSONArray(ConexionHttp.post(StandIn.APP + "historico_cliente.php", "id=" + id));
    }
}
