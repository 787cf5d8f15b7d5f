package com.dratato.tlopezvega;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** Steps the passenger tests share: a signed-in passenger, drivers on the dispatch stand-in, touches. */
final class Pasajero {
    /** A point of the stand-in's street grid: Calle 3 esq. Avenida 2. */
    static final double LAT = 18.452856, LNG = -69.973096;

    /** Signs a new passenger in at LAT, LNG; returns the home screen. */
    static HomePrincipalCliente signIn(AppHost device) throws Exception {
        String email = StandIn.passenger("clave1");
        device.fix(LAT, LNG);
        HomePrincipalCliente home = signIn(device, email, "clave1");
        device.fix(LAT, LNG);
        return home;
    }

    /** Types the account on Inicio and taps Ingresar; waits for the home screen's map. */
    static HomePrincipalCliente signIn(AppHost device, String email, String password) {
        Inicio inicio = device.launch(Inicio.class);
        ((EditText) inicio.findViewById(R.id.email)).setText(email);
        ((EditText) inicio.findViewById(R.id.password)).setText(password);
        inicio.findViewById(R.id.email_sign_in_button).performClick();
        device.waitFor("the home screen", () -> device.top() instanceof HomePrincipalCliente && HomePrincipalCliente.getMap() != null);
        return device.top();
    }

    /** Pedir -> vehicle -> address and detail -> Aceptar -> Confirmar: the request goes out. */
    static void pedir(AppHost device, HomePrincipalCliente home, int vehiculo, String direccion, String detalle) {
        device.settle();
        tap(home.findViewById(R.id.btnLyoutPedir));
        device.waitFor("the request dialog", () -> inDialog(R.id.imgBasico) != null);
        tap(inDialog(vehiculo));
        ((EditText) inDialog(R.id.txtDireccion)).setText(direccion);
        ((EditText) inDialog(R.id.txtDetalle)).setText(detalle);
        tap(inDialog(R.id.btnAceptar));
        device.waitFor("the address confirmation", () -> inDialog(R.id.txtDireccionActual) != null);
        tap(inDialog(R.id.txtDireccionActual).getRootView().findViewById(R.id.btnAceptar));
        device.waitFor("the searching dialog", () -> inDialog(R.id.lyoutVisto) != null);
    }

    /** A request taken by that driver from that position; returns the offer once the driver card and the route to the taxi show. */
    static JSONObject viaje(AppHost device, HomePrincipalCliente home, Taxi taxi, double lat, double lng) throws Exception {
        pedir(device, home, R.id.imgBasico, "Calle 3 esq. Avenida 2. ", "Casa azul");
        JSONObject offer = taxi.sees();
        taxi.accepts(offer, lat, lng);
        device.waitFor("the driver card", () -> home.findViewById(R.id.lyoutRecibido).getVisibility() == View.VISIBLE
                && HomePrincipalCliente.getIdSolicitud() == offer.getInt("id_solicitud"));
        device.waitFor("the route to the taxi", () -> MapProbe.lines(HomePrincipalCliente.getMap()).size() == 1);
        return offer;
    }

    /** The passenger's services as the backend stand-in lists them (historico_cliente.php). */
    static JSONArray historial(String id) throws Exception {
        return new JSONArray(StandIn.get(StandIn.APP + "historico_cliente.php?id=" + id));
    }

    /** Whether the point is that place (within a metre, a polyline's precision). */
    static boolean at(LatLng point, double lat, double lng) {
        return point != null && Math.abs(point.latitude - lat) < 1e-5 && Math.abs(point.longitude - lng) < 1e-5;
    }

    static boolean has(List<LatLng> points, double lat, double lng) {
        for (LatLng point : points) if (at(point, lat, lng)) return true;
        return false;
    }

    /** The shown dialog whose texts contain that text. */
    static Dialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && AppHost.texts(d.getWindow().getDecorView()).contains(text)) return d;
        }
        return null;
    }

    /** Taps Aceptar on the dialog that shows that text. */
    static void ok(String text) {
        tap(dialog(text).findViewById(R.id.btnAceptar));
    }

    /** The view with that id in the dialog showing it, or null. */
    static <T extends View> T inDialog(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return d.findViewById(id);
        }
        return null;
    }

    /** A finger tap on the view, delivered to its window as the touch screen would. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the field's suggestions. */
    static void pick(AutoCompleteTextView field, int row) throws Exception {
        field.showDropDown(); // Robolectric's windows report GONE visibility, so the filter doesn't open it itself
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView list = ((ListPopupWindow) popup.get(field)).getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** A driver signed in on the dispatch stand-in, available at a position, played with a Socket.IO client. */
    static final class Taxi {
        final int unidad;
        final int id;
        final String imei = StandIn.unique("imei-");
        final StandIn.Device device;

        Taxi(double lat, double lng, String... events) throws Exception {
            unidad = StandIn.driver("clave1", "Carro");
            id = StandIn.post("lg_system.php", "usuario=" + unidad + "&clave=clave1&tipo=2&imei=" + imei + "&modo=1")
                    .getJSONObject("data").getInt("id");
            device = new StandIn.Device(events);
            // the driver app puts the latitude under "lng" and the longitude under "lat"
            device.say("usrTipo", new JSONObject().put("idr", String.valueOf(id)).put("tpo", "2").put("uni", String.valueOf(unidad))
                    .put("imei", imei).put("lng", String.valueOf(lat)).put("lat", String.valueOf(lng)));
            device.say("edoTS", new JSONObject().put("unidad", unidad).put("idTax", id).put("lat", lat).put("lng", lng)
                    .put("idServicio", 0).put("estado", 1));
        }

        /** Hears the next offer and says it was seen, as the driver app does when it shows it. */
        JSONObject sees() throws Exception {
            JSONObject offer = device.next("solicitudN");
            saw(offer);
            return offer;
        }

        /** Says the offer was seen (again). */
        void saw(JSONObject offer) throws Exception {
            device.say("idSerRecxxz", new JSONObject().put("idServicio", offer.getInt("id_solicitud")).put("unidad", String.valueOf(unidad))
                    .put("id_tax", String.valueOf(id)));
        }

        /** Takes the offer (Aceptar on the driver's offer dialog) from that position. */
        JSONObject accepts(JSONObject offer, double lat, double lng) throws Exception {
            device.say("solicitudN", new JSONObject().put("servicio", offer.getInt("id_solicitud")).put("imeiTax", imei)
                    .put("accion", "verificarSolicitud").put("taxi", unidad).put("lat", lat).put("lng", lng).put("idTax", id));
            return device.next("solicitudN");
        }

        /** A trip status, as the driver app's buttons send it (ntfnrc), from the passenger's point. */
        void status(JSONObject offer, int tp, String ms) throws Exception {
            device.say("ntfnrc", new JSONObject().put("servx", offer.getInt("id_solicitud")).put("tp", String.valueOf(tp)).put("ms", ms)
                    .put("lat", LAT).put("lng", LNG));
        }

        /** Relief asked from the driver app (rlunt tipo 2). */
        void relief(JSONObject offer) throws Exception {
            device.say("rlunt", new JSONObject().put("idServ", offer.getInt("id_solicitud")).put("tipo", 2).put("unidad", unidad)
                    .put("lat", LAT).put("lng", LNG));
        }

        /** "Viaje terminado" on the driver app (fnsercx) at that position. */
        void ends(JSONObject offer, double lat, double lng) throws Exception {
            device.say("fnsercx", new JSONObject().put("servicio", offer.getInt("id_solicitud")).put("taxi", unidad).put("lat", lat)
                    .put("lng", lng).put("idTax", id));
        }
    }
}
