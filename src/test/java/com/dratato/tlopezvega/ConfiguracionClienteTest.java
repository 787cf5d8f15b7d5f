/*
 * Exercises the passenger's Configuración section. The first test checks that the sound and
 * vibrate toggles are written to tb_config at once. It also checks that a wrong current password
 * keeps the check dialog open and changes nothing, and that the right one updates the name and
 * password both in the local login row and on the backend. The second test changes the password on
 * the backend first, so a later save with the old password is refused and the local row keeps its
 * old name and hash.
 */
package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import control.EncriptCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionClienteTest {

    /**
     * Taps Guardar, expects the password check dialog to be the latest one shown, fills its
     * txtClaveActual and taps its btnAceptar, pumping after each tap.
     */
    private static void save(AppHost device, HomePrincipalCliente home, String currentPassword) {
        home.findViewById(R.id.btnGuardar).performClick();
        device.pump();
        Dialog check = AppHost.latestDialog();
        assertNotNull(check);
        ((EditText) check.findViewById(R.id.txtClaveActual)).setText(currentPassword);
        check.findViewById(R.id.btnAceptar).performClick();
        device.pump();
    }

    @Test
    public void togglesPersistAndTheProfileChangeIsSentAfterThePasswordCheck() throws Exception {
        String email = StandIn.passenger("secreta1");
        final AppHost device = new AppHost(StandIn.unique("dev-p8-"));
        device.fix(18.4499, -69.9751);
        final HomePrincipalCliente home = Pasajero.signIn(device, email, "secreta1");
        device.menu("Configuración");

        // One click on each toggle must store 0 right away; the rows are read without any waiting.
        home.findViewById(R.id.tgBtnSonar).performClick();
        home.findViewById(R.id.tgBtnVibrar).performClick();
        assertEquals("0", device.row("select sonido from tb_config where id = 1"));
        assertEquals("0", device.row("select vibrar from tb_config where id = 1"));

        ((EditText) home.findViewById(R.id.txtNombre)).setText("Beatriz & Ana");
        ((EditText) home.findViewById(R.id.txtClave)).setText("nueva22");
        // A wrong current password goes through the same path as a right one.
        save(device, home, "equivocada");
        Dialog check = AppHost.latestDialog();
        assertNotNull(check); // a wrong current password keeps the check open and sends nothing
        assertEquals(View.VISIBLE, check.findViewById(R.id.lblClaverErronea).getVisibility());
        // The login row still holds the old name "Ana", so nothing was saved locally.
        assertEquals("Ana", device.row("select nombre from login where activo = 1"));

        ((EditText) check.findViewById(R.id.txtClaveActual)).setText("secreta1");
        // The right password is entered on the dialog that is still open, not through save, which
        // would tap Guardar again.
        check.findViewById(R.id.btnAceptar).performClick();
        final TextView resultado = home.findViewById(R.id.lblResultado);
        // The backend's answer arrives from another thread, so this waits until lblResultado has
        // any text.
        device.waitFor("the answer", () -> resultado.getText().length() > 0);
        assertEquals("Datos y clave actualizados.", resultado.getText().toString());
        assertEquals("Beatriz & Ana", device.row("select nombre from login where activo = 1"));
        // The stored clave is the MD5 of the new password, not the plain text.
        assertEquals(EncriptCode.MD5("nueva22"), device.row("select clave from login where activo = 1"));
        // Logging in on the backend with the new password returns the new name, so the change
        // reached the server with its & intact.
        JSONObject again = StandIn.post("lg_system.php", "usuario=" + email + "&clave=nueva22&tipo=1&imei=x&modo=1");
        assertEquals("Beatriz & Ana", again.getString("nombre"));

        // the section opened again shows the stored toggles
        device.menu("Configuración");
        // The reopened section shows the sound toggle unchecked, which matches the stored 0.
        assertEquals(false, ((android.widget.ToggleButton) home.findViewById(R.id.tgBtnSonar)).isChecked());
    }

    @Test
    public void aRefusalFromTheBackendIsShownAndTheSessionKeepsItsData() throws Exception {
        String email = StandIn.passenger("secreta1");
        final AppHost device = new AppHost(StandIn.unique("dev-p8b-"));
        device.fix(18.4499, -69.9751);
        final HomePrincipalCliente home = Pasajero.signIn(device, email, "secreta1");
        // the password was changed meanwhile from another device
        String id = device.row("select id_registro from login where activo = 1");
        // The backend's password becomes the MD5 of otra99, while the local row keeps the hash of
        // secreta1.
        StandIn.post("actualizar_registro.php", "id=" + id + "&claveActual=secreta1&clave=" + EncriptCode.MD5("otra99"));
        device.menu("Configuración");

        ((EditText) home.findViewById(R.id.txtNombre)).setText("Beatriz");
        // secreta1 still matches the local row, so the check passes and the request is sent; the
        // backend then refuses it.
        save(device, home, "secreta1");
        final TextView resultado = home.findViewById(R.id.lblResultado);
        device.waitFor("the answer", () -> resultado.getText().length() > 0);
        assertEquals("La clave actual es incorrecta.", resultado.getText().toString());
        // After the refusal, neither the name nor the password hash changes in the local login
        // row.
        assertEquals("Ana", device.row("select nombre from login where activo = 1"));
        assertEquals(EncriptCode.MD5("secreta1"), device.row("select clave from login where activo = 1"));
    }
}
