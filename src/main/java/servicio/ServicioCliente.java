/*
 * Runs as a background Android service for the passenger side: it opens a socket connection that
 * identifies the logged-in user, the device ID and the last known location, and it passes server
 * events on to the HomePrincipalCliente screen, the local DataBase and system notifications.
 * Static fields (main, socket_2, usuarioLogeado, androidID, latLngActual) are shared so that
 * static senders called from elsewhere emit through the same socket the listeners were registered
 * on. onCreate builds the location client, and onStartCommand connects it, creates the socket only
 * when none exists and starts a watchdog thread that rebuilds a disconnected socket about once a
 * minute. Location updates keep latLngActual current, and the watchdog only inspects the socket
 * once latLngActual is set. Most incoming events are acted on only when they carry the request id
 * currently held by HomePrincipalCliente, and some also require this device's ID.
 */
package servicio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.dratato.tlopezvega.HomePrincipalCliente;
import com.dratato.tlopezvega.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import modelo.Cliente;
import modelo.DataBase;
import modelo.EstadoConfiguracion;
import modelo.Login;
import modelo.MensajesChat;
import modelo.Solicitud;
import modelo.Tarifario;
import modelo.Taxista;

import org.json.JSONArray;
import org.json.JSONObject;

import socket.SocketApp;

public class ServicioCliente extends Service{
    /**
     * Last instance whose onCreate or onStartCommand ran; listeners and the static senders use it
     * as the Context for DataBase and intents, so it must be assigned before any of them run.
     */
    protected static ServicioCliente main;

    /**
     * Notification id passed to notify; it stays 0, so each new notification replaces the one
     * shown before it.
     */
    private int idServicio = 0;
    /**
     * salirAutomatica is recomputed by the usrTipo listener on every event; screenOn is scratch
     * state for isScreenOn.
     */
    private boolean salirAutomatica, screenOn;
    /**
     * Loaded from string resources in onStartCommand; notiTemp becomes the ticker text of every
     * notification.
     */
    private CharSequence notiTitulo, notiContenido, notiTemp;
    private PowerManager pm;
    private DisplayManager dm;
    private Notification notification;
    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;
    private Intent activityNotificacion;
    private EstadoConfiguracion estadoConfiguracion;
    private MediaPlayer mp;
    private AssetFileDescriptor afd;
    private Vibrator vibrador;
    private PowerManager.WakeLock screenLock;
    /**
     * Scratch JSON holders that the socket listeners overwrite on each event they handle.
     */
    private JSONObject usuarioUnico, jsonServicio, jsonUbicacion, jsonCancelado,
            jsonObjectTemp, jsonTarifario, jsVisto;
    private JSONArray jsonArrayTemp;
    private Iterator<String> iterator ;
    private String keyStr = null;
    private Cliente clteTemp;
    private int estadoTemp;
    private Thread hilo;
    /**
     * Loop condition of the Running watchdog; estadoConexion sets it to true before restarting the
     * thread.
     */
    private boolean correr = true;
    private PendingIntent restartServicePI;
    private Intent restartService;
    private AlarmManager alarmService;

    /**
     * Runnable of the current watchdog thread held in hilo.
     */
    private Running running;

    private Tarifario tarifario;
    private Date fecha;
    private Calendar calendario;
    private SimpleDateFormat fechaFormato;
    private Bundle bundle;
    private DataBase db;
    /**
     * Reloaded from DataBase at socket creation, on each solicitudN "solicitud" event when null,
     * and in enviarSolicitud.
     */
    private static Login usuarioLogeado;
    private static String androidID;
    /**
     * Single shared socket; null means "no connection built yet", which is the condition
     * onStartCommand checks before creating one.
     */
    private static Socket socket_2;
    /**
     * Handshake arguments for SocketApp.getInstanacia: registry id, "1" for passenger, latitude,
     * longitude, "0", device ID.
     */
    private String[] socketUSusario;
    /**
     * Updated by the fused location listener; cancelarSolicitud reads it, and the watchdog does
     * nothing until it is non-null.
     */
    private static LatLng latLngActual;
    private LatLng latLng;

    //Posicionamiento
    private LocationRequest mLocationRequest;
    /**
     * Both intervals are in milliseconds and are applied in startLocationUpdates.
     */
    private long UPDATE_INTERVAL = 10000;  /* 10 secs */
    private long FASTEST_INTERVAL = 2000; /* 2 sec */
    /**
     * Filled by permisoLocation from the provider's last known fix; only used to put coordinates
     * into the handshake array.
     */
    protected Location mLastLocation;
    protected GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate()
    {
        // Only builds the location client; connecting happens in onStartCommand so it is retried
        // on every start.
        main =  ServicioCliente.this;
        buildGoogleApiClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        main = this;
        // connect is asynchronous, so on the first start the socket below is usually built before
        // onConnected has read mLastLocation, and the handshake then carries "0","0" as
        // coordinates.
        mGoogleApiClient.connect();

        notiTitulo = getResources().getString(R.string.noti_titulo);
        notiContenido = getResources().getString(R.string.noti_contenido);
        notiTemp = getResources().getString(R.string.noti_temp);

        // Building the socket only when none exists keeps listeners from being registered twice on
        // repeated starts; socket_2 returns to null after a forced logout or when the watchdog
        // discards a dead socket.
        if (socket_2 == null) {

            try {
                // Failures are ignored, leaving usuarioLogeado at its previous value.
                db = new DataBase(main);
                db.abrir();
                usuarioLogeado = db.usuarioLogeadoC();
                db.cerrar();
            } catch (Exception ex) {

            }

            try {
                // The device ID is sent in the handshake and compared against the imei field of
                // incoming solicitudN events and the idVistos values of usrTipo.
                androidID = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            } catch (Exception exip) {

            }

            try {
                // Example: with a fix at latitude -2.19 and longitude -79.88 the array is {id,
                // "1", "-2.19", "-79.88", "0", androidID}; if usuarioLogeado is null the array is
                // not rebuilt.
                if (mLastLocation != null) {
                    socketUSusario = new String[]{usuarioLogeado.getIdRegistro(), "1", String.valueOf(mLastLocation.getLatitude()), String.valueOf(mLastLocation.getLongitude()), "0", androidID}; //type [0=Conductor, 1=Pasajero]
                } else {
                    socketUSusario = new String[]{usuarioLogeado.getIdRegistro(), "1", "0", "0", "0", androidID}; //type [0=Conductor, 1=Pasajero]
                }

            } catch (Exception ex) {

            }

            // Order matters: SocketApp is reset, then asked for an instance with the handshake
            // array, then its socket is read; inicilCanal must come last because it registers
            // listeners on socket_2.
            SocketApp.setInstanacia();
            SocketApp.getInstanacia(socketUSusario);
            socket_2 = SocketApp.getSocket();
            inicilCanal();

        }

        // Starts the watchdog only when no thread exists or the previous one has finished, so
        // repeated starts never run two watchdogs.
        if (hilo == null || !hilo.isAlive()) {
            running = new Running();
            hilo = new Thread(running);
            hilo.start();
        }

        return START_STICKY; // using the START_STICKY flag causes the system to try to re-create the service, after it is killed for memory reasons
    }

    //Restart service in tasks
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // When the user removes the app's task, an alarm 100 ms later starts this service again;
        // ELAPSED_REALTIME does not wake a sleeping device, and FLAG_ONE_SHOT makes the
        // PendingIntent usable once.
        restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100, restartServicePI);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started, never bound.
        return null;
    }

    //Despertador -- Sonido  y Vibración de la pantalla y celular
    private void mostrarNotificacion(String temp, String mensaje) {

        // Reads the user's alert preferences, then in order wakes the screen, plays beep.mp3,
        // vibrates and posts a notification titled temp with text mensaje; each of the first three
        // steps runs only when its preference value is 1. If the read fails, estadoConfiguracion
        // keeps whatever it held from an earlier call.
        try
        {

            db = new DataBase(main);
            db.abrir();
            estadoConfiguracion = db.getEstadoConfiguracion();

        } catch (Exception ex) {

        } finally
        {
            try
            {
                // Closing in finally runs even when the read failed; close errors, including a
                // null db, are ignored.
                db.cerrar();
            } catch (Exception ex) {}
        }

        //Despertar
        try
        {

            if (estadoConfiguracion.getDespertador() == 1)
            {

                // The wake-up only happens when isScreenOn reports every display off.
                if (!isScreenOn(main)) {
                    //Encender pantalla
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at
                    // acquire; releasing right away leaves the screen to its normal timeout.
                    int levelAndFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP;
                    screenLock = powerManager.newWakeLock(levelAndFlags, "TAG");
                    screenLock.acquire();
                    screenLock.release();
                }

            }
        } catch (Exception ex) {

        }

        //Sonido
        if (estadoConfiguracion.getSonido() == 1) {

            try
            {
                // openFd works only for assets stored uncompressed; any failure in this block is
                // logged under tag "Archivo" and the other alerts still run.
                afd = getAssets().openFd("beep.mp3");
                mp = new MediaPlayer();
                mp.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength());
                // The descriptor may be closed once setDataSource returns, because the player no
                // longer depends on it.
                afd.close();
                mp.prepare();
                // Each call creates a new MediaPlayer, and this listener frees it when playback
                // ends.
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            } catch (Exception e) {
                Log.e("Archivo", ""+e.getMessage());
            }
        }

        //Vibrar
        if (estadoConfiguracion.getVibrar() == 1)
        {
            try {
                vibrador = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // One vibration of 1500 ms.
                vibrador.vibrate(1500);
            } catch (Exception e) {}
        }

        //Desplegar notificacion en la linea de notificantes
        activityNotificacion = new Intent(this, HomePrincipalCliente.class);
        // BROUGHT_TO_FRONT and SINGLE_TOP let a tap reuse the screen already on top instead of
        // stacking another; with request code 0 and FLAG_UPDATE_CURRENT one PendingIntent is
        // reused and updated.
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(this)
                .setTicker(notiTemp)
                .setContentIntent(pendingIntent)
                .setContentTitle(temp)
                .setContentText(mensaje)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();

        // Assigning flags replaces whatever flags the builder set; AUTO_CANCEL removes the
        // notification on tap, INSISTENT repeats its alert, and SHOW_LIGHTS uses the blue LED
        // below, blinking 2000 ms on and 2000 ms off.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;

        // Because idServicio is always 0, only the most recent notification stays visible.
        notificationManager.notify(idServicio, notification);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isScreenOn(Context context) {
        // Example: on API 20 or later with one display in STATE_ON the loop sets true; it returns
        // false only if every display is STATE_OFF.
        screenOn = false;
        if (Build.VERSION.SDK_INT >= 20) {

            dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays())
            {
                if (display.getState() != Display.STATE_OFF)
                {
                    screenOn = true;
                }
            }

        } else {

            // Below API 20 Display.getState is unavailable, so the older PowerManager.isScreenOn
            // query is used.
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = pm.isScreenOn();
        }
        return screenOn;
    }


    private void inicilCanal() {

        // Each on() call adds a listener, so this must run exactly once per new socket. Listener
        // bodies run off the main thread, call static methods of HomePrincipalCliente directly,
        // and drop any exception.
        socket_2.on("usrTipo", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // usrTipo handling: for a passenger (tipo 1) whose usuario equals the
                    // logged-in id, idVistos is parsed as a JSON array string of objects, and any
                    // value equal to androidID triggers an automatic exit with the "Conectado
                    // desde otro dispositivo" message.
                    salirAutomatica = false;

                    usuarioUnico = new JSONObject((String) args[0]);

                    if (usuarioLogeado != null && usuarioUnico.getInt("tipo") == 1 && usuarioUnico.getInt("usuario") == Integer.parseInt(usuarioLogeado.getIdRegistro())) {

                        jsonObjectTemp = null;
                        jsonArrayTemp = new JSONArray(usuarioUnico.getString("idVistos"));

                        try {
                            if (jsonArrayTemp.length() > 0) {

                                // Example: idVistos '[{"a":"X"},{"b":"Y"}]' with androidID "Y"
                                // finds no match in the first object and matches in the second,
                                // setting salirAutomatica.
                                for (int i = 0; i < jsonArrayTemp.length(); i++) {
                                    jsonObjectTemp = jsonArrayTemp.getJSONObject(i);

                                    iterator = jsonObjectTemp.keys();
                                    keyStr = null;


                                    while (iterator.hasNext()) {
                                        keyStr = iterator.next();

                                        if (jsonObjectTemp.getString(keyStr).equals(androidID)) {
                                            salirAutomatica = true;
                                            // This break leaves only the key loop; the outer loop
                                            // keeps running but the flag stays true.
                                            break;
                                        }
                                    }

                                }
                            }
                        } catch (Exception eee) {

                        }

                        // Closing the socket and setting it to null means the watchdog skips it
                        // and the next onStartCommand builds a fresh one.
                        if (salirAutomatica) {
                            try {
                                if (socket_2 != null) {
                                    socket_2.disconnect();
                                    socket_2.close();
                                    socket_2 = null;
                                }

                            } catch (Exception exTx) {
                            }

                            // When the home screen exists it handles the shutdown itself;
                            // otherwise chat history is cleared and salir is called on the
                            // database directly.
                            if (HomePrincipalCliente.getHomePrincipal() != null) {

                                HomePrincipalCliente.cerrarAppSocket();
                                return;

                            } else {
                                DataBase db_fromCanal = null;
                                try {
                                    db_fromCanal = new DataBase(ServicioCliente.main);
                                    db_fromCanal.abrir();
                                    db_fromCanal.limpiarChat();
                                    db_fromCanal.salir();
                                } catch (Exception e) {
                                } finally {

                                    try {
                                        db_fromCanal.cerrar();
                                    } catch (Exception e) {

                                    }
                                }
                            }

                            try {
                                // Stops the service and then ends the process with System.exit(0).
                                stopSelf();
                                System.exit(0);
                                Intent intentActivity = new Intent(main, HomePrincipalCliente.class);
                                intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intentActivity);
                                Toast.makeText(main, "Conectado desde otro dispositivo", Toast.LENGTH_SHORT).show();
                            } catch (Exception exI) {}
                        }
                    }
                } catch (Exception ex) {

                }
            }
        });


        socket_2.on("solicitudN", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {

                // Two actions arrive on solicitudN: "solicitud" is the action enviarSolicitud
                // sends; when its imei and usuario_id match this device and user, the request id
                // is stored in HomePrincipalCliente and the same object goes back out with accion
                // "clteTaxista". "taxistaClteR" carries the assigned driver for the current
                // request.
                try {
                    jsonServicio = new JSONObject((String) args[0]);
                    if (androidID.equals(jsonServicio.getString("imei")) && jsonServicio.getString("accion").equals("solicitud")) {

                        // Reloads the user if needed; if that fails, the parseInt below throws and
                        // the event is dropped by the outer catch.
                        if (usuarioLogeado == null) {
                            db = new DataBase(main);
                            db.abrir();
                            usuarioLogeado = db.usuarioLogeadoC();
                            db.cerrar();
                        }

                        // usuario_id is compared as an int to the parsed registry id, so a
                        // non-numeric registry id drops the event.
                        if (jsonServicio.getInt("usuario_id") == Integer.parseInt(usuarioLogeado.getIdRegistro())) {

                            HomePrincipalCliente.setIdSolicitud(jsonServicio.getInt("id_solicitud"));

                            jsonServicio.put("accion", "clteTaxista");

                            socket_2.emit("solicitudN", jsonServicio);
                        }

                    } else if (androidID.equals(jsonServicio.getString("imei")) && jsonServicio.getString("accion").equals("taxistaClteR") && jsonServicio.getInt("id_solicitud") == HomePrincipalCliente.getIdSolicitud()) { //aqui es cuando el socket le llega una respuesta al canal que pertenece el dispositivo

                        // Every field is read with a getter that throws when the key is missing,
                        // so a partial driver payload is dropped before anything is stored.
                        Taxista taxista = new Taxista();
                        taxista.setIdServicio(jsonServicio.getString("id_solicitud"));
                        taxista.setNombre(jsonServicio.getString("nombre"));
                        taxista.setTelefono(jsonServicio.getString("telefono"));
                        taxista.setLat(jsonServicio.getDouble("latTaxista"));
                        taxista.setLng(jsonServicio.getDouble("lngTaxista"));
                        taxista.setUnidad(jsonServicio.getString("unidad"));
                        taxista.setIdTaxista(jsonServicio.getString("idTax"));
                        taxista.setVehiculo(jsonServicio.getString("vehiculo"));
                        taxista.setColor(jsonServicio.getString("color"));
                        taxista.setUrlFoto(jsonServicio.getString("foto"));
                        taxista.setUrlCarro(jsonServicio.getString("carro"));

                        DataBase db_solicitud = null;

                        try {
                            db_solicitud = new DataBase(main);
                            db_solicitud.abrir();
                            db_solicitud.insertarSolicitud(taxista); //aqui se guarda
                        } catch (Exception ex) {} finally {
                            try {
                                db_solicitud.cerrar();
                            } catch (Exception exDB) { }
                        }

                        // Runs after the insert attempt whether or not the insert succeeded.
                        HomePrincipalCliente.mostrarTaxista(); //aqui se dibuja

                        // A notification is shown only when the home screen exists and is
                        // minimized; with no home screen nothing is shown.
                        if (HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.isMinimizada()) {
                            mostrarNotificacion("Solicitud", "Solicitud de servicio aceptado");
                        }

                        //Validar notificacion
                        JSONObject notificacionVista = new JSONObject();
                        notificacionVista.put("tpo", 1);
                        notificacionVista.put("svr", jsonServicio.getString("id_solicitud"));
                        notificacionVista.put("idpn", jsonServicio.getInt("skdi"));
                        notificacionVista.put("mode", "2");
                        socket_2.emit("ntnrcsv", notificacionVista);

                    }
                } catch (Exception exSolict) {
                }
            }
        });

        socket_2.on("fnsercx", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                try {
                    // fnsercx handling: for the current request a Tarifario is built from fecha
                    // and tarifa plus km and recorrido and passed to servicioFinalizado before any
                    // notification or acknowledgement.
                    jsonTarifario = new JSONObject((String) args[0]);

                    if (HomePrincipalCliente.getIdSolicitud() == jsonTarifario.getInt("servicio")) {
                        tarifario = new Tarifario(jsonTarifario.getString("fecha"), jsonTarifario.getString("tarifa"));
                        tarifario.setKm(jsonTarifario.getString("km"));
                        tarifario.setRecorrido(jsonTarifario.getString("recorrido"));

                        HomePrincipalCliente.servicioFinalizado(tarifario);

                        if (HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.isMinimizada()) {
                            mostrarNotificacion("Estado solicitud", "Servicio finalizado");
                        }

                        //Validar notificacion
                        JSONObject notificacionVista = new JSONObject();
                        notificacionVista.put("tpo", 1);
                        notificacionVista.put("svr", jsonTarifario.getInt("servicio"));
                        notificacionVista.put("idpn", jsonTarifario.getInt("skdi"));
                        notificacionVista.put("mode", "2");
                        socket_2.emit("ntnrcsv", notificacionVista);
                    }

                } catch (Exception eee) {
                }

            }
        });

        socket_2.on("rlunt", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                DataBase db;

                try {
                    // rlunt handling: only cancellations with desde "taxi" are processed, and only
                    // when the stored request's id equals servicio_id.
                    JSONObject cancelacion = new JSONObject((String) args[0]);

                    if (cancelacion.getString("desde").equals("taxi")) {

                        db = null;
                        Taxista taxista = null;

                        try {
                            db = new DataBase(main);
                            db.abrir();
                            // If the lookup fails or returns null, taxista stays null and the
                            // event is ignored by the check below.
                            taxista = db.getSolicitud();
                        } catch (Exception e) { } finally {
                            try {
                                db.cerrar();
                            } catch (Exception ex) {}
                        }

                        // Integer.parseInt on the stored id throws for a non-numeric value, which
                        // drops the event through the outer catch.
                        if (taxista != null && Integer.parseInt(taxista.getIdServicio()) == cancelacion.getInt("servicio_id") && cancelacion.getString("desde").equals("taxi")) {

                            try {
                                db = new DataBase(main);
                                db.abrir();
                                // Sets the stored request state to 12 and clears the chat before
                                // the UI is told.
                                db.actualizarEstadoSolicitud(12);
                                db.limpiarChat();
                            } catch (Exception e) {
                            } finally {
                                try {
                                    db.cerrar();
                                } catch (Exception exDB) { }
                            }

                            // Inverse of the other listeners: the UI is updated directly only when
                            // the home screen exists and is visible; when it is minimized or
                            // absent, a notification is shown instead.
                            if (HomePrincipalCliente.getHomePrincipal() != null && !HomePrincipalCliente.isMinimizada()) {
                                ServicioCliente.servicioCancelado();
                            } else {
                                mostrarNotificacion("Estado solicitud", "Solicitud de relevo");
                            }

                            //Validar notificacion
                            JSONObject notificacionVista = new JSONObject();
                            notificacionVista.put("tpo", 1);
                            notificacionVista.put("svr", cancelacion.getInt("servicio_id"));
                            notificacionVista.put("idpn", cancelacion.getInt("skdi"));
                            notificacionVista.put("mode", "2");
                            socket_2.emit("ntnrcsv", notificacionVista);
                        }
                    }
                } catch (Exception ejs) {
                }
            }
        });

        socket_2.on("ntfnrc", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                try {

                    // ntfnrc handling: for the current request (servx) the status code tp and
                    // message ms go to mostrarEstadoSolicitud, and the same message is used for a
                    // notification when the home screen is minimized.
                    JSONObject jsonNotificacion = new JSONObject((String)(args[0]));

                    if (HomePrincipalCliente.getIdSolicitud() == jsonNotificacion.getInt("servx")) {

                        HomePrincipalCliente.mostrarEstadoSolicitud(jsonNotificacion.getInt("tp"), jsonNotificacion.getString("ms"));

                        if (HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.isMinimizada()) {

                            mostrarNotificacion("Estado de solicitud", jsonNotificacion.getString("ms"));
                        }

                    }

                } catch (Exception ee) {

                }
            }
        });

        socket_2.on("wpopzx", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {

                JSONObject jsonChat;

                try {
                    // Chat messages with tipo 2 come from the driver and tipo 3 from the operator;
                    // both are stored with sender code 2 and shown with code 2, and messages for
                    // other requests are ignored.
                    jsonChat = new JSONObject((String) args[0]);

                    if (jsonChat.getInt("idServ") == HomePrincipalCliente.getIdSolicitud() && jsonChat.getInt("tipo") == 2) { //El chat es del taxista

                        MensajesChat mensajes_chat = new MensajesChat(jsonChat.getInt("tipo"), jsonChat.getString("msj"), jsonChat.getString("hora"));

                        // If the open, save or close sequence throws, it is repeated once with a
                        // new DataBase; a second failure is ignored.
                        try {
                            DataBase db = new DataBase(main);
                            db.abrir();
                            db.guardarChat(mensajes_chat.getMensaje(), 2, mensajes_chat.getHora()); //2: Mensaje desde el taxista
                            db.cerrar();
                        } catch (Exception ef) {
                            try {
                                DataBase db = new DataBase(main);
                                db.abrir();
                                db.guardarChat(mensajes_chat.getMensaje(), 2, mensajes_chat.getHora()); //2: Mensaje desde el taxista
                                db.cerrar();
                            } catch (Exception ef_err) {

                            }
                        }

                        // Messages are drawn whenever the home screen exists; a notification is
                        // added only when it is minimized. With no home screen the message is only
                        // stored.
                        if (HomePrincipalCliente.getHomePrincipal() != null && !HomePrincipalCliente.isMinimizada()) { //Home Principal Abierta

                            HomePrincipalCliente.mostrarChat(2, mensajes_chat);
                        } else if (HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.isMinimizada()) { //Home Principal Minizada
                            //Mostrar mensaje en HomePrincipal
                            HomePrincipalCliente.mostrarChat(2, mensajes_chat);
                            mostrarNotificacion("Chat taxista", "Nuevo mensaje");
                        }

                    } else if (jsonChat.getInt("idServ") == HomePrincipalCliente.getIdSolicitud() && jsonChat.getInt("tipo") == 3) { //El chat es del operador

                        // The sender type is fixed to 2 here, so operator messages are shown the
                        // same way as driver messages.
                        MensajesChat mensajes_chat_operador = new MensajesChat(2, jsonChat.getString("msj"), jsonChat.getString("hora"));

                        try {
                            DataBase db = new DataBase(main);
                            db.abrir();
                            db.guardarChat(mensajes_chat_operador.getMensaje(), 2, mensajes_chat_operador.getHora());
                            db.cerrar();
                        } catch (Exception ef) {
                            try {
                                DataBase db = new DataBase(main);
                                db.abrir();
                                db.guardarChat(mensajes_chat_operador.getMensaje(), 2, mensajes_chat_operador.getHora());
                                db.cerrar();
                            } catch (Exception ef_err) {

                            }
                        }

                        if (HomePrincipalCliente.getHomePrincipal() != null && !HomePrincipalCliente.isMinimizada()) { //Home Principal Abierta

                            HomePrincipalCliente.mostrarChat(2, mensajes_chat_operador);
                        } else if (HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.isMinimizada()) { //Home Principal Minizada
                            //Mostrar mensaje en HomePrincipal
                            HomePrincipalCliente.mostrarChat(2, mensajes_chat_operador);
                            mostrarNotificacion("Chat operador", "Nuevo mensaje");
                        }
                    }
                } catch (Exception ej) {
                    Log.e("Chat", ""+ej.getMessage());
                }
            }
        });

        //Verificar servicio visto por el cliente y admin
        socket_2.on("idSerRecxxz", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {

                try {

                    // Only when the home screen exists and idServicio is the current request is
                    // the unidad value passed to visto.
                    jsVisto = new JSONObject((String)args[0]);

                    if (HomePrincipalCliente.getHomePrincipal() != null) {
                        if (HomePrincipalCliente.getIdSolicitud() == jsVisto.getInt("idServicio")) {
                            HomePrincipalCliente.visto(jsVisto.getInt("unidad"));
                        }
                    }

                } catch (Exception ee) {}

            }
        });

        socket_2.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
               // A disconnect restarts the watchdog thread if it has ended, so the socket will be
               // rebuilt on a later pass.
               estadoConexion(false);
            }
        });

        socket_2.on(Socket.EVENT_RECONNECT, new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                // With true, estadoConexion takes no action.
                estadoConexion(true);
            }
        });
    }


    //Location inicio
    protected synchronized void buildGoogleApiClient() {

        // On connection the last known location is read first and then periodic updates are
        // requested; suspension and failure are ignored, so latLngActual then keeps its previous
        // value.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        displayLocation();
                        startLocationUpdates();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {}

                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }
                }).build();
    }

    protected void startLocationUpdates() {
        // Either fine or coarse permission is enough; with neither, no updates are requested.
        boolean bien = true;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            bien = true;
        } else {
            bien = false;
        }

        if (bien) {

            // High accuracy, every 10 s, and no more often than every 2 s.
            mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(UPDATE_INTERVAL)
                    .setFastestInterval(FASTEST_INTERVAL);

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // Only latLngActual is updated here; mLastLocation keeps the fix read
                            // at connection time, so the handshake arrays still use that older
                            // position.
                            latLngActual = new LatLng(location.getLatitude(), location.getLongitude());
                        }
                    });
        }
    }

    protected boolean permisoLocation() {
        boolean si = true;
        // The result only reports permission; getLastLocation is called regardless and throws
        // SecurityException without permission, which displayLocation catches.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            si = true;
        } else {
            si = false;
        }


        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (mLastLocation != null) {
            latLngActual = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }

        return si;
    }

    private void displayLocation() {
        try {
            // The permission result is discarded; the call is made only to fill mLastLocation and
            // latLngActual.
            permisoLocation();
        } catch (Exception ex) {

        }
    }

    //Enviar solicitud
    public static void enviarSolicitud(Solicitud solicitud) {

        try {

            // Reloads the user so the request carries the currently stored account; if this fails
            // the previous usuarioLogeado is used.
            DataBase dbTemp = new DataBase(main);
            dbTemp.abrir();
            usuarioLogeado = dbTemp.usuarioLogeadoC();
            dbTemp.cerrar();
        } catch (Exception ex) {

        }

        try {
            // The reply comes back on the solicitudN listener, which matches it by the imei and
            // usuario_id fields set here.
            JSONObject envio = new JSONObject();
            envio.put("accion", "solicitud");
            envio.put("usuario_id", usuarioLogeado.getIdRegistro());
            envio.put("direccion", solicitud.getDireccion());
            envio.put("sector", solicitud.getSector());
            envio.put("ref", solicitud.getRef());
            envio.put("lat", solicitud.getLat());
            envio.put("lng", solicitud.getLng());
            envio.put("latDestino", solicitud.getLatDestino());
            envio.put("lngDestino", solicitud.getLngDestino());
            envio.put("imei", androidID);
            envio.put("tipoVeh", solicitud.getTipoVehiculo());
            envio.put("cant_mini", solicitud.getCantidadMini());

            // Emit errors and missing values end up in the catch and are only logged under tag
            // "Solicitud".
            socket_2.emit("solicitudN", envio);
        } catch (Exception ef) {
            Log.e("Solicitud", "" + ef.getMessage());
        }

    }

    //Enviar Posicion
    public static void enviarPosicion(int id, LatLng latLng) {

        // Sends this client's position for request id on ubspds; a null latLng or socket throws
        // inside the try and nothing is sent.
        JSONObject jsonPosicion = new JSONObject();
        try {
            jsonPosicion.put("servicio_id", id);
            jsonPosicion.put("modo", "cliente");
            jsonPosicion.put("lat", latLng.latitude);
            jsonPosicion.put("lng", latLng.longitude);
            socket_2.emit("ubspds", jsonPosicion);
        } catch (Exception ex) {

        }

    }

    //Enviar cancelacion
    public static void cancelarSolicitud() {
        JSONObject cancelacion = new JSONObject();
        try {

            // Uses the request id held by HomePrincipalCliente; with no location fix yet,
            // latLngActual is null and nothing is sent.
            cancelacion.put("idServ", HomePrincipalCliente.getIdSolicitud());
            cancelacion.put("tipo", 1); // 1 desde cliente
            cancelacion.put("lat", latLngActual.latitude);
            cancelacion.put("lng", latLngActual.longitude);

            socket_2.emit("rlunt", cancelacion);

        } catch (Exception ej) {

        }
    }

    //Enviar Calificacion
    public static void enviarCalificacion(int id, int cal) {

        try {
            // Sends the rating cal for request id as srkng.
            JSONObject jsonCalificacion = new JSONObject();
            jsonCalificacion.put("idserv", id);
            jsonCalificacion.put("cnf", cal);

            socket_2.emit("srkng", jsonCalificacion);

        } catch (Exception ex) {

        }
    }

    //Cancelar servicio
    public static void servicioCancelado() {
        // Forwards to the home screen with the values 8 and 2; rlunt calls it when a driver
        // cancellation arrives while the screen is visible.
        HomePrincipalCliente.cancelarServicio(8, 2);
    }

    //Enviar Chat
    public static void enviarChat(JSONObject jsonChat) {
        // Unlike the other senders it has no try block, so any exception reaches the caller.
        socket_2.emit("wpopzx", jsonChat);
    }

    private void estadoConexion(boolean estado) {

        try {
            // Only a disconnect (false) acts: it re-arms the loop flag and starts a new watchdog
            // if the old one has ended.
            if (!estado) {

                correr = true;
                if (hilo == null || !hilo.isAlive()) {
                    running = new Running();
                    hilo = new Thread(running);
                    hilo.start();
                }
            }

        } catch (Exception ex) {

        }

    }

    /**
     * Watchdog loop: roughly once a minute, after a location is known, it rebuilds the socket when
     * socket_2 exists but is not connected, repeating the setup steps of onStartCommand.
     */
    private final class Running implements Runnable { //implements Runnable para poderlo como hilo

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void run() {

            // wait must be called while holding the monitor of the object it waits on, otherwise
            // it throws IllegalMonitorStateException.
            synchronized (this) {

                while (correr) {
                    // The socket check and the 60-second wait happen only once a location has been
                    // received.
                    if (latLngActual != null) {

                        //Verificar conexion socket
                        if (socket_2 != null && !socket_2.connected()) {
                            // The stale socket is shut down before a new one is built so that only
                            // one connection exists at a time.
                            socket_2.disconnect();
                            socket_2.close();
                            socket_2 = null;

                            try {
                                db = new DataBase(main);
                                db.abrir();
                                usuarioLogeado = db.usuarioLogeadoC();
                                db.cerrar();
                            } catch (Exception ex) {

                            }


                            try {
                                androidID = android.provider.Settings.System.getString(main.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                            } catch (Exception exip) {

                            }

                            try {
                                if (mLastLocation != null) {
                                    socketUSusario = new String[]{usuarioLogeado.getIdRegistro(), "1", String.valueOf(mLastLocation.getLatitude()), String.valueOf(mLastLocation.getLongitude()), "0", androidID}; //type [0=Conductor, 1=Pasajero]
                                } else {
                                    socketUSusario = new String[]{usuarioLogeado.getIdRegistro(), "1", "0", "0", "0", androidID}; //type [0=Conductor, 1=Pasajero]
                                }

                            } catch (Exception ex) {

                            }

                            // Same order as in onStartCommand: reset SocketApp, get the instance
                            // with the new handshake, read the socket, then register the listeners
                            // on it.
                            SocketApp.setInstanacia();
                            SocketApp.getInstanacia(socketUSusario);
                            socket_2 = SocketApp.getSocket();
                            inicilCanal();
                        }

                        try {
                            System.gc();
                            // wait releases this monitor and pauses up to 60000 ms before the next
                            // check; an interrupt is caught and the loop continues.
                            wait(60000);
                        } catch (Exception eee) {
                        }
                    }
                }
            }

        }

    }

}
