/*
 * Reacts to two system broadcasts, checked one after the other against the intent's action. On
 * boot it reads the stored client and driver logins from the local database and opens the driver
 * home screen when only a driver is logged in. On a connectivity change it records in
 * EstadoConexion whether an active, connected network exists.
 */
package servicio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dratato.tlopezvega.HomePrincipalTaxista;

import control.EstadoConexion;

import modelo.DataBase;
import modelo.Login;

public class ReciveState extends BroadcastReceiver {
    private Login loginClte, loginTaxista;
    private ConnectivityManager connectivityManager;
    private NetworkInfo currentNetworkInfo;
    private DataBase db;

    protected Intent intentActivity;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) { //evento de encendido del sistema
            // Actions when user open phone
            try {
                // The database is opened and first-time setup runs before the logins are read,
                // then it is closed; if any step throws, the later steps are skipped and the
                // exception is dropped.
                db = new DataBase(context);
                db.abrir();
                db.primeraConfiguracion();
                loginClte = db.usuarioLogeadoC();
                loginTaxista = db.taxistaLogeadoC();
                db.cerrar();
            } catch (Exception ignored) {
            }

            // Only a logged-in driver (and no logged-in client) opens the driver home screen
            if (loginClte == null && loginTaxista != null) {
                intentActivity = new Intent(context, HomePrincipalTaxista.class);
                // Starting an activity from a receiver's context, not from an activity, requires a
                // new task.
                intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentActivity);
            }

        }

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // This returns null when there is no default network, so null is recorded as
            // disconnected, the same as a network that is present but not connected.
            currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (currentNetworkInfo != null && currentNetworkInfo.isConnected()) {
                EstadoConexion.setCONECTADO(true);
            } else {
                EstadoConexion.setCONECTADO(false);
            }
        }
    }
}
