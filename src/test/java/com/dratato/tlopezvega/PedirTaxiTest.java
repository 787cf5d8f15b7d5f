package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import modelo.DataBase;
import modelo.Taxista;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** P4: a taxi request, seen by three drivers and taken by one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PedirTaxiTest {

    @Test
    public void requestIsSeenAcceptedAndShowsTheDriverCardAndRoute() throws Exception {
        Pasajero.Taxi a = new Pasajero.Taxi(Pasajero.LAT + 0.003, Pasajero.LNG, "solicitudN");
        Pasajero.Taxi b = new Pasajero.Taxi(Pasajero.LAT - 0.003, Pasajero.LNG, "solicitudN");
        Pasajero.Taxi c = new Pasajero.Taxi(Pasajero.LAT, Pasajero.LNG + 0.003, "solicitudN");
        AppHost device = new AppHost("device-pedir");
        HomePrincipalCliente home = Pasajero.signIn(device);
        TextView label = home.findViewById(R.id.lblPreDirecion);
        device.waitFor("the centre's address", () -> label.getText().toString().equals("Calle 3 esq. Avenida 2"));

        Pasajero.tap(home.findViewById(R.id.btnLyoutPedir));
        device.waitFor("the request dialog", () -> Pasajero.inDialog(R.id.imgMinibus) != null);
        Pasajero.tap(Pasajero.inDialog(R.id.imgMinibus));
        ((EditText) Pasajero.inDialog(R.id.txtCantidad)).setText("4");
        ((EditText) Pasajero.inDialog(R.id.txtDireccion)).setText("Calle 3 esq. Avenida 2. ");
        ((EditText) Pasajero.inDialog(R.id.txtDetalle)).setText("Casa azul");
        Pasajero.tap(Pasajero.inDialog(R.id.btnAceptar));
        device.waitFor("the address confirmation", () -> Pasajero.inDialog(R.id.txtDireccionActual) != null);
        assertEquals("Calle 3 esq. Avenida 2. Casa azul. Sector: Santo Domingo",
                ((TextView) Pasajero.inDialog(R.id.txtDireccionActual)).getText().toString());
        ((EditText) Pasajero.inDialog(R.id.txtDireccionOpcional)).setText(", frente al parque");
        Pasajero.tap(Pasajero.inDialog(R.id.txtDireccionActual).getRootView().findViewById(R.id.btnAceptar));
        device.waitFor("the searching dialog", () -> Pasajero.inDialog(R.id.lyoutVisto) != null);

        JSONObject offer = a.sees();
        b.sees();
        c.sees();
        assertEquals("Calle 3 esq. Avenida 2. ", offer.getString("direccion"));
        assertEquals("Casa azul, frente al parque", offer.getString("ref"));
        assertEquals(3, offer.getInt("tipoVeh"));
        assertEquals(4, offer.getInt("cant_mini"));
        assertTrue(Pasajero.at(new LatLng(offer.getDouble("lat"), offer.getDouble("lng")), Pasajero.LAT, Pasajero.LNG));
        LinearLayout vistos = Pasajero.inDialog(R.id.lyoutVisto);
        device.waitFor("three seen dots", () -> vistos.getChildCount() >= 3);
        Thread.sleep(300);
        device.pump();
        assertEquals(3, vistos.getChildCount());

        JSONObject granted = a.accepts(offer, Pasajero.LAT + 0.002, Pasajero.LNG + 0.001);
        assertEquals(1, granted.getInt("resultado"));
        device.waitFor("the driver card", () -> ((TextView) home.findViewById(R.id.lblNombre)).getText().length() > 0);
        assertEquals(null, Pasajero.inDialog(R.id.lyoutVisto));
        assertEquals("Luis Gomez", ((TextView) home.findViewById(R.id.lblNombre)).getText().toString());
        assertEquals("Corolla", ((TextView) home.findViewById(R.id.lblCarro)).getText().toString());
        ImageView foto = home.findViewById(R.id.imgPerfil), carro = home.findViewById(R.id.imgCarro);
        device.waitFor("both photos", () -> foto.getDrawable() instanceof BitmapDrawable && carro.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) carro.getDrawable()).getBitmap().getPixel(1, 1) == Color.rgb(245, 190, 30));
        assertEquals(Color.rgb(70, 110, 160), ((BitmapDrawable) foto.getDrawable()).getBitmap().getPixel(1, 1));
        GoogleMap map = HomePrincipalCliente.getMap();
        device.waitFor("the route", () -> MapProbe.lines(map).size() == 1);
        List<LatLng> route = MapProbe.lines(map).get(0);
        assertTrue(Pasajero.at(route.get(0), Pasajero.LAT, Pasajero.LNG));
        assertTrue(Pasajero.at(route.get(route.size() - 1), Pasajero.LAT + 0.002, Pasajero.LNG + 0.001));
        assertTrue(Pasajero.has(MapProbe.markers(map), Pasajero.LAT + 0.002, Pasajero.LNG + 0.001));
        assertTrue(Pasajero.has(MapProbe.markers(map), Pasajero.LAT, Pasajero.LNG));
        assertEquals(2, MapProbe.markers(map).size());

        DataBase db = new DataBase(home).abrir();
        Taxista stored = db.getSolicitud();
        String usuario = db.getIdUsuario();
        db.cerrar();
        assertEquals(String.valueOf(offer.getInt("id_solicitud")), stored.getIdServicio());
        assertEquals(String.valueOf(a.unidad), stored.getUnidad());
        assertEquals("taken by a", a.imei, b.device.next("solicitudN").getString("imTaxista"));
        assertEquals("En curso", Pasajero.historial(usuario).getJSONObject(0).getString("estado"));
    }
}
