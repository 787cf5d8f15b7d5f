package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** D9: the operator (played with a Socket.IO client) and the driver chat, in the background too; the call to the base; reopening the chat shows the history. */
@RunWith(RobolectricTestRunner.class)
public class OperatorChatDriverTest {

    @Test
    public void theOperatorsMessageOpensTheChatOnceAndTheReplyReachesTheOperator() throws Exception {
        int unidad = StandIn.driver("chat1", "Carro");
        final AppHost device = new AppHost("device-d9c");
        device.fix(18.4499, -69.9751);
        HomePrincipalTaxista home = DriverSteps.signIn(device, unidad, "chat1");
        StandIn.Device operator = new StandIn.Device("chtxt");
        operator.say("usrTipo", new JSONObject().put("idr", "0").put("tpo", "3").put("imei", "operador"));
        device.waitFor("the driver on the dispatch server", () -> StandIn.logged("usrTipo", "\"imei\":\"device-d9c\"") != null);

        operator.say("chtxt", new JSONObject().put("unidad", unidad).put("msj", "Pase por la base").put("hora", "10:15 AM"));
        device.waitFor("the operator's message", () -> device.screenText().contains("Pase por la base\n10:15 AM"));
        device.pump();
        assertEquals("shown once", 2, device.screenText().split("Pase por la base").length);
        assertEquals("4|10:15 AM", device.row("select tipo, hora from chat_ope where msj = 'Pase por la base'"));

        ((EditText) home.findViewById(R.id.txtEnviar)).setText("Voy para la base");
        home.findViewById(R.id.imgBntEnviarChat).performClick();
        device.pump();
        JSONObject heard = operator.next("chtxt");
        assertEquals("Voy para la base|3|" + unidad, heard.getString("msj") + "|" + heard.getInt("tipo") + "|" + heard.getInt("unidad"));

        // "Llamar" calls the base and closes the operator dialog.
        device.menu("Perfil");
        device.menu("Operador");
        AppHost.latestDialog().findViewById(R.id.btnLlamarOperador).performClick(); // the dialer is not the app's: taken before pumping
        Intent call = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:8095550100", call.getAction() + " " + call.getDataString());
        assertNull(AppHost.latestDialog());

        // In the background (on another section) a message is a notification; back in the app the chat shows it.
        device.background();
        operator.say("chtxt", new JSONObject().put("unidad", unidad).put("msj", "Lo espero").put("hora", "10:20 AM"));
        device.waitFor("the notification", () -> device.notifications().equals(Collections.singletonList("Chat operador: Nuevo mensaje")));
        device.foreground();
        device.waitFor("the chat on return", () -> device.screenText().contains("Lo espero\n10:20 AM"));
        operator.close();

        device.menu("Perfil");
        device.menu("Operador");
        device.tap("Chat");
        String shown = device.screenText();
        assertEquals(shown, "Pase por la base\n10:15 AM\nVoy para la base\n" + heard.getString("hora") + "\nLo espero\n10:20 AM\nEscriba un mensaje\n",
                shown.substring(0, shown.indexOf("Escriba un mensaje\n") + 19));
    }
}
