/*
 * Runs as a sticky background service that holds the driver app's Socket.IO connection, reports
 * the unit's position and turns incoming socket events into local database changes, calls into
 * HomePrincipalTaxista and system notifications. onStartCommand loads driver data from DataBase,
 * builds the socket through SocketAppTaxista, registers listeners in inicilCanal, then starts two
 * worker threads that each emit "edoTS" every 60 seconds; Running also rebuilds the socket when it
 * finds it disconnected. Static fields socket_2, taxistaInfo, androidID and clienteAsignado are
 * shared by the listeners, the workers and the static emit methods the activity calls, so those
 * methods need onStartCommand to have built socket_2 first. Position comes from a fused-location
 * GoogleApiClient built in onCreate; several handlers do nothing until latLngActual is set.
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
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.dratato.tlopezvega.HomePrincipalTaxista;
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
import modelo.Distancia;
import modelo.EstadoConfiguracion;
import modelo.MensajesChat;
import modelo.Tarifario;

import org.json.JSONArray;
import org.json.JSONObject;

import server.DistanciaGoogleApiServer;

import socket.SocketAppTaxista;

public class Servicio extends Service {
    /**
     * Set to the running instance in onCreate and onStartCommand; the static methods and the
     * listeners use it as the Context for DataBase, system services and intents.
     */
    protected static Servicio main;
    /**
     * Static so the static emit methods can reach it; null until onStartCommand builds it, and set
     * back to null by the usrTipo handler or by Running before a rebuild.
     */
    private static Socket socket_2;
    /**
     * Set only when a verificarSolicitud reply with resultado 1 arrives, cleared by
     * viajeFinalizado and relevo, and reloaded from the database by the rlunt handler when null.
     */
    private static Cliente clienteAsignado;
    /**
     * Driver row from db.getTaxista; the keys read here are id_reg, unidad, tipo_vehiculo and
     * estado. Many paths reload it, so whichever thread ran last wins.
     */
    private static JSONObject taxistaInfo;
    /**
     * Device id compared with the id fields of incoming events (imeiTax, imTaxista, imei_taxista
     * and the idVistos values) to decide whether an event targets this device.
     */
    private static String androidID;
    /**
     * Socket
     */
    private String[] socketUSusario;
    private PowerManager pm;
    private boolean screenOn;
    private DisplayManager dm;
    private PowerManager.WakeLock screenLock;
    private SimpleDateFormat fechaFormato;
    private Intent activityNotificacion;
    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;
    private Notification notification;
    private DataBase db;
    private Cliente cliente;
    /**
     * Unit state from db.getEstadoUnidad, sent as "estado" in edoTS only when no request is
     * stored; with a stored request the workers send 2 instead.
     */
    private int estadoTemp;
    private JSONObject jsVisto;
    private Running running;
    private EstadoPosicion estadoPosicion;
    private Thread hilo;
    private Thread hiloPosicion;
    /**
     * Loop flag for Running; Running clears it once it sees a connected socket, and
     * estadoConexion(false) sets it again before restarting that thread.
     */
    private boolean correr = true;
    /**
     * Loop flag for EstadoPosicion; within this class it is only ever set to true.
     */
    private boolean correrPosicion = true;
    private Cliente tempClteEstado;
    private Cliente tempClte;
    private Tarifario tarifario;
    private JSONObject jsonServicio;
    private JSONArray jsonArrayTemp;
    private JSONObject jsonObjectTemp;
    private JSONObject jsonTarifario;
    private JSONObject jsonUbicacion;
    private MediaPlayer mp;
    private boolean salirAutomatica;
    private Cliente clteTemp;
    /**
     * Notification id used by mostrarNotificacion. servicioDisponible sets it to the request id
     * and the rlunt handler sets it to idServ, so a later notification with the same id replaces
     * the earlier one.
     */
    private int idServicio = 0;
    private EstadoConfiguracion estadoConfiguracion;
    private CharSequence notiTitulo;
    private CharSequence notiContenido;
    private CharSequence notiTemp;
    private Intent restartService;
    private PendingIntent restartServicePI;
    private AlarmManager alarmService;
    private Calendar calendario;
    private Date fecha;
    private JSONObject jsonNotificacionTomado;
    private DistanciaGoogleApiServer distanciaGoogleApiServer;
    private Vibrator vibrador;
    private Bundle bundle;
    private JSONObject jsonCancelado;
    private Iterator<String> iterator;
    private String keyStr = null;
    private LatLng latLng;
    /**
     * Latest fix from the location listener or from permisoLocation; while it is null the
     * solicitudN handler ignores every action and the workers skip their edoTS emit.
     */
    private LatLng latLngActual;
    private AssetFileDescriptor afd;
    private JSONObject usuarioUnico;
    protected GoogleApiClient mGoogleApiClient;
    protected Location mLastLocation;
    private LocationRequest mLocationRequest;
    /**
     * Milliseconds between requested location updates, 10000 = 10 seconds.
     */
    private long UPDATE_INTERVAL = 10000;
    /**
     * Lower bound in milliseconds for how often updates are delivered, 2000 = 2 seconds.
     */
    private long FASTEST_INTERVAL = 2000;

    /**
     * Builds the client here because onStartCommand calls connect on it without a null check, so
     * this must run before the first start command.
     */
    public void onCreate() {
        main = this;
        buildGoogleApiClient();
    }

    /**
     * Repeated start commands reuse the existing socket and listeners; they only restart whichever
     * worker thread is no longer alive.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        main = this;
        // connect returns before onConnected runs, so on a first start mLastLocation and
        // latLngActual may still be null in the steps below.
        mGoogleApiClient.connect();
        notiTitulo = getResources().getString(R.string.noti_titulo);
        notiContenido = getResources().getString(R.string.noti_contenido);
        notiTemp = getResources().getString(R.string.noti_temp);
        // The whole setup block runs only when no socket exists, which keeps the listeners from
        // being registered twice on the same socket.
        if (socket_2 == null) {
            try {
                // Failures are swallowed; if taxistaInfo stays null, building socketUSusario below
                // throws, the exception is caught, and socketUSusario keeps its previous value or
                // null.
                db = new DataBase(main);
                db.abrir();
                taxistaInfo = db.getTaxista();
                estadoTemp = db.getEstadoUnidad();
                cliente = db.getSolicitudDeTaxista();
                db.cerrar();
            } catch (Exception e) {
            }
            try {
                androidID = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);
            } catch (Exception e) {
            }
            // mLastLocation is filled by permisoLocation from onConnected; without it the
            // coordinates are sent as "0" and "0".
            try {
                if (mLastLocation != null)
                    socketUSusario = new String[]{taxistaInfo.getString("id_reg"), "2", String.valueOf(mLastLocation.getLatitude()), String.valueOf(mLastLocation.getLongitude()), taxistaInfo.getString("unidad"), androidID};
                else
                    socketUSusario = new String[]{taxistaInfo.getString("id_reg"), "2", "0", "0", taxistaInfo.getString("unidad"), androidID};
            } catch (Exception e) {
            }
            // Same three-call sequence as the rebuild path in Running: reset the instance, create
            // it with the connection arguments, then take its socket.
            SocketAppTaxista.setInstanacia();
            SocketAppTaxista.getInstanacia(socketUSusario);
            socket_2 = SocketAppTaxista.getSocket();
            // Listeners belong to the socket object, so they must be registered again every time
            // socket_2 is replaced.
            inicilCanal();
            try {
                // One immediate position report; idServicio is the stored request's id, or 0 when
                // no request is stored, with estado taken from estadoTemp in both cases.
                if (latLngActual != null) {
                    jsonUbicacion = new JSONObject();
                    jsonUbicacion.put("unidad", taxistaInfo.getInt("unidad"));
                    jsonUbicacion.put("idTax", taxistaInfo.getInt("id_reg"));
                    jsonUbicacion.put("estado", estadoTemp);
                    jsonUbicacion.put("lat", latLngActual.latitude);
                    jsonUbicacion.put("lng", latLngActual.longitude);
                    if (cliente != null) {
                        jsonUbicacion.put("idServicio", cliente.getId());
                    } else {
                        jsonUbicacion.put("idServicio", 0);
                    }
                    // Runs inside the same try, so a missing unidad or id_reg key in taxistaInfo
                    // skips this emit without stopping the rest of onStartCommand.
                    socket_2.emit("edoTS", jsonUbicacion);
                }
            } catch (Exception e) {
            }
        }
        // The isAlive check keeps a second Running thread from starting while one still loops.
        if (hilo == null || !hilo.isAlive()) {
            running = new Running();
            hilo = new Thread(running);
            hilo.start();
        }
        // correrPosicion is reset before starting so the new EstadoPosicion loop enters its while
        // body.
        if (hiloPosicion == null || !hiloPosicion.isAlive()) {
            correrPosicion = true;
            estadoPosicion = new EstadoPosicion();
            hiloPosicion = new Thread(estadoPosicion);
            hiloPosicion.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, and this method never reads it.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the task is swiped away, schedules a one-shot start of this same service 100 ms
        // later. ELAPSED_REALTIME does not wake a sleeping device, so the restart waits until the
        // device is awake.
        restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100, restartServicePI);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; other components reach the service through its static methods.
        return null;
    }

    /**
     * Reads the configuration, then wakes the screen, plays the beep and vibrates according to its
     * flags, and posts a notification that opens HomePrincipalTaxista, using idServicio as the
     * notification id.
     */
    private void mostrarNotificacion(String temp, String mensaje) {
        try {
            // Each call opens its own DataBase and closes it in finally; if the read fails,
            // estadoConfiguracion keeps whatever value the previous read left.
            db = new DataBase(main);
            db.abrir();
            estadoConfiguracion = db.getEstadoConfiguracion();
        } catch (Exception e) {
        } finally {
            try {
                db.cerrar();
            } catch (Exception e) {
            }
        }
        /**
         Encender pantalla
         */
        try {
            // A despertador flag of 1 enables waking. Acquiring with ACQUIRE_CAUSES_WAKEUP turns
            // the screen on, and the release right after means the lock is not held, so the screen
            // then follows its normal timeout.
            if (estadoConfiguracion.getDespertador() == 1) {
                if (!isScreenOn(main)) {
                    screenLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                    screenLock.acquire();
                    screenLock.release();
                }
            }
        } catch (Exception e) {
        }

        /**
         Sonido
         */
        if (estadoConfiguracion.getSonido() == 1) {
            try {
                // The asset sits inside the APK, so the player needs its descriptor together with
                // the offset and length; the descriptor can be closed once setDataSource has read
                // them.
                afd = getAssets().openFd("beep.mp3");
                mp = new MediaPlayer();
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mp.prepare();
                // Each call creates a new player, and releasing it on completion frees that player
                // after the beep ends.
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            } catch (Exception e) {
            }

        }
        /**
         Vibrar
         */
        if (estadoConfiguracion.getVibrar() == 1) {
            try {
                vibrador = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Vibrates once for 1500 ms.
                vibrador.vibrate(1500);
            } catch (Exception e) {
            }
        }

        activityNotificacion = new Intent(this, HomePrincipalTaxista.class);
        // Brings an existing HomePrincipalTaxista to the front and reuses it when it is on top,
        // instead of stacking a new instance.
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which is updated in place.
        pendingIntent = PendingIntent.getActivity(this,
                0, activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(this)
                .setTicker(notiTemp)
                .setContentIntent(pendingIntent)
                .setContentTitle(temp)
                .setContentText(mensaje)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();
        // Assigning the field replaces the flags set by the builder. FLAG_INSISTENT repeats the
        // sound until the notification is opened or cancelled, and FLAG_AUTO_CANCEL removes it
        // when tapped.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        // Blue LED blinking 2000 ms on and 2000 ms off, used together with FLAG_SHOW_LIGHTS above.
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;
        // Because the id is the request id, the rlunt handler can remove this notification with
        // cancel(idServ).
        notificationManager.notify(idServicio, notification);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isScreenOn(Context context) {
        screenOn = false;
        if (Build.VERSION.SDK_INT >= 20) {
            dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
        } else {
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = pm.isScreenOn();
        }
        return screenOn;
    }

    /**
     * Same configuration read and beep as mostrarNotificacion, without waking the screen,
     * vibrating or posting a notification; servicioDisponible uses it when the activity is in the
     * foreground.
     */
    private void soloSonido() {
        try {
            db = new DataBase(main);
            db.abrir();
            estadoConfiguracion = db.getEstadoConfiguracion();
        } catch (Exception e) {
        } finally {
            try {
                db.cerrar();
            } catch (Exception e) {
            }
        }
        // Only a sonido flag of 1 plays the beep.
        if (estadoConfiguracion.getSonido() == 1) {
            try {
                afd = getAssets().openFd("beep.mp3");
                mp = new MediaPlayer();
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mp.prepare();
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            } catch (Exception e) {
            }
        }
    }

    private void inicilCanal() {
        // Handles a session message sent as a JSON string. It acts only when tipo is 2 and usuario
        // equals this driver's id_reg, then looks for androidID among the values of the objects in
        // the idVistos array.
        socket_2.on("usrTipo", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // Reset on every event so a match from an earlier message cannot carry over.
                    salirAutomatica = false;
                    usuarioUnico = new JSONObject((String) args[0]);
                    // Events that arrive before the driver row is loaded are ignored.
                    if (taxistaInfo == null) return;
                    if (usuarioUnico.getInt("tipo") == 2 && usuarioUnico.getInt("usuario") == taxistaInfo.getInt("id_reg")) {
                        jsonObjectTemp = null;
                        // idVistos arrives as a string holding a JSON array, so it is parsed a
                        // second time.
                        jsonArrayTemp = new JSONArray(usuarioUnico.getString("idVistos"));
                        try {
                            if (jsonArrayTemp.length() > 0) {
                                for (int i = 0; i < jsonArrayTemp.length(); i++) {
                                    jsonObjectTemp = jsonArrayTemp.getJSONObject(i);
                                    iterator = jsonObjectTemp.keys();
                                    keyStr = null;
                                    // Checks every value, whatever its key. The break only leaves
                                    // this key loop, but the flag stays true; for example
                                    // [{"a":"x"},{"b":id}] with id equal to androidID yields true
                                    // at index 1.
                                    while (iterator.hasNext()) {
                                        keyStr = iterator.next();
                                        if (jsonObjectTemp.getString(keyStr).equals(androidID)) {
                                            salirAutomatica = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Without a match for this device the session goes on untouched.
                        if (!salirAutomatica) {
                            return;
                        }
                        // After socket_2 is set to null, the workers' edoTS emits throw and are
                        // caught, and Running's rebuild branch is skipped because it needs a
                        // non-null socket.
                        try {
                            if (socket_2 != null) {
                                socket_2.disconnect();
                                socket_2.close();
                                socket_2 = null;
                            }
                        } catch (Exception e) {
                        }
                        // When the activity exists, it handles the shutdown through
                        // cerrarAppSocket; otherwise the service clears the chat and all stored
                        // requests, calls salir, then stops itself and ends the process.
                        if (HomePrincipalTaxista.getHomePrincipal() != null) {
                            HomePrincipalTaxista.cerrarAppSocket();
                        } else {
                            DataBase dbTemp = null;
                            try {
                                dbTemp = new DataBase(main);
                                dbTemp.abrir();
                                dbTemp.limpiarChat();
                                dbTemp.solicitudTaxistaEliminarTodo();
                                dbTemp.salir();
                            } catch (Exception e) {
                            } finally {
                                try {
                                    dbTemp.cerrar();
                                } catch (Exception e) {
                                }
                            }
                            try {
                                stopSelf();
                                System.exit(0);
                                Intent intentActivity = new Intent(main, HomePrincipalTaxista.class);
                                intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intentActivity);
                                Toast.makeText(main, "Conectado desde otro dispositivo", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        // Dispatches on the JSON field accion. Each of the three branches also requires a known
        // current position.
        socket_2.on("solicitudN", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    jsonServicio = new JSONObject((String) args[0]);
                    // New request offer. The driver row and stored request are reloaded first so
                    // the check uses current values: the vehicle type must match tipo_vehiculo,
                    // the driver estado must be 1, and no request may be stored.
                    if (latLngActual != null && jsonServicio.getString("accion").equals("clteTaxista")) {
                        Cliente tempCliente = null;
                        try {
                            db = new DataBase(main);
                            db.abrir();
                            taxistaInfo = db.getTaxista();
                            tempCliente = db.getSolicitudDeTaxista();
                            db.cerrar();
                        } catch (Exception e) {
                        }
                        if (jsonServicio.getInt("tipoVeh") == taxistaInfo.getInt("tipo_vehiculo")
                                && taxistaInfo.getInt("estado") == 1
                                && tempCliente == null) {
                            // Passes the current position and the pickup coordinates to
                            // DistanciaGoogleApiServer, together with the Cliente built below, and
                            // runs it as a background task.
                            distanciaGoogleApiServer = new DistanciaGoogleApiServer(
                                    new Distancia(String.valueOf(latLngActual.latitude), String.valueOf(latLngActual.longitude)
                                            , jsonServicio.getString("lat"), jsonServicio.getString("lng")), main);
                            clteTemp = new Cliente();
                            clteTemp.setId(jsonServicio.getInt("id_solicitud"));
                            clteTemp.setDireccion(jsonServicio.getString("direccion"));
                            clteTemp.setDetalle(jsonServicio.getString("ref"));
                            clteTemp.setLat(jsonServicio.getString("lat"));
                            clteTemp.setLng(jsonServicio.getString("lng"));
                            clteTemp.setTipoVehiculo(jsonServicio.getInt("tipoVeh"));
                            clteTemp.setCantMini(jsonServicio.getInt("cant_mini"));
                            clteTemp.setSector(jsonServicio.getString("sector"));
                            // Name and phone stay empty with estado "2" until a verificarSolicitud
                            // reply fills them in.
                            clteTemp.setTelfono("");
                            clteTemp.setNombre("");
                            clteTemp.setEstado("2");
                            clteTemp.setLatDestino(jsonServicio.getString("destino_lat"));
                            clteTemp.setLngDestino(jsonServicio.getString("destino_lng"));
                            clteTemp.setKm(jsonServicio.getDouble("km"));
                            distanciaGoogleApiServer.setCliente(clteTemp);
                            distanciaGoogleApiServer.execute();
                        }
                    } else if (latLngActual != null && jsonServicio.getString("accion").equals("verificarSolicitud")) {
                        if (androidID.equals(jsonServicio.getString("imeiTax"))) {
                            // A resultado of 1 stores the confirmed client's id, name, phone and
                            // estado "1", and records it in clienteAsignado. Any other resultado
                            // changes nothing locally.
                            if (jsonServicio.getInt("resultado") == 1) {
                                try {
                                    cliente = new Cliente();
                                    cliente.setId(jsonServicio.getInt("servicio_id"));
                                    cliente.setNombre(jsonServicio.getString("nombreClte"));
                                    cliente.setTelfono(jsonServicio.getString("telClte"));
                                    cliente.setEstado("1");
                                    DataBase tempDb = new DataBase(main);
                                    tempDb.abrir();
                                    tempDb.actualizarSolicitudTaxista(cliente);
                                    tempDb.cerrar();
                                    clienteAsignado = cliente;
                                } catch (Exception e) {
                                    Log.e("ServicioDBAct", e.getMessage() + "");
                                }
                            }
                            // Runs for every result, so the activity sees both acceptance and
                            // refusal with the server's msg.
                            HomePrincipalTaxista.respuestaSolicitud(jsonServicio.getInt("resultado"), jsonServicio.getString("msg"));
                        }
                    } else if (latLngActual != null && jsonServicio.getString("accion").equals("taxistaClteR")) {
                        if (!androidID.equals(jsonServicio.getString("imTaxista"))) {
                            if (HomePrincipalTaxista.getIdSolicitud() == jsonServicio.getInt("id_solicitud")) {
                                DataBase tempDb = null;
                                try {
                                    tempDb = new DataBase(main);
                                    tempDb.abrir();
                                    tempDb.actualizarSolicitudTaxistaCancelar(jsonServicio.getInt("id_solicitud"), 3);
                                } catch (Exception e) {
                                } finally {
                                    try {
                                        tempDb.cerrar();
                                    } catch (Exception e) {
                                    }
                                }
                                HomePrincipalTaxista.servicioTomadoPorOtro();
                            }
                        }
                    }
                } catch (Exception err) {
                    Log.e("Servicio rec_er", err.getMessage() + "");
                }
            }
        });

        // Fare reply. It is used only when servicio matches the activity's current request and
        // imei_taxista matches this device; all fare fields are read as strings.
        socket_2.on("fnsercx", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    jsonTarifario = new JSONObject((String) args[0]);
                    if (HomePrincipalTaxista.getIdSolicitud() == jsonTarifario.getInt("servicio")
                            && jsonTarifario.getString("imei_taxista").equals(androidID)) {
                        tarifario = new Tarifario(jsonTarifario.getString("fecha"), jsonTarifario.getString("tarifa"));
                        tarifario.setKm(jsonTarifario.getString("km"));
                        tarifario.setIncluido(jsonTarifario.getString("incluido"));
                        tarifario.setRecorrido(jsonTarifario.getString("recorrido"));
                        HomePrincipalTaxista.tarifa(tarifario);
                    }
                } catch (Exception e) {
                }
            }
        });

        // Cancellation event. If parsing fails, cancelacion stays null and every later getInt on
        // it throws into its catch, so only the raw log line and the clienteAsignado reload take
        // effect.
        socket_2.on("rlunt", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject cancelacion = null;
                Log.e("Servicio", (String) args[0] + "");
                try {
                    cancelacion = new JSONObject((String) args[0]);
                } catch (Exception e) {
                    Log.e("Servicio", e.getMessage() + "");
                }

                // Reloads the assigned client from the database when the static field is empty, so
                // a cancellation still matches after the service is recreated.
                if (clienteAsignado == null) {
                    try {
                        DataBase dbTemp = new DataBase(main);
                        dbTemp.abrir();
                        clienteAsignado = dbTemp.getSolicitudDeTaxista();
                        dbTemp.cerrar();
                    } catch (Exception e) {
                    }
                }

                // The notification for idServ is removed whatever the tipo value.
                try {
                    notificationManager = (NotificationManager) main.getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(cancelacion.getInt("idServ"));
                } catch (Exception e) {
                    Log.e("Eer", e.getMessage() + "");
                }

                // With an assigned client, only tipo 1 for that client's id is handled. A tipo 2
                // message, such as the one relevo emits, skips both branches apart from the
                // notification cancel above.
                if (clienteAsignado != null) {
                    try {
                        if (cancelacion.getInt("tipo") == 1 && cancelacion.getInt("idServ") == clienteAsignado.getId()) {
                            // With the activity alive, the stored request is marked 9 and the chat
                            // cleared, then the user sees either a notification, when the activity
                            // is minimised, or a dialog. With no activity, only a notification is
                            // posted, with idServ as its id.
                            if (HomePrincipalTaxista.getHomePrincipal() != null) {
                                try {
                                    DataBase dbTemp = new DataBase(main);
                                    dbTemp.abrir();
                                    dbTemp.actualizarSolicitudTaxistaEstado(9);
                                    dbTemp.limpiarChat();
                                    dbTemp.cerrar();
                                } catch (Exception e) {
                                }
                                if (HomePrincipalTaxista.isMinimizada()) {
                                    mostrarNotificacion("Servicio", "El servicio ha sido cancelado");
                                } else {
                                    HomePrincipalTaxista.mostrarCancelacion();
                                }

                            } else {
                                idServicio = cancelacion.getInt("idServ");
                                mostrarNotificacion("Servicio", "El servicio ha sido cancelado");
                            }
                            // Acknowledges the cancellation on ntnrcsv with tpo 2, svr set to
                            // idServ, idpn copied from skdi and mode "2".
                            JSONObject notificacionVista = new JSONObject();
                            notificacionVista.put("tpo", 2);
                            notificacionVista.put("svr", cancelacion.getInt("idServ"));
                            notificacionVista.put("idpn", cancelacion.getInt("skdi"));
                            notificacionVista.put("mode", "2");
                            socket_2.emit("ntnrcsv", notificacionVista);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        // Without an assigned client, a tipo 1 cancellation of the request the
                        // activity shows marks it with state 0, closes the request dialog and
                        // clears every system notification.
                        if (cancelacion.getInt("tipo") == 1 && cancelacion.getInt("idServ") == HomePrincipalTaxista.getIdSolicitud()) {
                            DataBase dbTemp = null;
                            try {
                                dbTemp = new DataBase(main);
                                dbTemp.abrir();
                                dbTemp.actualizarSolicitudTaxistaCancelar(cancelacion.getInt("idServ"), 0);
                            } catch (Exception e) {
                            } finally {
                                try {
                                    dbTemp.cerrar();
                                } catch (Exception e) {
                                }
                            }
                            HomePrincipalTaxista.eliminarNotificaciones();
                            HomePrincipalTaxista.cerrarDialogSolicitud();
                            try {
                                HomePrincipalTaxista.cerrarVentaNotificacion(cancelacion.getInt("idServ"));
                                notificationManager = (NotificationManager) main.getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.cancelAll();
                            } catch (Exception e) {
                                Log.e("Eer", e.getMessage() + "");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ServicioCae", e.getMessage() + "");
                    }
                }
            }
        });

        // Client chat for the current request with tipo 1. The message is stored with sender type
        // 2, and the save is retried once with a new DataBase when the first attempt throws.
        socket_2.on("wpopzx", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject jsonChat = new JSONObject((String) args[0]);
                    if (jsonChat.getInt("idServ") == HomePrincipalTaxista.getIdSolicitud() && jsonChat.getInt("tipo") == 1) {
                        final MensajesChat mensajeChat = new MensajesChat(2, jsonChat.getString("msj"), jsonChat.getString("hora"));
                        try {
                            DataBase db = new DataBase(main);
                            db.abrir();
                            db.guardarChat(mensajeChat.getMensaje(), 2, mensajeChat.getHora());
                            db.cerrar();
                        } catch (Exception e) {
                            try {
                                DataBase db = new DataBase(main);
                                db.abrir();
                                db.guardarChat(mensajeChat.getMensaje(), 2, mensajeChat.getHora());
                                db.cerrar();
                            } catch (Exception ex) {
                            }
                        }
                        // Without an activity the message is only stored. With the activity
                        // visible it is shown; when minimised it is also shown and a notification
                        // is added, and the repeated null check in the else-if always holds there.
                        if (HomePrincipalTaxista.getHomePrincipal() != null) {
                            if (!HomePrincipalTaxista.isMinimizada()) {
                                HomePrincipalTaxista.mostrarChat(2, mensajeChat);
                            } else if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.isMinimizada()) {
                                HomePrincipalTaxista.mostrarChat(2, mensajeChat);
                                mostrarNotificacion("Chat cliente", "Nuevo mensaje");
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        // Operator chat. The driver row is reloaded so the unidad comparison uses the stored
        // value; only tipo 4 messages for this unit are kept, with the same single save retry.
        socket_2.on("chtxt", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject jsonChat;
                try {
                    jsonChat = new JSONObject((String) args[0]);
                } catch (Exception e) {
                    return;
                }
                try {
                    db = new DataBase(main);
                    db.abrir();
                    taxistaInfo = db.getTaxista();
                    db.cerrar();
                } catch (Exception e) {
                }
                try {
                    if (jsonChat.getInt("unidad") == taxistaInfo.getInt("unidad") && jsonChat.getInt("tipo") == 4) {
                        MensajesChat mensajeChat = new MensajesChat(jsonChat.getInt("tipo"), jsonChat.getString("msj"), jsonChat.getString("hora"));
                        try {
                            DataBase db = new DataBase(main);
                            db.abrir();
                            db.guardarChat(mensajeChat.getMensaje(), 4, mensajeChat.getHora());
                            db.cerrar();
                        } catch (Exception e) {
                            try {
                                DataBase db = new DataBase(main);
                                db.abrir();
                                db.guardarChat(mensajeChat.getMensaje(), 4, mensajeChat.getHora());
                                db.cerrar();
                            } catch (Exception ex) {
                            }
                        }
                        // Same display rule as the client chat: no activity means storage only,
                        // and a minimised activity also gets a notification.
                        if (HomePrincipalTaxista.getHomePrincipal() != null) {
                            if (!HomePrincipalTaxista.isMinimizada())
                                HomePrincipalTaxista.mostrarOperador(4, mensajeChat);
                            else if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.isMinimizada()) {
                                HomePrincipalTaxista.mostrarOperador(4, mensajeChat);
                                mostrarNotificacion("Chat operador", "Nuevo mensaje");
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        // A disconnect restarts the Running thread, which rebuilds the socket if it is still down
        // at its next check.
        socket_2.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                estadoConexion(false);
            }
        });

        // A reconnect restarts the EstadoPosicion thread if it is not alive.
        socket_2.on(Socket.EVENT_RECONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                estadoConexion(true);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void servicioDisponible(Cliente clte) {
        try {
            db = new DataBase(main);
            db.abrir();
            calendario = Calendar.getInstance();
            fecha = calendario.getTime();
            fechaFormato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            clte.setFecha(fechaFormato.format(fecha));
            db.insertSolicitud(clte);
        } catch (Exception err) {
            Log.e("ServicioDBInsert", err.getMessage() + "");
        } finally {
            try {
                db.cerrar();
            } catch (Exception ex) {
            }
        }

        try {
            // Set before alerting so the notification's id is the request id.
            idServicio = clte.getId();
            // A full notification is posted when there is no activity, when it is destroyed or
            // minimised, or when any of these checks throws. A visible activity shows its own
            // notice plus the beep instead.
            if (HomePrincipalTaxista.getHomePrincipal() == null) {
                mostrarNotificacion("Nuevo servicio", clte.getSector());
            } else if (!HomePrincipalTaxista.getHomePrincipal().isDestroyed()) {
                if (HomePrincipalTaxista.isMinimizada()) {
                    mostrarNotificacion("Nuevo servicio", clte.getSector());
                } else {
                    HomePrincipalTaxista.mostrarNotificacion();
                    soloSonido();
                }
            } else {
                mostrarNotificacion("Nuevo servicio", clte.getSector());
            }
        } catch (Exception e) {
            try {
                mostrarNotificacion("Nuevo servicio", clte.getSector());
            } catch (Exception ex) {
            }
        }

        try {
            jsVisto = new JSONObject();
            jsVisto.put("idServicio", clte.getId());
            jsVisto.put("unidad", taxistaInfo.getString("unidad"));
            jsVisto.put("id_tax", taxistaInfo.getString("id_reg"));
            socket_2.emit("idSerRecxxz", jsVisto);
        } catch (Exception err) {
        }
    }


    /**
     * Only asks the runtime for a garbage collection; it changes no state.
     */
    public void servicioNoDisponible() {
        System.gc();
    }

    /**
     * On connection it reads the last known location, then starts periodic updates. Suspension and
     * failure are ignored, so latLngActual stays null if the client never connects.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        displayLocation();
                        startLocationUpdates();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                }).build();
    }

    /**
     * Needs at least one of fine or coarse location permission. Updates use high accuracy every 10
     * s, but no more often than every 2 s.
     */
    protected void startLocationUpdates() {
        boolean permiso1 = true;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permiso1 = false;
        }
        if (permiso1) {
            mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(UPDATE_INTERVAL)
                    .setFastestInterval(FASTEST_INTERVAL);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Only latLngActual follows the updates; mLastLocation keeps the value read at
                    // connection time, and that is what socketUSusario uses.
                    latLngActual = new LatLng(location.getLatitude(), location.getLongitude());
                }
            });
        }
    }

    /**
     * Returns whether fine or coarse permission is granted. The last-location read runs whatever
     * the flag is, and a non-null result also sets latLngActual.
     */
    protected boolean permisoLocation() {
        boolean permiso1 = true;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permiso1 = false;
        }
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            latLngActual = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }
        return permiso1;
    }

    /**
     * Called from onConnected; the permission result is discarded and any exception from the
     * last-location read is swallowed.
     */
    private void displayLocation() {
        try {
            permisoLocation();
        } catch (Exception e) {
        }

    }

    /**
     * Emits canxidSer with the request id and unit. Like the other static emitters, it needs
     * socket_2 to be built; a null socket throws into the catch.
     */
    public static void rechazarSocilitud(int id, int unidad) {
        try {
            JSONObject jsonNoTomado = new JSONObject();
            jsonNoTomado.put("idServicio", id);
            jsonNoTomado.put("unidad", unidad);
            socket_2.emit("canxidSer", jsonNoTomado);
        } catch (Exception e) {
        }
    }

    /**
     * Asks the server to assign the request to this device on solicitudN with accion
     * verificarSolicitud. The reply comes back through the solicitudN listener, which matches it
     * by imeiTax.
     */
    public static void verificarSolicitud(int idSolicitud, int unidad, double lat, double lng, int idTaxista) {

        try {
            JSONObject jsonNoTomado = new JSONObject();
            jsonNoTomado.put("servicio", idSolicitud);
            jsonNoTomado.put("imeiTax", androidID);
            jsonNoTomado.put("accion", "verificarSolicitud");
            jsonNoTomado.put("taxi", unidad);
            jsonNoTomado.put("lat", lat);
            jsonNoTomado.put("lng", lng);
            jsonNoTomado.put("idTax", idTaxista);
            socket_2.emit("solicitudN", jsonNoTomado);
        } catch (Exception err) {
            Log.e("Enviado", err.getMessage() + "");
        }
    }

    /**
     * Client notice on ntfnrc with tp "4" and a fixed message.
     */
    public static void avanzando(int id) {
        JSONObject jsonNotificacion = new JSONObject();
        try {
            jsonNotificacion.put("servx", id);
            jsonNotificacion.put("tp", "4");
            jsonNotificacion.put("ms", "Taxista avanzando.");
            socket_2.emit("ntfnrc", jsonNotificacion);
        } catch (Exception ex) {
        }

    }

    /**
     * Reloads the driver row and stored request, then emits stqisx with tipo 1 and the activity's
     * coordinates, followed by ntfnrc with tp "1". Without a stored request, clienteTemp is null,
     * the first put of its id throws, and neither event is sent.
     */
    public static void estoyAqui() {
        Cliente clienteTemp = null;
        try {
            DataBase db = new DataBase(main);
            db.abrir();
            taxistaInfo = db.getTaxista();
            clienteTemp = db.getSolicitudDeTaxista();
            db.cerrar();
        } catch (Exception ev) {
        }
        try {
            JSONObject jsonEstoyAqui = new JSONObject();
            jsonEstoyAqui.put("taxi", taxistaInfo.getInt("unidad"));
            jsonEstoyAqui.put("idreg", taxistaInfo.getInt("id_reg"));
            jsonEstoyAqui.put("servx", clienteTemp.getId());
            jsonEstoyAqui.put("tipo", 1);
            jsonEstoyAqui.put("lat", HomePrincipalTaxista.getLatLng().getLatitude());
            jsonEstoyAqui.put("lng", HomePrincipalTaxista.getLatLng().getLongitude());
            socket_2.emit("stqisx", jsonEstoyAqui);

            JSONObject jsonEstoyAqui1 = new JSONObject();
            jsonEstoyAqui1.put("servx", clienteTemp.getId());
            jsonEstoyAqui1.put("ms", "El taxista ya llegó.");
            jsonEstoyAqui1.put("tp", "1");
            socket_2.emit("ntfnrc", jsonEstoyAqui1);

        } catch (Exception ex) {
        }
    }

    /**
     * Emits cltmot with tipo 2, then ntfnrc with tp "2". The two emits sit in separate try blocks,
     * so the client notice is still attempted when the first payload fails.
     */
    public static void abordado() {
        JSONObject jsonAbordo = new JSONObject();
        Cliente clienteTemp = null;
        try {
            DataBase db = new DataBase(main);
            db.abrir();
            taxistaInfo = db.getTaxista();
            clienteTemp = db.getSolicitudDeTaxista();
            db.cerrar();
        } catch (Exception ev) {
        }
        try {
            jsonAbordo.put("servicio", clienteTemp.getId());
            jsonAbordo.put("tipo", 2);
            jsonAbordo.put("taxi", taxistaInfo.getInt("unidad"));
            jsonAbordo.put("lat", HomePrincipalTaxista.getLatLng().getLatitude());
            jsonAbordo.put("lng", HomePrincipalTaxista.getLatLng().getLongitude());
            jsonAbordo.put("idreg", taxistaInfo.getInt("id_reg"));
            socket_2.emit("cltmot", jsonAbordo);
        } catch (Exception ex) {
        }
        /**
         * Notificacion al cliente
         */
        try {
            JSONObject jsonEstoyAqui = new JSONObject();
            jsonEstoyAqui.put("servx", clienteTemp.getId());
            jsonEstoyAqui.put("ms", "Pasajero abordo.");
            jsonEstoyAqui.put("tp", "2");
            socket_2.emit("ntfnrc", jsonEstoyAqui);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends a single ntfnrc with tp "3" that also carries the unit, driver id and the activity's
     * coordinates.
     */
    public static void viajeIniciado() {
        JSONObject jsonViajeIniciado = new JSONObject();
        Cliente clienteTemp = null;
        try {
            DataBase db = new DataBase(main);
            db.abrir();
            taxistaInfo = db.getTaxista();
            clienteTemp = db.getSolicitudDeTaxista();
            db.cerrar();
        } catch (Exception ev) {
        }
        try {
            jsonViajeIniciado.put("taxi", taxistaInfo.getInt("unidad"));
            jsonViajeIniciado.put("idreg", taxistaInfo.getInt("id_reg"));
            jsonViajeIniciado.put("servx", clienteTemp.getId());
            jsonViajeIniciado.put("ms", "Viaje iniciado.");
            jsonViajeIniciado.put("tp", "3");
            jsonViajeIniciado.put("lat", HomePrincipalTaxista.getLatLng().getLatitude());
            jsonViajeIniciado.put("lng", HomePrincipalTaxista.getLatLng().getLongitude());
            socket_2.emit("ntfnrc", jsonViajeIniciado);
        } catch (Exception ex) {
        }
    }

    /**
     * Clears clienteAsignado before anything else, so later rlunt events fall to the branch that
     * compares against the activity's request. The same payload is then emitted on fnsercx and on
     * tupfn; the fare comes back on the fnsercx listener.
     */
    public static void viajeFinalizado() {
        JSONObject jsonFinalizado = new JSONObject();
        Cliente clienteTemp = null;
        clienteAsignado = null;
        try {
            DataBase db = new DataBase(main);
            db.abrir();
            taxistaInfo = db.getTaxista();
            clienteTemp = db.getSolicitudDeTaxista();
            db.cerrar();
        } catch (Exception err) {

        }
        try {
            jsonFinalizado.put("servicio", clienteTemp.getId());
            jsonFinalizado.put("taxi", taxistaInfo.getInt("unidad"));
            jsonFinalizado.put("lat", HomePrincipalTaxista.getLatLng().getLatitude());
            jsonFinalizado.put("lng", HomePrincipalTaxista.getLatLng().getLongitude());
            jsonFinalizado.put("idTax", taxistaInfo.getInt("id_reg"));
            socket_2.emit("fnsercx", jsonFinalizado);
            socket_2.emit("tupfn", jsonFinalizado);
        } catch (Exception ex) {
        }
    }

    /**
     * Clears clienteAsignado, emits rlunt with tipo 2 for the stored request, then reports edoTS
     * with estado 2. Everything is in one try, so a failure at any step skips the emits after it.
     */
    public static void relevo() {
        JSONObject jonRelevo = new JSONObject();
        clienteAsignado = null;
        try {
            DataBase db = new DataBase(main);
            db.abrir();
            taxistaInfo = db.getTaxista();
            Cliente clienteTemp = db.getSolicitudDeTaxista();
            db.cerrar();

            jonRelevo.put("idServ", clienteTemp.getId());
            jonRelevo.put("tipo", 2);
            jonRelevo.put("unidad", taxistaInfo.getInt("unidad"));
            jonRelevo.put("lat", HomePrincipalTaxista.getLatLng().getLatitude());
            jonRelevo.put("lng", HomePrincipalTaxista.getLatLng().getLongitude());
            socket_2.emit("rlunt", jonRelevo);

            JSONObject jsonUbicacion = new JSONObject();
            jsonUbicacion.put("unidad", taxistaInfo.getInt("unidad"));
            jsonUbicacion.put("idTax", taxistaInfo.getInt("id_reg"));
            jsonUbicacion.put("lat", HomePrincipalTaxista.getLatLng().getLatitude());
            jsonUbicacion.put("lng", HomePrincipalTaxista.getLatLng().getLongitude());
            jsonUbicacion.put("idServicio", clienteTemp.getId());
            jsonUbicacion.put("estado", 2);
            socket_2.emit("edoTS", jsonUbicacion);
        } catch (Exception ev) {
        }
    }

    /**
     * Sends the driver's position for a request on ubspds with modo "taxista".
     */
    public static void enviarPosicion(int id, LatLng latLng) {
        JSONObject jsonPosicion = new JSONObject();
        try {
            jsonPosicion.put("servicio_id", id);
            jsonPosicion.put("modo", "taxista");
            jsonPosicion.put("lat", latLng.latitude);
            jsonPosicion.put("lng", latLng.longitude);
            socket_2.emit("ubspds", jsonPosicion);
        } catch (Exception e) {
        }
    }

    /**
     * Needs socket_2 to be built; with no try block, an exception from the emit reaches the
     * caller.
     */
    public static void enviarChat(JSONObject jsonChat) {
        socket_2.emit("wpopzx", jsonChat);
    }

    public static void enviarChatOperador(JSONObject jsonChat) {
        socket_2.emit("chtxt", jsonChat);
    }

    /**
     * Tells the activity the connection state when it exists. A disconnect sets correr and starts
     * Running if it is not alive; a reconnect starts EstadoPosicion if it is not alive.
     */
    private void estadoConexion(boolean estado) {
        if (HomePrincipalTaxista.getHomePrincipal() != null) {
            HomePrincipalTaxista.puntoDeConexion(estado);
        }
        if (!estado) {
            try {
                correr = true;
                if (hilo == null || !hilo.isAlive()) {
                    running = new Running();
                    hilo = new Thread(running);
                    hilo.start();
                }
            } catch (Exception e) {
            }
        } else {
            Log.e("Conexion", "true");
            if (hiloPosicion == null || !hiloPosicion.isAlive()) {
                correrPosicion = true;
                estadoPosicion = new EstadoPosicion();
                hiloPosicion = new Thread(estadoPosicion);
                hiloPosicion.start();
            }
        }
    }

    /**
     * Every 60 seconds, reloads the unit state, stored request and driver row, then emits edoTS
     * when a position is known. With a stored request it sends that id with estado 2; without one
     * it sends 0 and estadoTemp.
     */
    private final class EstadoPosicion implements Runnable {
        @Override
        public void run() {
            // Holding this object's monitor is required for the wait below. No notify on it
            // appears in this class, so each wait lasts the full minute unless the thread is
            // interrupted.
            synchronized (this) {
                while (correrPosicion) {
                    Cliente tempClte = null;
                    DataBase db = null;
                    JSONObject jsonUbicacion;
                    try {
                        db = new DataBase(main);
                        db.abrir();
                        estadoTemp = db.getEstadoUnidad();
                        tempClte = db.getSolicitudDeTaxista();
                        taxistaInfo = db.getTaxista();
                    } catch (Exception e) {
                    } finally {
                        try {
                            // Runs even when opening failed; if db is still null, the resulting
                            // exception is caught here.
                            db.cerrar();
                        } catch (Exception e) {
                        }
                    }
                    if (latLngActual != null) {
                        try {
                            jsonUbicacion = new JSONObject();
                            jsonUbicacion.put("unidad", taxistaInfo.getInt("unidad"));
                            jsonUbicacion.put("idTax", taxistaInfo.getInt("id_reg"));
                            jsonUbicacion.put("lat", latLngActual.latitude);
                            jsonUbicacion.put("lng", latLngActual.longitude);
                            if (tempClte != null) {
                                jsonUbicacion.put("idServicio", tempClte.getId());
                                jsonUbicacion.put("estado", 2);
                            } else {
                                jsonUbicacion.put("idServicio", 0);
                                jsonUbicacion.put("estado", estadoTemp);
                            }
                            socket_2.emit("edoTS", jsonUbicacion);
                        } catch (Exception el) {
                            Log.e("PosicionSer", el.getMessage() + "");
                        }
                    }
                    try {
                        // Requests a collection before each one-minute pause.
                        System.gc();
                        wait(60000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Same 60-second report as EstadoPosicion, plus a connection check. A disconnected socket is
     * torn down and rebuilt with fresh listeners; a connected one ends this thread. For example,
     * when started with a live socket, it emits once and exits.
     */
    private final class Running implements Runnable {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void run() {
            // The monitor is needed for wait(60000) further down.
            synchronized (this) {
                while (correr) {
                    Cliente tempClte = null;
                    DataBase db = null;
                    JSONObject jsonUbicacion;
                    try {
                        db = new DataBase(main);
                        db.abrir();
                        estadoTemp = db.getEstadoUnidad();
                        tempClte = db.getSolicitudDeTaxista();
                        taxistaInfo = db.getTaxista();
                    } catch (Exception e) {
                    } finally {
                        try {
                            db.cerrar();
                        } catch (Exception e) {
                        }
                    }
                    if (latLngActual != null) {
                        try {
                            jsonUbicacion = new JSONObject();
                            jsonUbicacion.put("unidad", taxistaInfo.getInt("unidad"));
                            jsonUbicacion.put("idTax", taxistaInfo.getInt("id_reg"));
                            jsonUbicacion.put("lat", latLngActual.latitude);
                            jsonUbicacion.put("lng", latLngActual.longitude);
                            if (tempClte != null) {
                                jsonUbicacion.put("idServicio", tempClte.getId());
                                jsonUbicacion.put("estado", 2);
                            } else {
                                jsonUbicacion.put("idServicio", 0);
                                jsonUbicacion.put("estado", estadoTemp);
                            }
                            socket_2.emit("edoTS", jsonUbicacion);
                        } catch (Exception el) {
                            Log.e("PosicionSer", el.getMessage() + "");
                        }
                    }
                    // With a null socket neither branch runs, and the loop simply keeps waiting.
                    if (socket_2 != null && !socket_2.connected()) {
                        socket_2.disconnect();
                        socket_2.close();
                        socket_2 = null;
                        // Called from inside this thread, where hilo is alive, so no second
                        // Running thread starts; the call sets correr to true and informs the
                        // activity.
                        estadoConexion(false);
                        try {
                            db = new DataBase(main);
                            db.abrir();
                            taxistaInfo = db.getTaxista();
                            estadoTemp = db.getEstadoUnidad();
                            cliente = db.getSolicitudDeTaxista();
                            db.cerrar();
                        } catch (Exception e) {
                        }
                        try {
                            androidID = Settings.System.getString(main.getContentResolver(), Settings.System.ANDROID_ID);
                        } catch (Exception e) {
                        }
                        try {
                            if (mLastLocation != null)
                                socketUSusario = new String[]{taxistaInfo.getString("id_reg"), "2", String.valueOf(mLastLocation.getLatitude()), String.valueOf(mLastLocation.getLongitude()), taxistaInfo.getString("unidad"), androidID};
                            else
                                socketUSusario = new String[]{taxistaInfo.getString("id_reg"), "2", "0", "0", taxistaInfo.getString("unidad"), androidID};
                        } catch (Exception e) {
                        }
                        SocketAppTaxista.setInstanacia();
                        SocketAppTaxista.getInstanacia(socketUSusario);
                        socket_2 = SocketAppTaxista.getSocket();
                        // The new socket needs its listeners registered again, just as in
                        // onStartCommand.
                        inicilCanal();
                    } else if (socket_2 != null && socket_2.connected()) {
                        try {
                            // Setting the interrupt flag makes the wait below throw at once; the
                            // exception is caught, correr is now false, and the loop ends.
                            // estadoConexion(false) restarts this thread on the next disconnect.
                            Thread.currentThread().interrupt();
                            hilo = null;
                            correr = false;
                        } catch (Exception e) {
                        }
                    }
                    try {
                        System.gc();
                        // Pauses one minute between checks unless the interrupt above was set.
                        wait(60000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
