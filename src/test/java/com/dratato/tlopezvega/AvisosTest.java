/*
 * Checks that, while the passenger's home screen is in the background, each trip event from a
 * driver raises a single notification whose tap opens HomePrincipalCliente, and that bringing the
 * screen forward clears them. One test walks a full trip (acceptance, arrival, a chat message, the
 * end) and then a second trip relieved by the driver. The shows helper waits for each notification
 * and checks its title, text and target.
 */
package com.dratato.tlopezvega;

import static com.dratato.tlopezvega.Pasajero.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P11: trip events while the home screen is in the background raise notifications; opening the app clears them. */
@RunWith(RobolectricTestRunner.class)
public class AvisosTest {

    @Test
    public void tripEventsInTheBackgroundNotifyAndReopeningClearsThem() throws Exception {
        Taxi taxi = new Taxi(LAT + 0.003, LNG, "solicitudN");
        AppHost device = new AppHost("device-avisos");
        HomePrincipalCliente home = signIn(device);
        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);

        pedir(device, home, R.id.imgBasico, "Calle 3 esq. Avenida 2. ", "Casa azul");
        JSONObject offer = taxi.sees();
        int id = offer.getInt("id_solicitud");
        // The home screen goes to the background after the offer is seen but before it is
        // accepted, so every later event arrives while it is stopped.
        device.background();
        taxi.accepts(offer, LAT + 0.002, LNG);
        shows(device, manager, "Solicitud", "Solicitud de servicio aceptado");
        taxi.status(offer, 1, "El taxista ya llegó.");
        shows(device, manager, "Estado de solicitud", "El taxista ya llegó.");
        // The chat message carries the trip's id_solicitud as idServ, which ties it to this trip.
        taxi.device.say("wpopzx", new JSONObject().put("idServ", id).put("msj", "Estoy afuera").put("hora", "10:05 AM").put("tipo", 2).put("mod", 2));
        shows(device, manager, "Chat taxista", "Nuevo mensaje");
        taxi.ends(offer, LAT + 0.01, LNG);
        shows(device, manager, "Estado solicitud", "Servicio finalizado");
        device.foreground();
        // Coming back to the foreground must leave no notification at all.
        assertEquals(Collections.emptyList(), device.notifications());
        // Closes the dialog holding txtTarifaMonto through its btnAceptar, so the second trip
        // starts from the plain home screen.
        tap(inDialog(R.id.txtTarifaMonto).getRootView().findViewById(R.id.btnAceptar));

        offer = viaje(device, home, taxi, LAT + 0.002, LNG);
        device.background();
        taxi.relief(offer);
        shows(device, manager, "Estado solicitud", "Solicitud de relevo");
        device.foreground();
        assertEquals(Collections.emptyList(), device.notifications());
    }

    private static void shows(AppHost device, NotificationManager manager, String title, String text) {
        // Waits until exactly one notification shows and it ends with the text, so each event must
        // replace the previous one rather than add to it. For example, "El taxista ya llegó." must
        // be alone once the acceptance has been shown.
        device.waitFor("the notification " + text, () -> device.notifications().size() == 1 && device.notifications().get(0).endsWith(": " + text));
        assertEquals(title + ": " + text, device.notifications().get(0));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The pending intent behind the notification must name HomePrincipalCliente, so tapping it
        // reopens the home screen.
        assertEquals(HomePrincipalCliente.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
