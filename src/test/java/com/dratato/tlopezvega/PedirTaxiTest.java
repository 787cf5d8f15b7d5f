package com.dratato.tlopezvega;

import static com.dratato.tlopezvega.Pasajero.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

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
        // Each taxi listens for "solicitudN" and is placed 0.003 degrees north, south or east of
        // the passenger, so all three get the offer.
        Taxi a = new Taxi(LAT + 0.003, LNG, "solicitudN");
        Taxi b = new Taxi(LAT - 0.003, LNG, "solicitudN");
        Taxi c = new Taxi(LAT, LNG + 0.003, "solicitudN");
        AppHost device = new AppHost("device-pedir");
        HomePrincipalCliente home = signIn(device);
        device.settle();
        // The steps are spelled out instead of calling pedir() because this request picks the
        // minibus, types a quantity and checks the prefilled address.
        tap(home.findViewById(R.id.btnLyoutPedir));
        device.waitFor("the request dialog", () -> inDialog(R.id.imgMinibus) != null);
        tap(inDialog(R.id.imgMinibus));
        ((EditText) inDialog(R.id.txtCantidad)).setText("4");
        // The address is prefilled from the map's centre, which signIn fixed at LAT, LNG.
        assertEquals("Calle 3 esq. Avenida 2. ", ((EditText) inDialog(R.id.txtDireccion)).getText().toString()); // the centre's address
        ((EditText) inDialog(R.id.txtDetalle)).setText("Casa azul");
        tap(inDialog(R.id.btnAceptar));
        device.waitFor("the address confirmation", () -> inDialog(R.id.txtDireccionActual) != null);
        assertEquals("Calle 3 esq. Avenida 2. Casa azul. Sector: Sector NN",
                ((TextView) inDialog(R.id.txtDireccionActual)).getText().toString());
        ((EditText) inDialog(R.id.txtDireccionOpcional)).setText(", frente al parque");
        // Aceptar is looked up through the confirmation's root view, since
        // inDialog(R.id.btnAceptar) could find the first dialog's button instead.
        tap(inDialog(R.id.txtDireccionActual).getRootView().findViewById(R.id.btnAceptar));
        device.waitFor("the searching dialog", () -> inDialog(R.id.lyoutVisto) != null);

        JSONObject offer = a.sees();
        b.sees();
        c.sees();
        // The optional text typed in the confirmation is appended to the detail in "ref"; the
        // minibus goes out as tipoVeh 3 and the typed quantity as cant_mini 4.
        assertEquals("Calle 3 esq. Avenida 2. |Casa azul, frente al parque|3|4", offer.getString("direccion") + "|"
                + offer.getString("ref") + "|" + offer.getInt("tipoVeh") + "|" + offer.getInt("cant_mini"));
        // The pickup point is the passenger's fixed position.
        assertTrue(at(new LatLng(offer.getDouble("lat"), offer.getDouble("lng")), LAT, LNG));
        LinearLayout vistos = inDialog(R.id.lyoutVisto);
        // The wait is for at least three dots and the assert for exactly three, one for each
        // driver that sent idSerRecxxz, so a fourth dot would fail.
        device.waitFor("three seen dots", () -> vistos.getChildCount() >= 3);
        assertEquals(3, vistos.getChildCount());

        // The driver accepts from 0.002 degrees north and 0.001 east; the dispatch's reply must
        // carry resultado 1.
        JSONObject granted = a.accepts(offer, LAT + 0.002, LNG + 0.001);
        assertEquals(1, granted.getInt("resultado"));
        device.waitFor("the driver card", () -> ((TextView) home.findViewById(R.id.lblNombre)).getText().length() > 0);
        assertEquals(null, inDialog(R.id.lyoutVisto));
        // The card's texts are the driver's name and car, each followed by a newline.
        assertEquals("Luis Gomez\nCorolla\n", AppHost.texts((View) home.findViewById(R.id.lblNombre).getParent()));
        ImageView foto = home.findViewById(R.id.imgPerfil), carro = home.findViewById(R.id.imgCarro);
        device.waitFor("both photos", () -> foto.getDrawable() instanceof BitmapDrawable && carro.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) carro.getDrawable()).getBitmap().getPixel(1, 1) == Color.rgb(245, 190, 30));
        assertEquals(Color.rgb(70, 110, 160), ((BitmapDrawable) foto.getDrawable()).getBitmap().getPixel(1, 1));
        GoogleMap map = HomePrincipalCliente.getMap();
        device.waitFor("the route", () -> MapProbe.lines(map).size() == 1);
        List<LatLng> route = MapProbe.lines(map).get(0);
        // The route starts at the passenger and ends where the taxi accepted.
        assertTrue(at(route.get(0), LAT, LNG) && at(route.get(route.size() - 1), LAT + 0.002, LNG + 0.001));
        // There is one marker at each end of the route and no others.
        assertTrue(has(MapProbe.markers(map), LAT + 0.002, LNG + 0.001) && has(MapProbe.markers(map), LAT, LNG));
        assertEquals(2, MapProbe.markers(map).size());

        // There is one active request row, holding a's unit.
        assertEquals(offer.getInt("id_solicitud") + "|" + a.unidad, device.row("select serv_id, unidad from tb_solicitudes where estado = 1"));
        String usuario = device.row("select id_registro from login where activo = 1");
        // b hears a second "solicitudN" naming the taker's imei.
        assertEquals("taken by a", a.imei, b.device.next("solicitudN").getString("imTaxista"));
        assertEquals("En curso", historial(usuario).getJSONObject(0).getString("estado"));
    }
}
