/*
 * Drives one signed-in driver through the events around an accepted trip: a two-way chat, a second
 * request refused while busy, a phone call, navigation in Google Maps, the passenger's
 * cancellation, and a relief on a second trip. Two passengers act through DriverSteps.Passenger,
 * and the device is switched between background and foreground so messages and the cancellation
 * arrive as notifications first. Each step starts from the state the previous one left: the chat
 * and call need the first accepted trip, and the relief only works after the cancellation has
 * freed the driver.
 */
package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D5 around the trip: chat, call, navigation, the passenger's cancellation, relief, alerts in the background. */
@RunWith(RobolectricTestRunner.class)
public class DriverTripEventsTest {

    @Test
    public void chatCallNavigationCancellationAndRelief() throws Exception {
        int unidad = StandIn.driver("clave9", "Carro");
        final AppHost device = new AppHost("driver-events");
        device.fix(18.4510, -69.9760);
        HomePrincipalTaxista home = DriverSteps.signIn(device, unidad, "clave9");
        device.fix(18.4510, -69.9760);
        DriverSteps.Passenger p = new DriverSteps.Passenger("events-p");
        DriverSteps.Passenger q = new DriverSteps.Passenger("events-q");
        // accept returns the trip's server id; the chat payloads below carry it as idServ, and the
        // estado checks query tb_solicitudes_tax by it.
        int id = DriverSteps.accept(device, p, 18.4520, -69.9770, "Sector NM");

        // Chat both ways.
        home.findViewById(R.id.btnMasAceptado).performClick();
        device.pump();
        DriverSteps.tap(device, R.id.btnChatClte);
        ((EditText) AppHost.latestDialog().findViewById(R.id.txtEnviar)).setText("Voy en camino");
        DriverSteps.tap(device, R.id.imgBntEnviarChat);
        p.hears("wpopzx", "msj", "Voy en camino");
        p.say("wpopzx", new JSONObject().put("idServ", id).put("msj", "Estoy en la puerta").put("fecha", "17-12-2026 9:00:00")
                .put("hora", "09:00 AM").put("tipo", 1).put("mod", 1));
        // The driver's own line is shown with a trailing newline; the received one is followed by
        // the hora from its payload.
        device.waitFor("the passenger's message", () -> device.screenText().contains("Voy en camino\n"));
        device.waitFor("the passenger's message", () -> device.screenText().contains("Estoy en la puerta\n09:00 AM"));
        LinearLayout lines = (LinearLayout) AppHost.latestDialog().findViewById(R.id.lyoutMainMsgs); // sent on the right, received on the left
        // Children follow arrival order: child 0 is the driver's message with the right-hand
        // background, child 1 the passenger's with the left-hand one.
        assertEquals(R.drawable.chat_img_bg, shadowOf(lines.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.chat_img_bg_left, shadowOf(lines.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals("1|Voy en camino", device.row("select tipo, msj from chat_ope order by id limit 1"));
        assertEquals("2|Estoy en la puerta", device.row("select tipo, msj from chat_ope order by id desc limit 1"));
        DriverSteps.tap(device, R.id.imgCerrar);

        // With a trip going on, another request is not taken; in the background a message is a notification.
        device.background();
        int otra = q.request(18.4520, -69.9770, "Otra", 1);
        p.say("wpopzx", new JSONObject().put("idServ", id).put("msj", "Ya bajo").put("fecha", "x").put("hora", "09:01 AM")
                .put("tipo", 1).put("mod", 1));
        // The list must hold exactly one chat notification, so a second one for the same message
        // would fail this wait.
        device.waitFor("the chat notification", () -> device.notifications().equals(Collections.singletonList("Chat cliente: Nuevo mensaje")));
        assertNull(device.row("select estado from tb_solicitudes_tax where serv_id = ?", "" + otra));
        device.foreground();
        // Coming back to the foreground leaves no notifications, and the message that arrived in
        // the background is in the chat.
        assertEquals(Collections.emptyList(), device.notifications());
        assertTrue(device.screenText(), device.screenText().contains("Ya bajo\n09:01 AM"));
        DriverSteps.tap(device, R.id.imgCerrar);

        // Call the passenger; navigate to the passenger with Google Maps.
        home.findViewById(R.id.btnLlamarOperador).performClick();
        AppHost.latestDialog().findViewById(R.id.btnAceptar).performClick(); // dialer and Maps are not the app's: taken before pumping
        // The ACTION_CALL intent is read from the started-activity queue before any pump, and its
        // data must be the passenger's tel: URI.
        Intent call = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:8095551234", call.getDataString());
        device.pump();
        Intent navigation = DriverSteps.mapsNavigatesTo(device, "18.452,-69.977");
        home.findViewById(R.id.btnNavegacionAceptado).performClick();
        AppHost.latestDialog().findViewById(R.id.btnAceptar).performClick();
        Intent started = shadowOf(device.app).getNextStartedActivity();
        device.pump();
        // Data and package are joined into one string so a wrong target app or a wrong destination
        // shows in a single failure message.
        assertEquals(navigation.getDataString() + " " + navigation.getPackage(), started.getDataString() + " " + started.getPackage());

        // The passenger cancels while the app is in the background: a notification, then the dialog.
        device.background();
        // The cancellation is sent on rlunt with the trip's idServ, while the app is in the
        // background.
        p.say("rlunt", new JSONObject().put("idServ", id).put("tipo", 1).put("lat", "18.452").put("lng", "-69.977"));
        device.waitFor("the cancellation notification",
                () -> device.notifications().equals(Collections.singletonList("Servicio: El servicio ha sido cancelado")));
        device.foreground();
        assertEquals(Collections.emptyList(), device.notifications());
        assertTrue(device.screenText(), device.screenText().contains("El cliente ha cancelado el servicio."));
        DriverSteps.tap(device, R.id.btnAceptar);
        // After the driver accepts the cancellation dialog, the trip row holds estado 8 and the
        // address bar is visible again.
        assertEquals("8", device.row("select estado from tb_solicitudes_tax where serv_id = ?", "" + id));
        assertEquals(View.VISIBLE, home.findViewById(R.id.lyoutDirecion).getVisibility());

        // Relief: the trip goes back to dispatch and the passenger is told.
        int segundo = DriverSteps.accept(device, q, 18.4530, -69.9780, "Relevo");
        home.findViewById(R.id.btnMasAceptado).performClick();
        device.pump();
        DriverSteps.tap(device, R.id.btnRelevo);
        DriverSteps.tap(device, R.id.btnAceptar);
        // The relief sends rlunt to the second passenger with servicio_id, the same event name the
        // passenger used to cancel.
        q.hears("rlunt", "servicio_id", segundo);
        // The relieved trip's row holds estado 6, the driver's own estado returns to 1, and the
        // accepted-trip panel is hidden.
        assertEquals("6", device.row("select estado from tb_solicitudes_tax where serv_id = ?", "" + segundo));
        assertEquals("1", device.row("select estado from taxista where activo = 1"));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.lyoutAceptado).getVisibility());
    }
}
