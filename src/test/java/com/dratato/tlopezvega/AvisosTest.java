package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P11: trip events while the home screen is in the background raise notifications; opening the app clears them. */
@RunWith(RobolectricTestRunner.class)
public class AvisosTest {

    @Test
    public void tripEventsInTheBackgroundNotifyAndReopeningClearsThem() throws Exception {
        Pasajero.Taxi taxi = new Pasajero.Taxi(Pasajero.LAT + 0.003, Pasajero.LNG, "solicitudN");
        AppHost device = new AppHost("device-avisos");
        HomePrincipalCliente home = Pasajero.signIn(device);
        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);

        Pasajero.pedir(device, home, R.id.imgBasico, "Calle 3 esq. Avenida 2. ", "Casa azul");
        JSONObject offer = taxi.sees();
        int id = offer.getInt("id_solicitud");
        device.background();
        taxi.accepts(offer, Pasajero.LAT + 0.002, Pasajero.LNG);
        shows(device, manager, "Solicitud", "Solicitud de servicio aceptado");
        taxi.status(offer, 1, "El taxista ya llegó.", Pasajero.LAT, Pasajero.LNG);
        shows(device, manager, "Estado de solicitud", "El taxista ya llegó.");
        taxi.device.say("wpopzx", new JSONObject().put("idServ", id).put("msj", "Estoy afuera").put("hora", "10:05 AM").put("tipo", 2).put("mod", 2));
        shows(device, manager, "Chat taxista", "Nuevo mensaje");
        taxi.device.say("fnsercx", new JSONObject().put("servicio", id).put("taxi", taxi.unidad).put("lat", Pasajero.LAT + 0.01)
                .put("lng", Pasajero.LNG).put("idTax", taxi.id));
        shows(device, manager, "Estado solicitud", "Servicio finalizado");
        device.foreground();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        Pasajero.tap(Pasajero.inDialog(R.id.txtTarifaMonto).getRootView().findViewById(R.id.btnAceptar));

        offer = Pasajero.viaje(device, home, taxi, Pasajero.LAT + 0.002, Pasajero.LNG);
        device.background();
        taxi.device.say("rlunt", new JSONObject().put("idServ", offer.getInt("id_solicitud")).put("tipo", 2).put("unidad", taxi.unidad)
                .put("lat", Pasajero.LAT).put("lng", Pasajero.LNG));
        shows(device, manager, "Estado solicitud", "Solicitud de relevo");
        device.foreground();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    private static void shows(AppHost device, NotificationManager manager, String title, String text) {
        device.waitFor("the notification " + text, () -> {
            List<Notification> all = shadowOf(manager).getAllNotifications();
            return all.size() == 1 && text.equals(String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(title, String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(HomePrincipalCliente.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
