package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The empty case runs first: the resend leaves the 60-s search countdown holding AsyncTask's serial executor. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistorialClienteTest {

    @Test
    public void historyListsPastTripsShowsTheDetailAndSendsOneAgain() throws Exception {
        String email = StandIn.passenger("secreta1");
        String id = StandIn.post("lg_system.php", "usuario=" + email + "&clave=secreta1&tipo=1&imei=tel-viejo&modo=1").getString("id");
        int unidad = StandIn.driver("clave9", "Carro");
        int driverId = StandIn.post("lg_system.php", "usuario=" + unidad + "&clave=clave9&tipo=2&imei=tel-taxista&modo=1")
                .getJSONObject("data").getInt("id");
        StandIn.finishedTrip(id, unidad, driverId, "Calle El Conde 5", 4);

        final AppHost device = new AppHost(StandIn.unique("dev-p7-"));
        device.fix(18.4499, -69.9751);
        final HomePrincipalCliente home = Pasajero.signIn(device, email, "secreta1");
        device.menu("Historial");
        final LinearLayout rows = home.findViewById(R.id.infoHistorial);
        device.waitFor("the history", () -> rows.getChildCount() > 0);
        // The row joins address and sector with ". ".
        assertTrue(device.screenText().contains("Calle El Conde 5. Zona Colonial"));

        rows.getChildAt(0).performClick();
        device.pump();
        final Dialog detail = AppHost.latestDialog();
        assertEquals("Luis Gomez", ((TextView) detail.findViewById(R.id.txtNombre)).getText().toString());
        assertEquals("Finalizado", ((TextView) detail.findViewById(R.id.txtEstado)).getText().toString());
        assertEquals(R.drawable.start_ico, shadowOf(((ImageView) detail.findViewById(R.id.star4)).getDrawable()).getCreatedFromResId());
        assertTrue(R.drawable.start_ico != shadowOf(((ImageView) detail.findViewById(R.id.star5)).getDrawable()).getCreatedFromResId());
        // The photo must be a BitmapDrawable not created from any resource (id -1), so a
        // placeholder image from resources would keep this wait from passing.
        device.waitFor("the driver's photo", () -> ((ImageView) detail.findViewById(R.id.imgFoto)).getDrawable() instanceof BitmapDrawable
                && shadowOf(((ImageView) detail.findViewById(R.id.imgFoto)).getDrawable()).getCreatedFromResId() == -1);

        detail.findViewById(R.id.btnReenvioSolicitud).performClick();
        device.pump();
        assertTrue(device.screenText().contains("Solicitar nuevamente."));
        AppHost.latestDialog().findViewById(R.id.btnAceptar).performClick();
        device.pump();
        // The history then holds two entries: the finished trip and the resent request.
        device.waitFor("the request sent again", () -> Pasajero.historial(id).length() == 2);
        JSONObject again = Pasajero.historial(id).getJSONObject(0);
        assertEquals("Calle El Conde 5", again.getString("direccion"));
        assertEquals("Zona Colonial", again.getString("sector"));
        // lat_s is 18.4725, not the device fix 18.4499, so the resend reuses the stored trip's
        // origin rather than the current location.
        assertEquals("18.4725", again.getString("lat_s"));
    }

    @Test
    public void emptyHistoryShowsSinHistorial() throws Exception {
        String email = StandIn.passenger("secreta1");
        final AppHost device = new AppHost(StandIn.unique("dev-p7b-"));
        device.fix(18.4499, -69.9751);
        HomePrincipalCliente home = Pasajero.signIn(device, email, "secreta1");
        device.menu("Historial");
        final LinearLayout rows = home.findViewById(R.id.infoHistorial);
        // Even with no trips the list gets a child: the "Sin historial." line.
        device.waitFor("the answer", () -> rows.getChildCount() > 0);
        assertTrue(device.screenText().contains("Sin historial."));
        // No dialog left open means the loading dialog was dismissed after the empty answer.
        assertEquals(null, AppHost.latestDialog()); // the loading dialog is closed
    }
}
