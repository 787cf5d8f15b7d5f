package com.dratato.tlopezvega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import modelo.DataBase;
import modelo.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInPassengerTest {

    /** Types the account on Inicio and taps Ingresar; returns the home screen it opens. */
    static HomePrincipalCliente signIn(final AppHost device, String email, String password) {
        Inicio inicio = device.launch(Inicio.class);
        ((EditText) inicio.findViewById(R.id.email)).setText(email);
        ((EditText) inicio.findViewById(R.id.password)).setText(password);
        inicio.findViewById(R.id.email_sign_in_button).performClick();
        device.waitFor("the home screen", () -> device.top() instanceof HomePrincipalCliente);
        return device.top();
    }

    /** Taps an entry of the home screen's drawer. */
    static void menu(AppHost device, HomePrincipalCliente home, int item) {
        ((NavigationView) home.findViewById(R.id.navview)).getMenu().performIdentifierAction(item, 0);
        device.pump();
    }

    /** The first column of the first row of a query on the app's SQLite database (null if no row). */
    static String query(AppHost device, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(device.app.getDatabasePath("db_ejemplo_t").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor row = db.rawQuery(sql, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** Makes System.exit throw (the app's exits would end the test JVM); each status asked for is added to the list. */
    static List<Integer> refuseExit() {
        final List<Integer> exits = new ArrayList<>();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit refused by the test");
            }
        });
        return exits;
    }

    @Test
    public void signInStoresTheSessionAndOpensTheHomeScreenAgainOnTheNextStart() throws Exception {
        String email = StandIn.passenger("secreta1");
        final AppHost device = new AppHost("device-p1");
        device.fix(18.4499, -69.9751);
        HomePrincipalCliente home = signIn(device, email, "secreta1");

        TextView header = ((NavigationView) home.findViewById(R.id.navview))
                .getHeaderView(0).findViewById(R.id.lblUsuarioHeader);
        assertEquals(email.toUpperCase(), header.getText().toString());
        DataBase db = new DataBase(home).abrir();
        Login session = db.usuarioLogeadoC();
        db.cerrar();
        assertNotNull(session);
        assertEquals(email, session.getUsuario());

        // the app started again: Inicio finds the stored session and opens the home screen
        device.launch(Inicio.class);
        assertTrue(device.top() instanceof HomePrincipalCliente);
    }
}
