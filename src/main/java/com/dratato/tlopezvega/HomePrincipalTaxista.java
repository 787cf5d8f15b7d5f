/*
 * Runs the taxi driver's home screen: a navigation drawer that swaps fragments in content_frame, a
 * Google map that follows the device's location, and the dialogs that offer, confirm, cancel and
 * close ride requests. onCreate checks the stored login, starts Servicio and builds the location
 * client; onConnected then starts the location updates that move the taxi marker, show the address
 * and send the position while a request id is set. Most state sits in static fields reached
 * through `main`, so static methods called from outside the activity can drive the UI, mostly via
 * runOnUiThread. bMostrarNotificacion and idSolicitud link the request dialogs: each dismiss
 * checks the flag to decide whether to poll the database again or show the reply.
 */
package com.dratato.tlopezvega;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import control.CalcularDistancia;
import control.Parada;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import modelo.Cliente;
import modelo.DataBase;
import modelo.Distancia;
import modelo.EstadoConfiguracion;
import modelo.ListaLatLgn;
import modelo.Login;
import modelo.MensajesChat;
import modelo.ParadaModelo;
import modelo.Ruta;
import modelo.Tarifario;

import org.json.JSONArray;
import org.json.JSONObject;

import server.AsyncTaskConfiguracionServ;
import server.AsyncTaskGeolocalizacion;
import server.AsyncTaskParada;
import server.Login_Logut;
import server.MarcarRuta;
import server.Modelo;

import servicio.Servicio;

public class HomePrincipalTaxista extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    private DrawerLayout                NavDrawerLayout;
    private ListView                    NavList;
    private TypedArray                  NavIcons;
    private CharSequence                mTitle;
    private CharSequence                mDrawerTitle;
    private ActionBarDrawerToggle       mDrawerToggle;
    private NavigationView              navigationView;
    /**
     * mapFragment is the main map fragment and mapFragmentTemp the trip-history map; both are
     * static, so they outlive any one activity instance.
     */
    private static SupportMapFragment   mapFragment, mapFragmentTemp;
    /**
     * mMap is assigned only in setMapFragment's ready callback and stays null until then;
     * mMapRecorrido is assigned in setMapFragmentRecorrido and only draws a stored trip.
     */
    private static GoogleMap            mMap, mMapRecorrido;
    private static Marker               markerTaxista, markerPuntoA, markerPuntoB, markerCliente;
    private static MarkerOptions        markerOptionsTaxista, markerOptionsPuntoA, markerOptionsPuntoB, markerOptionsCliente;
    private static Polyline             polyline, polylineTrayectoria;
    private static PolylineOptions      polylineOptions, polylineOptionsTrayectoria;
    private static LatLng               latLngActual, latLngTempRecorrido;
    private static CameraPosition       camPositionRecorrido;
    private CameraPosition              camPosition;
    private static MapaPrincipalTaxista   mapaPrincipal;
    private PerfilTaxistaFragment       framePerfil;
    private ConfiguracionTaxistaFragment       frameConfiguracion;
    private HistorialTaxistaFragment    historialTaxistaFragment;
    private static ChatTaxistaFragment    chatTaxistaFragment;
    private static FragmentManager      fragmentManager  ;
    private String[]                    titulos;
    /**
     * Controls the request dialog. 0 lets mostrarNotificacion show a new offer; on dismiss, 1
     * resets to 0 and polls again, and 2 opens mostrarCliente with the stored reply. Any other
     * value blocks new offers until something sets it back to 0.
     */
    private static int                  bMostrarNotificacion;
    /**
     * idSolicitud is the request in play, and 0 means none; position updates reach Servicio only
     * while it is non-zero. respSolicitud is the reply code stored by respuestaSolicitud: 0 makes
     * mostrarCliente poll again, and any other value takes the accepted path.
     */
    private static int                  idSolicitud, respSolicitud;
    private static String               sector, msjSolicitud;
    private static Dialog               dialogSolicitud, dialogServicioTerminado, dialogCancelacion;
    private static TextView             lblMontoTerminado, lblFechaTerminado;
    private static ArrayList<Ruta>      ruta  ;
    private static NotificationManager  notificationManager;
    /**
     * Points to the live activity. onCreate sets it before any DataBase or static helper uses it,
     * and static methods use it for a Context and for runOnUiThread.
     */
    private static HomePrincipalTaxista main;
    /**
     * Menu id of the screen in content_frame, changed only when a fragment is committed.
     * menu_seccion_1 means the map, and chatOperador stores menu_opcion_2 to mark the operator
     * chat as open.
     */
    private static int                      posicionActual;
    /**
     * True between onPause or onSaveInstanceState and the next onResume or onRestoreInstanceState,
     * and also after back on the map sends the task to the background; isMinimizada exposes it.
     */
    private static boolean                  minimizada;
    private Handler                     h;
    /**
     * Tag of the committed fragment: "1" to "4" for the drawer sections and "6" for the operator
     * chat.
     */
    private static String               seleccion;
    private static Fragment             fragment, mapaRecorrido;
    /**
     * Tells MostrarFragment whether to commit `fragment` or only close the drawer.
     */
    private static boolean              mostrarVentana = true;
    /**
     * Latest device location. It is null until permisoLocation or the first location update sets
     * it, and it is read by request acceptance, route marking and the socket array.
     */
    private static Location             mLastLocation;
    private static View                 viewTemp, xmlServicioTerminado, xmlViewCancelacion;
    private static TextView             lblTempSector, lblMensajeCancelacion;
    private static Button               btnAceptar, btnCancelar, btnAceptarServicioTermniado, btnAceptarCancelacion;
    /**
     * notificacionClte is the pending offer read in mostrarNotificacion; cliente is the request
     * being served, set by marcarRuta and mostrarCliente and read by dibujarRuta.
     */
    private static Cliente              notificacionClte, cliente;
    protected ImageView                 imgHeader;
    protected TextView                  lblUsuarioHeader;
    protected ToggleButton              tgBtnDisponibilidad;
    protected View                      viewHeader;
    private AlertDialog.Builder         alertBuilderGPS;
    private Dialog                      dialogGPS;
    private View                        header, footer;
    //-----------------------------------------
    private static Login                    loginTaxista;
    private File                            archivos;
    private String                          str;
    private LocationManager                 managerGPS;
    private EstadoConfiguracion             estadoConfiguracion;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult reacts the same way to
     * any code.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    //----------------------------------------------------------
    protected DataBase db;
    protected Intent                        intentActivity;
    private Intent                          intentServicio;
    private JSONObject                      taxistaInfo;
    private HandlerThread                   thread;
    protected GoogleApiClient               mGoogleApiClient;
    private LocationRequest                 mLocationRequest;
    /**
     * Location request settings in milliseconds: an update about every 10 000 ms, and none more
     * often than every 2 000 ms.
     */
    private long UPDATE_INTERVAL            = 10 * 1000;  /* 10 secs */
    private long FASTEST_INTERVAL           = 2000; /* 2 sec */
    /**
     * Built in onCreate as {id_reg, "2", latitude, longitude, unidad}; "0" is stored for both
     * coordinates when no location is known yet.
     */
    private String[]                        socketUSusario;
    private Looper                          mServiceLooper;
    private HandlerInit                     handlerInit;
    private Bitmap                          bm;
    protected String                        pathFoto;
    private Message                         msg;
    /**
     * Set once by HandlerInit when it first looks up the map fragment; together with a non-null
     * mMap it ends that polling loop.
     */
    private boolean                         intMapIniciado;
    private LinearLayout                    lyoutDireccion;
    /**
     * Unit state set by setEstadoUnidad or read in accionParada; only 5 lets a stop begin, and any
     * other value shows the alert.
     */
    private int                             estadoUnidad;
    private static AsyncTaskGeolocalizacion asyncTaskGeolocalizacion;
    private TextView                        lblDireccionActual;
    private static List<Address>            addresses;
    private static Geocoder                 geocoder;
    private static Address                  address;
    private View                            viewParada;
    private Button                          btnParada;
    private TextView                        lblTiempo;
    /**
     * Timer task that writes the elapsed stop time into lblTiempo; the code reads that text back
     * as "minutes:seconds".
     */
    private Parada                          parada;
    private static TextView                 txtKm, txtIncluido;
    private Dialog                          dialogParada;
    private AsyncTaskParada                 asyncTaskParada;
    private DecimalFormat                   df;
    private ParadaModelo                    paradaModelo;
    /**
     * Id of the current request, loaded in accionParada and sent with each saved stop; it stays 0
     * if loading failed.
     */
    private int                             idServicio;
    private String[]                        minSeg;
    private double                          minutos, distanciaParada;
    /**
     * latLngParada holds where the current stop began and is null when no stop runs; the location
     * listener measures from it.
     */
    private LatLng                          latLng, latLngParada;
    private static JSONArray                jsonArrayRecorrido;
    private static ListaLatLgn              listaLatLgn;
    /**
     * Defaults to 1; only a stored value of 0 turns the availability toggle off in onCreate.
     */
    private int                             estadodisponible = 1;
    private View                            viewAlerta;
    private Button                          btnAceptarAlerta;
    private Dialog                          dialogAlerta;
    private String                          androidID;
    private View                            viewXmlOperador;
    private Button                          btnChatOperador, btnLlamarOperador;
    private Dialog                          dialogOperador;
    private Modelo                          servidor;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        try{

            // Must run before setContentView below, because Android refuses window features after
            // content is set.
            requestWindowFeature(Window.FEATURE_ACTION_BAR);

            // The action bar calls are posted to the main looper, so they run after onCreate
            // returns. Each call has its own try, so if one fails the others still run.
            h = new Handler();
            h.post(new Runnable() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                public void run() {
                    try {
                        getActionBar().show();
                    } catch (Exception e) {
                    }
                    try {
                        getActionBar().setDisplayHomeAsUpEnabled(true);
                    } catch (Exception e) {
                    }try {
                        getActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
                    } catch (Exception e) {
                    }
                }
            });

        }catch (Exception r){}

        setContentView(R.layout.activity_home_principal_taxista);

        // Device id, sent with the logout in cerrarApp.
        androidID = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Only on API 23 and up, and only when both fine and coarse location are denied, does the
        // permission flow start; one granted location permission skips it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                insertDummyContactWrapper();
            }
        }

        // Must be set before the DataBase calls and static helpers below, all of which pass `main`
        // as their Context.
        main = this;

        // The service is started before the login check, so it is running even when the code below
        // sends the user to the login screen.
        intentServicio = new Intent(this, Servicio.class);
        startService(intentServicio);

        // primeraConfiguracion runs before reading the logged-in driver. Exceptions are swallowed,
        // and because loginTaxista is static, a failed read keeps whatever an earlier instance
        // stored.
        try {
            db = new DataBase(this);
            db.abrir();
            db.primeraConfiguracion();
            loginTaxista = db.taxistaLogeadoC();
            db.cerrar();
        }catch (Exception ex){}

        // With no stored login, the user goes to the login screen and this activity finishes.
        // finish() does not return early, so the rest of onCreate still runs.
        if(loginTaxista == null){
            intentActivity = new Intent(main, LoginActivityTaxista.class);
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intentActivity);

            finish();
        } else {
            // A logged-in driver's settings are synced in the background, keyed by the login's
            // clave.
            AsyncTaskConfiguracionServ sincronizar = new AsyncTaskConfiguracionServ(loginTaxista.getClave());
            sincronizar.setContext(this);
            sincronizar.execute();
        }

        //-------------------------------------------------------Geolocalizacion
        buildGoogleApiClient();

        try {
            db = new DataBase(main);
            db.abrir();
            taxistaInfo = db.getTaxista();
            db.cerrar();

            // mLastLocation is static, so it may hold a location left by an earlier instance;
            // without one, both coordinates are sent as "0".
            if (mLastLocation != null){
                socketUSusario = new String[]{taxistaInfo.getString("id_reg"),"2",
                        String.valueOf(mLastLocation.getLatitude()), String.valueOf(mLastLocation.getLongitude()),
                        taxistaInfo.getString("unidad")};
            }else{
                socketUSusario = new String[]{taxistaInfo.getString("id_reg"),"2","0", "0",
                        taxistaInfo.getString("unidad")};
            }
        }catch (Exception r){}

        // Keeps the path of the last name that list() returns in the perfil folder, and File.list
        // gives no fixed order. If the folder is missing, list() returns null, the loop throws,
        // and the error is only logged.
        try {
            this.archivos = new File(getFilesDir(), "perfil");
            for (String temp : this.archivos.list()) {
                this.pathFoto = getFilesDir() + "/perfil/" + temp;
            }
        }catch (Exception r){
            Log.e("ArchivosError", ""+r.getMessage());
        }

        // A new map fragment is made on each onCreate and stored statically, so static callers
        // such as tarifa and mostrarCancelacion reach the latest one.
        mapaPrincipal = new MapaPrincipalTaxista();

        NavDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Hides the action bar while the drawer is open and shows it again when the drawer closes;
        // both go through the handler, like the setup above.
        NavDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
            public void onDrawerOpened(View drawerView) {
                h.post(new Runnable() {
                    public void run() {
                        try {
                            getActionBar().hide();
                        } catch (Exception e) {
                        }
                    }
                });
            }
            public void onDrawerClosed(View drawerView) {
                h.post(new Runnable() {
                    public void run() {
                        try {
                            getActionBar().show();
                        } catch (Exception e) {
                        }
                    }
                });
            }
            public void onDrawerStateChanged(int newState) {
            }
        });

        // Layout header

        navigationView = (NavigationView)findViewById(R.id.navViewTaxista);
        viewHeader = navigationView.getHeaderView(0);
        imgHeader = (ImageView)viewHeader.findViewById(R.id.imgHeaderTaxista);
        lblUsuarioHeader = (TextView)viewHeader.findViewById(R.id.lblUsuarioHeaderTaxista);
        tgBtnDisponibilidad = (ToggleButton) viewHeader.findViewById(R.id.tgBtnDisponible);

        // Writes each toggle change to the database as the driver's availability. The listener is
        // set before the setChecked(false) below, so that call also stores false when it changes
        // the state.
        tgBtnDisponibilidad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                try {
                    db = new DataBase(main);
                    db.abrir();
                    db.setDisponibilidadTaxista(b);
                    db.cerrar();
                } catch (Exception e) {
                }
                }
        });

        // Reads the saved configuration and unit state; on failure, the catch still tries to close
        // the database.
        try{
            db = new DataBase(main);
            db.abrir();
            estadoConfiguracion = db.getEstadoConfiguracion();
            estadodisponible = db.getEstadoUnidad();
            db.cerrar();
        }catch (Exception r){
            try{db.cerrar();}catch (Exception c){}
        }

        // Only 0 turns the toggle off; any other value leaves the layout's default state.
        if (estadodisponible == 0)
            tgBtnDisponibilidad.setChecked(false);

        if (!(loginTaxista == null))
            lblUsuarioHeader.setText(loginTaxista.getUsuario().toUpperCase());

        // Every drawer item goes through MostrarFragment; returning true marks the item as
        // selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                MostrarFragment(menuItem.getItemId(),String.valueOf(menuItem.getTitle()));

                return true;
            }
        });

        // End layout header

        MostrarFragment(R.id.menu_seccion_1, "Inicio");
    }

    /**
     * Marks the activity as minimized before the state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        minimizada = true;

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Clears the minimized flag after a restore; onResume clears it as well.
     */
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        minimizada = false;
    }

    /**
     * OK and Cancel share one listener, so either button starts the permission request.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    /**
     * Collects the location, storage and call permissions not yet granted. Labels go into
     * permissionsNeeded only when addPermission returned false, and in that case a message dialog
     * comes first. For example, fine location denied with no rationale gives list [FINE] and
     * labels ["GPS"], so the dialog reads "Necesita permisos de GPS".
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void insertDummyContactWrapper() {

        List<String> permissionsNeeded = new ArrayList<String>();

        // all permissions we want
        final List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("GPS");
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))
            permissionsNeeded.add("Location");
        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("STORAGE");
        if (!addPermission(permissionsList, Manifest.permission.CALL_PHONE))
            permissionsNeeded.add("Phone");

        // Nothing is requested when all four permissions are already granted.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // Need Rationale
                String message = "Necesita permisos de " + permissionsNeeded.get(0);
                // Joins the remaining labels with ", ", for example "GPS, Location".
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        });
            } else {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }
    }

    /**
     * Adds `permission` to the list when it is not granted. It returns false only when it is
     * missing and Android offers no rationale for it; a granted permission returns true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    /**
     * The grant results are not read. The location client is rebuilt and connected, then Inicio
     * starts and this activity finishes, whatever the user chose.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        try{
            buildGoogleApiClient();
            mGoogleApiClient.connect();
        }catch (Exception st){
            Log.e("OO", ""+st.getMessage());
        }

        Intent intent = new Intent(main, Inicio.class);
        startActivity(intent);
        finish();
    }

    /**
     * Back first closes an open history dialog and cancels its work. Then it closes an open
     * drawer; otherwise, on the map it sends the task to the background, and on any other screen
     * it returns to the map.
     */
    @Override
    public void onBackPressed() {

        try {
            if(!(historialTaxistaFragment == null)){
                try{
                    if (!(historialTaxistaFragment.getDialog() == null)){
                        historialTaxistaFragment.getDialog().dismiss();
                        historialTaxistaFragment.cancelarHistorial();
                    }
                }catch (Exception e){}
            }
        } catch (Exception e) {}

        if (NavDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            NavDrawerLayout.closeDrawers();
        } else {
            if(posicionActual == R.id.menu_seccion_1){
                minimizada = true;
                moveTaskToBack(true);
            }else
                MostrarFragment(R.id.menu_seccion_1, "Inicio");
        }
    }

    /**
     * Connects the location client on every start; onConnected follows once the connection
     * succeeds.
     */
    @Override
    protected void onStart(){
        super.onStart();
        // Connect the client.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Each resume clears notifications and resets the flag to 0, then polls, so a request that
     * arrived in the background shows at once. A GPS prompt appears if the provider is off.
     */
    protected void onResume(){
        super.onResume();
        minimizada = false;

        eliminarNotificaciones();

        bMostrarNotificacion = 0;
        mostrarNotificacion();

        managerGPS = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!managerGPS.isProviderEnabled(LocationManager.GPS_PROVIDER))
            activarGPS();
    }

    /**
     * The dialog can't be cancelled. Yes opens the location settings, and No ends the whole
     * process with System.exit(0).
     */
    private void activarGPS(){
        alertBuilderGPS = new AlertDialog.Builder(this);
        alertBuilderGPS.setMessage("El GPS esta desactividado. Activar para continuar");
        alertBuilderGPS.setCancelable(false);
        alertBuilderGPS.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialogGPS.dismiss();
            }
        });
        alertBuilderGPS.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialogGPS.dismiss();
                dialog.cancel();
                System.exit(0);
            }
        });

        dialogGPS = alertBuilderGPS.create();
        dialogGPS.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        minimizada = true;
    }

    /**
     * The home arrow opens the drawer; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Picks the fragment and tag for a menu id. menu_opcion_1 opens the operator dialog and keeps
     * the current fragment, menu_opcion_2 logs out and exits, and unknown ids only close the
     * drawer.
     */
    private void MostrarFragment(int position, String titulo){

        switch (position){
            case  R.id.menu_seccion_1:
                seleccion = "1";
                mapaPrincipal.setHomePrincipalTaxista(this);
                fragment = mapaPrincipal;
                mostrarVentana = true;
                break;
            case  R.id.menu_seccion_2:
                seleccion = "2";
                framePerfil = new PerfilTaxistaFragment();
                framePerfil.setHomePrincipalTaxista(this);
                fragment = framePerfil;
                mostrarVentana = true;
                break;
            case  R.id.menu_seccion_3:
                seleccion = "3";
                historialTaxistaFragment = new HistorialTaxistaFragment();
                historialTaxistaFragment.setHomePrincipalTaxista(this);
                fragment = historialTaxistaFragment;
                mostrarVentana = true;
                break;
            case  R.id.menu_seccion_4:
                seleccion = "4";
                frameConfiguracion = new ConfiguracionTaxistaFragment();
                frameConfiguracion.setHomePrincipalTaxista(this);
                fragment = frameConfiguracion;
                mostrarVentana = true;
                break;
            case  R.id.menu_opcion_1:
                operador();
                mostrarVentana = false;
                break;
            case  R.id.menu_opcion_2:
                cerrarApp();
            break;
            default:
                mostrarVentana = false;
                NavDrawerLayout.closeDrawers();
            break;
        }


        // fragment is static, so after operator or unknown items it still holds the previous
        // screen; mostrarVentana false then stops a second commit. A tag of "5" skips the whole
        // block.
        if(!(fragment == null)){
            if (!seleccion.equals("5")){

                if(mostrarVentana){
                    // Updated only on a real commit, so onBackPressed can tell whether the map is
                    // showing.
                    posicionActual = position;

                    fragmentManager = getSupportFragmentManager();

                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, seleccion)
                            .commit();

                    NavDrawerLayout.closeDrawers();
                }else{
                    NavDrawerLayout.closeDrawers();
                }

            }
        }
    }

    /**
     * The map fragment calls this to bind the map. When it is ready, the camera goes to the last
     * known location, or to a fixed coordinate when none exists, at zoom 17, and the taxi marker
     * is added. Once tiles load, the stored request and the driver's estado restore the matching
     * screen.
     */
    public void setMapFragment(Fragment f){
        mapFragment = (SupportMapFragment) f;

        try{
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // From here on mMap is non-null, which lets HandlerInit stop and location
                    // updates move the marker.
                    mMap = googleMap;
                    mMap.getUiSettings().setMapToolbarEnabled(false);

                    if(mLastLocation != null){
                        latLngActual = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                    }else
                        latLngActual = new LatLng(18.449856, -69.975096);

                    camPosition = new CameraPosition.Builder()
                            .target(latLngActual)      // Sets the center of the map to location user
                            .zoom(17)                   // Sets the zoom
                            .build();

                    markerOptionsTaxista = new MarkerOptions();
                    markerOptionsTaxista.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxista_ico));
                    // The marker is kept in a static field so each location update can move it
                    // instead of adding a new one.
                    markerTaxista = mMap.addMarker(markerOptionsTaxista.position(latLngActual));

                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 1000, null);

                    mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {

                            Cliente cliente = null;

                            try{
                                DataBase db = new DataBase(main);
                                db.abrir();
                                taxistaInfo = db.getTaxista();
                                cliente = db.getSolicitudDeTaxista();
                                db.cerrar();
                            }catch (Exception r){Log.e("Cliente", ""+r.getMessage()); }

                            // Without a stored request the default screen stays. With one, its id
                            // is restored so location updates resume sending the position.
                            if(cliente != null){

                                idSolicitud = cliente.getId();

                                try{
                                    // estado 1 shows the accepted layout and draws the route
                                    // unless the client is named exactly "OPERADOR"; 4 shows the
                                    // boarded layout, 5 the trip in progress, and other values
                                    // change nothing.
                                    switch (taxistaInfo.getInt("estado")){
                                        case 1:
                                            mapaPrincipal.mostrarLoutAceptado();
                                            if(!cliente.getNombre().equals("OPERADOR"))
                                                marcarRuta(cliente);
                                        break;
                                        case 4:
                                            mapaPrincipal.mostrarAbordado();
                                        break;
                                        case 5:
                                            mapaPrincipal.viajeIniciado();
                                        break;
                                    }
                                }catch (Exception S){}
                            }
                        }
                    });
                }
            });
        }catch (Exception r){
            Log.e("Mapa", ""+r.getMessage());
        }
    }

    /**
     * Starts a background HandlerThread and sends one message to HandlerInit, which then polls
     * until the map is bound.
     */
    protected void initMap(){
        thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        handlerInit = new HandlerInit(mServiceLooper);

        msg = handlerInit.obtainMessage();
        msg.arg1 = 1;
        handlerInit.sendMessage(msg);
    }

    /**
     * Stops the polling thread's looper and drops its references; HandlerInit calls it once the
     * map exists.
     */
    protected void finInitMap(){
        try {
            thread.interrupt();
            thread.quit();
        }catch (Exception t){}
        thread = null;
        mServiceLooper = null;
        handlerInit = null;
        msg = null;
    }

    /**
     * Each call replaces mGoogleApiClient with a new client that isn't connected yet; callers such
     * as onStart and onRequestPermissionsResult connect it.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Registers location updates only when fine or coarse location is granted, with high accuracy
     * and the intervals set above. Each call adds a new anonymous listener.
     */
    protected void startLocationUpdates() {

        boolean permission = true;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) { permission = false; }

        // Create the location request
        if(permission){
            try {

                mLocationRequest = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(UPDATE_INTERVAL)
                        .setFastestInterval(FASTEST_INTERVAL);
                // Request location updates
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        mLocationRequest, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                // Both fields are updated first, so the stop check and the map
                                // code below use this update.
                                latLngActual = new LatLng(location.getLatitude(), location.getLongitude());
                                mLastLocation = location;

                                // While a stop dialog is open, the distance from where the stop
                                // began is measured. At 0.1 or more, in the unit
                                // CalcularDistancia.calcular returns, the stop ends on its own.
                                if (!(dialogParada == null)) {
                                    distanciaParada = CalcularDistancia.calcular(new Distancia(String.valueOf(latLngParada.latitude),
                                            String.valueOf(latLngParada.longitude), String.valueOf(latLngActual.latitude),
                                            String.valueOf(latLngActual.longitude)));

                                    if (distanciaParada >= 0.1) {
                                        // From API 15, callOnClick runs the stop button's own
                                        // handler, which rounds to one decimal. The older path
                                        // repeats that work without rounding: for "3:30", minutes
                                        // = 3 + 30/60 = 3.5.
                                        if (Build.VERSION.SDK_INT >= 15) {
                                            btnParada.callOnClick();
                                        } else {
                                            minSeg = lblTiempo.getText().toString().split(":");
                                            minutos = Double.parseDouble(minSeg[0]) + (float) Double.parseDouble(minSeg[1]) / 60f;
                                            guardarParada((float) minutos);

                                            dialogParada.dismiss();
                                            parada.setCorrer(false);
                                            parada.cancel(true);
                                            latLngParada = null;
                                            dialogParada.dismiss();
                                        }
                                    }
                                }

                                try {
                                    if (!(latLngActual == null)) {
                                        // Updates the address label first; that method returns
                                        // early unless the label, the layout and a location are
                                        // all present.
                                        mostrarDireccionActual(latLngActual.latitude, latLngActual.longitude);

                                        camPosition = new CameraPosition.Builder()
                                                .target(latLngActual)      // Sets the center of the map to location user
                                                .zoom(17)                   // Sets the zoom
                                                .build();

                                        // markerTaxista must be the marker currently on the
                                        // map. Code that clears the map re-adds the marker and
                                        // reassigns this field.
                                        markerTaxista.setPosition(latLngActual);
                                        // Before the map is ready, markerTaxista is null, so
                                        // setPosition throws. The catch below then skips the
                                        // camera move and the position sent for that update.
                                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 1000, null);

                                        // The position goes to the server only while a request id
                                        // is set; limpiarMapa and the cancel paths reset it to 0.
                                        if (!(idSolicitud == 0))
                                            Servicio.enviarPosicion(idSolicitud, latLngActual);
                                    } else {
                                        if (!(mGoogleApiClient == null)) {
                                            mGoogleApiClient.connect();
                                        } else {
                                            buildGoogleApiClient();
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        });

            }catch (Exception f){
            }
        }
    }

    /**
     * Returns true only when neither fine nor coarse location is granted. In every case it then
     * reads the last known location into mLastLocation, a call that may throw without permission.
     */
    protected boolean permisoLocation() {
        boolean permission = false;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permission = true;
        }

        // Get the last known location
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);

        return permission;
    }

    /**
     * Refreshes mLastLocation and, once the map exists, recenters on it at zoom 17 within 100 ms.
     * Any exception from the permission or location call is swallowed.
     */
    private void displayLocation() {

        try{
            boolean permission = permisoLocation();
        }catch (Exception h){
        }

        if (mLastLocation != null && mMap != null) {
            camPosition = new CameraPosition.Builder()
                    .target(new LatLng(mLastLocation.getLatitude(),
                            mLastLocation.getLongitude()))      // Sets the center of the map to location user
                    .zoom(17)                   // Sets the zoom
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 100, null);
        }

        if(!(mMap == null) && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        }
    }

    /**
     * Recenters the main map on the latest position at zoom 17; it expects mMap to be set whenever
     * latLngActual is.
     */
    public void miUbicacion(){
        if(!(latLngActual == null)){
            camPosition = new CameraPosition.Builder()
                    .target(latLngActual)      // Sets the center of the map to location user
                    .zoom(17)                   // Sets the zoom
                    .build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 1000, null);
        }
    }

    /**
     * The order matters: the last known location moves the camera first, then live updates begin.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        displayLocation();
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

    /**
     * Runs on the background looper from initMap. Every 5 s it posts a check to the UI thread
     * until the map exists. The first pass looks up the map fragment; once mMap is non-null,
     * correrInt goes false and finInitMap stops the thread.
     */
    protected final class HandlerInit extends Handler {

        private boolean correrInt = true;

        public HandlerInit(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            synchronized (this) {

                try {
                    // correrInt is re-checked after each sleep, so the loop ends at most one sleep
                    // after the UI check clears it. The interrupt from finInitMap can cut that
                    // sleep short, and the catch swallows it.
                    while (correrInt) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only looks the fragment up; mMap itself is set in
                                    // setMapFragment's callback, so the loop waits for that
                                    // callback.
                                    if (mMap == null && !intMapIniciado) {
                                        intMapIniciado = true;
                                        mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapPrincipal));
                                    }

                                    if (!(mMap == null) && intMapIniciado) {
                                        correrInt = false;
                                        finInitMap();
                                    }

                                }catch (Exception ex){
                                }
                            }
                        });

                        try {
                            Thread.sleep(5000);
                        } catch (Exception e) {}
                    }
                }catch (Exception ex){}
            }
        }
    }

    /**
     * The map screen supplies this label; mostrarDireccionActual writes the current address into
     * it.
     */
    public void setLblDireccionActual(TextView lblDireccionActual) {
        this.lblDireccionActual = lblDireccionActual;
    }

    /**
     * The address is only looked up while this layout is visible.
     */
    public void setLyoutDireccion(LinearLayout lyoutDireccion) {
        this.lyoutDireccion = lyoutDireccion;
    }

    /**
     * accionParada reads this value to choose between starting a stop and showing the alert.
     */
    public void setEstadoUnidad(int estadoUnidad) {
        this.estadoUnidad = estadoUnidad;
    }

    /**
     * Polls the database for the offered request and the active one. An active request in state
     * "9" opens the cancellation dialog. Otherwise a pending offer is shown only when no request
     * is active, no request dialog is open and the flag is 0.
     */
    public static void mostrarNotificacion() {
        notificacionClte = null;
        Cliente tempClte = null;
        DataBase tFb = null;

        try{
            tFb = new DataBase(main);
            tFb.abrir();
            notificacionClte = tFb.getSolicitudDeTaxistaNotificacion();
            tempClte = tFb.getSolicitudDeTaxista();

        }catch (Exception r){
        }finally {
            // Closes the database even after a failure; if the constructor threw, tFb is null and
            // the close error is swallowed.
            try {
                tFb.cerrar();
            }catch (Exception h){}
        }

        if (!(tempClte == null)){
            if (tempClte.getEstado().equals("9")){
                mostrarCancelacion();
            }
        }else if((!(notificacionClte == null) && tempClte == null && dialogSolicitud == null && bMostrarNotificacion == 0)){

            // The offer's id becomes the current request, so the Accept and Reject buttons and
            // cerrarVentaNotificacion act on this offer.
            idSolicitud = notificacionClte.getId();

            sector = notificacionClte.getSector();

            if (dialogSolicitud == null) {
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout

                viewTemp = main.getLayoutInflater().inflate(R.layout.notificacion_solicitud, null);

                lblTempSector = (TextView) viewTemp.findViewById(R.id.lblSector);
                lblTempSector.setText(sector);

                btnAceptar = (Button) viewTemp.findViewById(R.id.btnAceptar);
                // Sends the acceptance with request id, unit, current location and driver id. On
                // success the dialog stays open; respuestaSolicitud is what later closes it with
                // the flag at 2. Any failure closes it with the flag at 0, so no re-poll follows.
                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        boolean error = false;

                        JSONObject info = null;

                        try {
                            DataBase db = new DataBase(main);
                            db.abrir();
                            info = db.getTaxista();
                            db.cerrar();

                        } catch (Exception ex) {
                            error = true;
                        }

                        try {

                            // With no known location, mLastLocation is null and this call throws,
                            // which counts as an error.
                            Servicio.verificarSolicitud(idSolicitud, info.getInt("unidad"), mLastLocation.getLatitude(),
                                    mLastLocation.getLongitude(), info.getInt("id_reg"));
                        } catch (Exception ex) {
                            error = true;
                        }

                        if (error){
                            if(!(dialogSolicitud == null)){
                                dialogSolicitud.dismiss();
                            }

                            bMostrarNotificacion = 0;
                        }
                    }
                });

                btnCancelar = (Button) viewTemp.findViewById(R.id.btnCancelar);
                // Setting the flag to 1 first makes the dismiss re-poll for the next offer. The
                // request is stored as state 3, the login is reloaded so its clave is current, and
                // the rejection is sent. idSolicitud is cleared only if the send did not throw.
                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        bMostrarNotificacion = 1;

                        DataBase tDb = null;

                        try {

                            tDb = new DataBase(main);
                            tDb.abrir();
                            tDb.actualizarSolicitudTaxistaCancelar(idSolicitud, 3);
                            loginTaxista = tDb.taxistaLogeadoC();

                        } catch (Exception rr) {

                        } finally {
                            try {
                                tDb.cerrar();
                            } catch (Exception x) {}
                        }

                        try {
                            Servicio.rechazarSocilitud(idSolicitud, Integer.parseInt(loginTaxista.getClave()));
                            idSolicitud = 0;
                        } catch (Exception z) {
                        }


                        if (!(dialogSolicitud == null)) {
                            dialogSolicitud.dismiss();
                        }
                    }
                });

                    try {
                        // The dialog is built on the UI thread. The null check is repeated there
                        // because another call could have created one before this runnable ran.
                        main.runOnUiThread(new Runnable() {
                            public void run() {
                                try {

                                    if (dialogSolicitud == null) {


                                        dialogSolicitud = new Dialog(main, R.style.alert_solicitud);
                                        dialogSolicitud.setContentView(viewTemp);
                                        dialogSolicitud.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        dialogSolicitud.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                        // The field is cleared first because mostrarNotificacion
                                        // and mostrarCliente both refuse to run while a request
                                        // dialog exists. Flag 1 then polls again, and flag 2 shows
                                        // the reply.
                                        dialogSolicitud.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                dialogSolicitud = null;
                                                if (bMostrarNotificacion == 1) {
                                                    bMostrarNotificacion = 0;
                                                    mostrarNotificacion();
                                                }else if (bMostrarNotificacion == 2) {
                                                    mostrarCliente();
                                                }
                                            }
                                        });
                                        // Not cancellable, so back can't close it; only its
                                        // buttons or the static close methods do.
                                        dialogSolicitud.setCancelable(false);
                                        dialogSolicitud.show();
                                    }

                                } catch (Exception r) {
                                }
                            }
                        });
                    } catch (Exception fgd) {
                    }
                }
            }
    }

    /**
     * When `id` matches the open offer, the UI thread clears all notifications and dismisses the
     * offer with the flag at 1, so the next pending offer is shown. The match is checked again
     * inside the runnable because the state may change before it runs.
     */
    public static void cerrarVentaNotificacion(int id) {
        if (!(main == null) && id == idSolicitud && !(dialogSolicitud == null)) {

            main.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (id == idSolicitud && !(dialogSolicitud == null)) {

                            try {
                                eliminarNotificaciones();
                                bMostrarNotificacion = 1;
                                dialogSolicitud.dismiss();

                            } catch (Exception ex) {
                            }
                        }
                    } catch (Exception r) {
                    }
                }
            });
        }else if(id == idSolicitud && dialogSolicitud == null){
            eliminarNotificaciones();
        }

        // The system notification with this id is cancelled in every case, matched or not.
        try {
            notificationManager = (NotificationManager) main.getSystemService(main.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        } catch (Exception t) {
        }
    }

    /**
     * Cancels every notification this app has posted; if `main` is null, the exception is
     * swallowed.
     */
    public static void eliminarNotificaciones() {
        try {
            notificationManager = (NotificationManager) main.getSystemService(main.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception t) {
        }
    }

    /**
     * Empties the stored chat and requests and logs out in the database, then stops Servicio and
     * reopens this activity before ending the process with System.exit(0).
     */
    public static void cerrarAppSocket(){
        try{
            Toast.makeText(main, "Conectado desde otro dispositivo", Toast.LENGTH_SHORT).show();
        }catch (Exception r){}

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
            } catch (Exception r) {}
        }

        try{
            main.stopService(new Intent(main, Servicio.class));

            Intent intentActivity = new Intent(main, HomePrincipalTaxista.class);
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            main.startActivity(intentActivity);

            System.exit(0);
        }catch (Exception r){
            Log.e("Cerrar el mismo", ""+r.getMessage());
        }
    }

    /**
     * Writes the current address into the label, but only while the label is set, a location
     * exists and the address layout is visible. The first geocoder line is cut to 34 characters
     * plus "..": a 40-character line shows its first 34 and then "..".
     */
    public void mostrarDireccionActual(double lat, double lng) {

        if (!(lblDireccionActual == null)
                && !(latLngActual == null)
                && !(lyoutDireccion == null)
                && lyoutDireccion.getVisibility() == View.VISIBLE) {

            try {
                geocoder = new Geocoder(main, Locale.getDefault());

                addresses = geocoder.getFromLocation(lat, lng, 1);

                if (addresses != null && addresses.size() > 0) {

                    address = addresses.get(0);

                    txtDireccionTemp = address.getAddressLine(0);

                    if (txtDireccionTemp.length() > 34) {
                        txtDireccionTemp = address.getAddressLine(0).substring(0, 34).toString() + "..";
                    }

                    lblDireccionActual.setText(txtDireccionTemp);
                }

                // A found address has already replaced the text, so these branches mostly run when
                // the geocoder returned nothing and the label still shows a placeholder. They then
                // look up the map's camera target in the background instead of the given
                // coordinates.
                if (!(lblDireccionActual == null) &&
                        lblDireccionActual.getText().toString().toLowerCase().equals("actualizando...")) {

                    try {

                        asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                        asyncTaskGeolocalizacion.setTxtView(lblDireccionActual);
                        asyncTaskGeolocalizacion.setLatLng(new LatLng(mMap.getCameraPosition().target.latitude
                                , mMap.getCameraPosition().target.longitude));
                        asyncTaskGeolocalizacion.execute();

                    } catch (Exception ex) {
                    }

                } else if (!(lblDireccionActual == null) &&
                        lblDireccionActual.getText().toString().toLowerCase().equals("buscando...")) {

                    try {

                        asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                        asyncTaskGeolocalizacion.setTxtView(lblDireccionActual);
                        asyncTaskGeolocalizacion.setLatLng(new LatLng(mMap.getCameraPosition().target.latitude
                                , mMap.getCameraPosition().target.longitude));
                        asyncTaskGeolocalizacion.execute();

                    } catch (Exception ex) {
                    }

                }

            } catch (Exception r) {

                asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(false);
                asyncTaskGeolocalizacion.setTxtView(lblDireccionActual);
                asyncTaskGeolocalizacion.setLatLng(new LatLng(lat, lng));
                asyncTaskGeolocalizacion.execute();
            }
        }
    }

    /**
     * Returns null until setMapFragment's callback has run.
     */
    public static GoogleMap getMap() {
            return mMap;
    }

    /**
     * Clears the stored chat and requests and logs out in the database, then sends a logout with
     * the driver's id and device id, waiting at most 5 s. Without taxistaInfo, or on a timeout,
     * the send is skipped silently. The process then ends.
     */
    private void cerrarApp(){

        DataBase dbTemp = null;

        try {

            dbTemp = new DataBase(main);
            dbTemp.abrir();
            taxistaInfo = dbTemp.getTaxista();
            dbTemp.limpiarChat();
            dbTemp.solicitudTaxistaEliminarTodo();
            dbTemp.salir();

        } catch (Exception e) {
        } finally {
            try {
                dbTemp.cerrar();
            } catch (Exception r) {}
        }

        try {

            Login login = new Login(taxistaInfo.getString("id_reg"), "" ,2, androidID,2);
            Login_Logut login_logut = new Login_Logut(login);

            login_logut.execute().get(5, java.util.concurrent.TimeUnit.SECONDS); // sent before the process ends
        } catch (Exception re) {
        }

        try{
            stopService(new Intent(main, Servicio.class));
            System.exit(0);
        }catch (Exception ds){}
    }

    /**
     * Opens the operator chat from anywhere. posicionActual is set to menu_opcion_2, which
     * mostrarOperador reads as "chat open" and onBackPressed treats as a screen other than the
     * map. commitAllowingStateLoss lets the commit happen after onSaveInstanceState.
     */
    public static void chatOperador() {
        mostrarVentana = true;
        seleccion = "6";
        posicionActual = R.id.menu_opcion_2;
        chatTaxistaFragment = new ChatTaxistaFragment();
        chatTaxistaFragment.setHomePrincipalTaxista(main);
        fragment = chatTaxistaFragment;

        fragmentManager = main.getSupportFragmentManager();

        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment, seleccion)
                .commitAllowingStateLoss(); // also while the app is in the background (an operator message)
    }

    /**
     * Each call inflates a new two-button dialog. Chat opens the operator chat fragment. Call
     * dials the number in R.string.tel1 with ACTION_CALL, which needs the CALL_PHONE permission
     * asked for at startup; a refused call is swallowed.
     */
    private void operador() {

        viewXmlOperador = getLayoutInflater().inflate(R.layout.layout_operador, null);

        btnChatOperador = (Button)viewXmlOperador.findViewById(R.id.btnChatOperador);
        btnChatOperador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatOperador();

                if (!(dialogOperador == null))
                    if (dialogOperador.isShowing())
                        dialogOperador.dismiss();
            }
        });

        btnLlamarOperador = (Button)viewXmlOperador.findViewById(R.id.btnLlamarOperador);
        btnLlamarOperador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getResources().getString(R.string.tel1))));
                } catch (Exception e) {
                }

                if (!(dialogOperador == null))
                    if (dialogOperador.isShowing())
                        dialogOperador.dismiss();
            }
        });

        dialogOperador = new Dialog(main, R.style.alert_solicitud);
        dialogOperador.setContentView(viewXmlOperador);
        dialogOperador.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogOperador.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogOperador.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogOperador = null;
            }
        });
        dialogOperador.show();
    }

    /**
     * Holds the address text while mostrarDireccionActual shortens it.
     */
    private String txtDireccionTemp;

    /**
     * Shows the server's reply message with a single button, and only when no request dialog is
     * open. A reply of 0 re-polls for offers; any other reply shows the accepted layout, draws the
     * route unless the client is "OPERADOR", and reports progress for idSolicitud.
     */
    public static void mostrarCliente() {

        if (!(dialogSolicitud == null)) {

        } else {

            viewTemp = main.getLayoutInflater().inflate(R.layout.confirmacion_unica, null);

            lblTempSector = (TextView) viewTemp.findViewById(R.id.lblMensaje);
            lblTempSector.setText(msjSolicitud);

            btnAceptar = (Button) viewTemp.findViewById(R.id.btnAceptar);
            btnAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The field is cleared here right away, so the poll or route step below
                    // doesn't see this dialog as still open.
                    dialogSolicitud.dismiss();
                    dialogSolicitud = null;

                    if (respSolicitud == 0) {
                        bMostrarNotificacion = 0;
                        mostrarNotificacion();

                    } else {

                        mapaPrincipal.mostrarLoutAceptado();

                        try {
                            DataBase db = new DataBase(main);
                            db.abrir();
                            cliente = db.getSolicitudDeTaxista();
                            db.cerrar();

                            if(!cliente.getNombre().equals("OPERADOR"))
                                marcarRuta(cliente);
                        } catch (Exception t) {
                        }

                        Servicio.avanzando(idSolicitud);
                    }
                }
            });

            if (dialogSolicitud == null) {
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout

                                dialogSolicitud = new Dialog(main, R.style.alert_solicitud);
                                dialogSolicitud.setContentView(viewTemp);
                                dialogSolicitud.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialogSolicitud.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                // This dialog's dismiss listener ignores bMostrarNotificacion, so
                                // the Aceptar handler above does the follow-up itself. That handler
                                // clears dialogSolicitud at once; the listener runs later and must not
                                // clear a dialog opened meanwhile.
                                dialogSolicitud.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (dialog == dialogSolicitud) dialogSolicitud = null;
                                    }
                                });
                                dialogSolicitud.setCancelable(false);
                                dialogSolicitud.show();
                        }
        }
    }

    /**
     * Stores the reply, then sets the flag to 2 before dismissing, so the offer dialog's dismiss
     * listener opens mostrarCliente. With no dialog open, nothing is shown and the flag stays 2,
     * which blocks new offers until onResume or a cancel path resets it to 0.
     */
    public static void respuestaSolicitud(int respuesta, String mensaje) {
        bMostrarNotificacion = 2;
        respSolicitud = respuesta;
        msjSolicitud = mensaje;

        if (!(dialogSolicitud == null)) {
            main.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        dialogSolicitud.dismiss();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Needs a known location and a ready map. It adds the client marker from the client's text
     * coordinates, which must parse as doubles, and starts MarcarRuta from the taxi to the client.
     * Without a location only `cliente` is updated.
     */
    public static void marcarRuta(Cliente clte){
        cliente = clte;

        if(!(mLastLocation == null)){

            markerOptionsCliente = new MarkerOptions();
            markerOptionsCliente.icon(BitmapDescriptorFactory.fromResource(R.drawable.clte_ico));

            markerCliente = mMap.addMarker(markerOptionsCliente.position(
                    new LatLng(Double.parseDouble(clte.getLat()),
                                Double.parseDouble(clte.getLng()))));

            MarcarRuta marcarRutaTaxista = new MarcarRuta(new Distancia(String.valueOf(mLastLocation.getLatitude()),
                    String.valueOf(mLastLocation.getLongitude()), clte.getLat(), clte.getLng()));

            marcarRutaTaxista.setHomePrincipalTaxista(main);
            marcarRutaTaxista.execute();
        }
    }

    /**
     * Draws the route on the UI thread as a green geodesic line of width 10. The name check drops
     * spaces first, so " OPERADOR " is also skipped. cliente must already be set by marcarRuta or
     * mostrarCliente.
     */
    public static void dibujarRuta(ListaLatLgn listadoLatLgn){

        if(!cliente.getNombre().replace(" ", "").equals("OPERADOR")){
            listaLatLgn = listadoLatLgn;
            main.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        polylineOptions = new PolylineOptions();

                        polylineOptions.addAll(listaLatLgn.getListado());

                        polylineOptions.width(10);
                        polylineOptions.color(Color.rgb(52, 168, 83));
                        polylineOptions.geodesic(true);

                        polyline = mMap.addPolyline(polylineOptions);

                    } catch (Exception r) {
                    }
                }
            });
        }
    }

    /**
     * clear() also removes the taxi marker, so a new one is added and markerTaxista reassigned for
     * the location listener. The unit state is then stored as 4.
     */
    public void clienteAbordo(){
        try{
            mMap.clear();
            markerOptionsTaxista = new MarkerOptions();
            markerOptionsTaxista.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxista_ico));
            markerTaxista = mMap.addMarker(markerOptionsTaxista.position(
                    latLngActual));
        }catch (Exception r){}

        try {
            db = new DataBase(main);
            db.abrir();
            db.setEstadoUnidad(4);
            db.cerrar();
        }catch (Exception ce){}
    }

    /**
     * Passes the fare to the map screen, using the statically held map fragment.
     */
    public static void tarifa(Tarifario tarifario){
        mapaPrincipal.mostrarTarifario(tarifario);
    }

    /**
     * Draws a stored trip, given as a JSON array of {lat, lng}, on the history map. The camera
     * starts at the current location, or at the first point when there is one. The line joins all
     * points, with marker A on the first and B on the last; for 3 points, A sits on [0] and B on
     * [2].
     */
    public void setMapFragmentRecorrido(Fragment f, String recorridoSer){
        mapFragmentTemp = (SupportMapFragment) f;

        try{
            mapFragmentTemp.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMapRecorrido = googleMap;
                    mMapRecorrido.clear();
                    mMapRecorrido.getUiSettings().setMapToolbarEnabled(false);

                    camPositionRecorrido = new CameraPosition.Builder()
                            .target(latLngActual)      // Sets the center of the map to location user
                            .zoom(15)                   // Sets the zoom
                            .build();

                    try{
                        // A malformed string or a point without lat or lng throws here, is logged,
                        // and leaves whatever was drawn so far.
                        jsonArrayRecorrido = new JSONArray(recorridoSer);

                        if(jsonArrayRecorrido.length() > 0){
                            camPositionRecorrido = new CameraPosition.Builder()
                                    .target(new LatLng(jsonArrayRecorrido.getJSONObject(0).optDouble("lat"),
                                            jsonArrayRecorrido.getJSONObject(0).optDouble("lng")))
                                    .zoom(15)
                                    .build();

                            // This replaces the static options that marcarTrayectoria appends to,
                            // so live points added later start from this trip's points.
                            polylineOptionsTrayectoria = new PolylineOptions();

                            for (int i=0; i < jsonArrayRecorrido.length(); i++) {

                                latLngTempRecorrido = new LatLng(jsonArrayRecorrido.getJSONObject(i).getDouble("lat"),
                                        jsonArrayRecorrido.getJSONObject(i).getDouble("lng"));

                                polylineOptionsTrayectoria.add(latLngTempRecorrido);
                            }

                            polylineOptionsTrayectoria.width(10);
                            polylineOptionsTrayectoria.color(Color.rgb(51, 153, 102));
                            polylineOptionsTrayectoria.geodesic(true);

                            polylineTrayectoria = mMapRecorrido.addPolyline(polylineOptionsTrayectoria);

                            //-----------------------------------------------------------

                            markerOptionsPuntoA = new MarkerOptions();
                            markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));

                            markerPuntoA = mMapRecorrido.addMarker(markerOptionsPuntoA.position(
                                    new LatLng(jsonArrayRecorrido.getJSONObject(0).optDouble("lat"),
                                            jsonArrayRecorrido.getJSONObject(0).optDouble("lng"))));

                            // Always true once the length check above has passed; with a single
                            // point, A and B sit on the same spot.
                            if(jsonArrayRecorrido.length() >= 1){
                                markerOptionsPuntoB = new MarkerOptions();
                                markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));

                                markerPuntoB = mMapRecorrido.addMarker(markerOptionsPuntoB.position(
                                        new LatLng(jsonArrayRecorrido.getJSONObject(jsonArrayRecorrido.length() - 1).optDouble("lat"),
                                                jsonArrayRecorrido.getJSONObject(jsonArrayRecorrido.length() - 1).optDouble("lng"))));
                            }else{
                                markerOptionsPuntoB = new MarkerOptions();
                                markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));

                                markerPuntoB = mMapRecorrido.addMarker(markerOptionsPuntoB.position(
                                        new LatLng(jsonArrayRecorrido.getJSONObject(0).optDouble("lat"),
                                                jsonArrayRecorrido.getJSONObject(0).optDouble("lng"))));
                            }
                        }

                    }catch (Exception r){
                        Log.e("RecorridoMapErr", ""+r.getMessage());
                    }

                    // Runs even after a parsing error, using the last camera position built.
                    mMapRecorrido.animateCamera(CameraUpdateFactory.newCameraPosition(camPositionRecorrido), 1000, null);
                }
            });
        }catch (Exception r){}
    }

    public void recibirNuevo(){
        try{
            DataBase dbTemp = new DataBase(main);
            dbTemp.abrir();
            dbTemp.setEstadoUnidad(1);
            // Sets the unit back to 1, marks the request 7 and empties the stored chat before
            // clearing the map. Then it polls for the next request.
            dbTemp.actualizarSolicitudTaxistaEstado(7);
            dbTemp.limpiarChat();
            dbTemp.cerrar();

            limpiarMapa();

        }catch (Exception r){}

        // The flag is reset so the poll can show the next pending offer right away.
        try{
            bMostrarNotificacion = 0;
            mostrarNotificacion();
        }catch (Exception s){}
}

    /**
     * Empties the main map, puts the taxi marker back and reassigns markerTaxista, then clears
     * idSolicitud, which stops position sending. With mMap null it throws to the caller, since
     * nothing here catches it.
     */
    public static void limpiarMapa(){
        mMap.clear();
        markerOptionsTaxista = new MarkerOptions();
        markerOptionsTaxista.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxista_ico));
        markerTaxista = mMap.addMarker(markerOptionsTaxista.position( latLngActual));
        idSolicitud = 0;
    }

    /**
     * Same map reset as limpiarMapa, but it also deletes the stored notification requests and
     * resets the flag to 0.
     */
    public static void limpiarMapaRelevo(){
        mMap.clear();
        markerOptionsTaxista = new MarkerOptions();
        markerOptionsTaxista.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxista_ico));
        markerTaxista = mMap.addMarker(markerOptionsTaxista.position(latLngActual));

        try{
            DataBase dbTemp = new DataBase(main);
            dbTemp.abrir();
            dbTemp.solicitudTaxistaEliminarNotificaciones();
            dbTemp.cerrar();

        }catch (Exception r){}

        bMostrarNotificacion = 0;
        idSolicitud = 0;
    }

    /**
     * idSolicitud is cleared at once. The UI thread then closes the offer dialog and the map's
     * chat and more dialogs, and shows a single cancellation notice. mostrarNotificacion calls
     * this on every poll that finds state "9", so the null check keeps notices from stacking.
     */
    public static void mostrarCancelacion(){
        idSolicitud = 0;

        main.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if(!(dialogSolicitud == null)){dialogSolicitud.dismiss();}

                    if (!(mapaPrincipal.getDialogChatCliente() == null)){mapaPrincipal.getDialogChatCliente().dismiss();}

                    if (!(mapaPrincipal.getDialogBtnMas() == null)){mapaPrincipal.getDialogBtnMas().dismiss();}
                }catch (Exception r){}

                    try{
                        if (dialogCancelacion == null) {

                            xmlViewCancelacion = main.getLayoutInflater().inflate(R.layout.confirmacion_unica, null);

                            lblMensajeCancelacion = (TextView) xmlViewCancelacion.findViewById(R.id.lblMensaje);
                            lblMensajeCancelacion.setText("El cliente ha cancelado el servicio.");
                            lblMensajeCancelacion.setTextSize(16);
                            lblMensajeCancelacion.setTextColor(Color.rgb(252, 73, 85));


                            btnAceptarCancelacion = (Button) xmlViewCancelacion.findViewById(R.id.btnAceptar);
                            btnAceptarCancelacion.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Accepting resets the map, stores unit state 1 and request
                                    // state 8, then polls for new offers and restores the map's
                                    // default layout.
                                    limpiarMapa();

                                    try{
                                        DataBase dbTemp = new DataBase(main);
                                        dbTemp.abrir();
                                        dbTemp.setEstadoUnidad(1);
                                        dbTemp.actualizarSolicitudTaxistaEstadoCancelado(8);
                                        dbTemp.cerrar();

                                    }catch (Exception r){}

                                    dialogCancelacion.dismiss();
                                    bMostrarNotificacion = 0;
                                    mostrarNotificacion();
                                    mapaPrincipal.lyoutDefault();
                                }
                            });

                            dialogCancelacion = new Dialog(main, R.style.alert_solicitud);
                            dialogCancelacion.setContentView(xmlViewCancelacion);
                            dialogCancelacion.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialogCancelacion.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                            dialogCancelacion.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialogCancelacion = null;
                                }
                            });
                            dialogCancelacion.setCancelable(false);
                            dialogCancelacion.show();
                        }
                    }catch (Exception st){}
            }
        });
    }

    /**
     * Only type 2 messages are passed to the client chat on the map screen.
     */
    public static void mostrarChat(int tipo, MensajesChat mChat){
        if (tipo == 2) {
            mapaPrincipal.chatCliente(mChat);
        }
    }

    public static void mostrarOperador(int tipo, MensajesChat mChat){
        if (tipo == 4) {
            // Type 4 messages open the operator chat if it is not showing (it shows the stored
            // messages, this one included), else they are handed to the open chat.
            if (!(posicionActual == R.id.menu_opcion_2))
                chatOperador();
            else
                chatTaxistaFragment.chatOperador(mChat);
        }
    }

    /**
     * Clears the request and, when the offer dialog is open, dismisses it with the flag at 1, so
     * the next pending offer appears; all notifications are also removed.
     */
    public static void servicioTomadoPorOtro(){
        idSolicitud = 0;
        if (!(dialogSolicitud == null)){
            main.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        bMostrarNotificacion = 1;
                        dialogSolicitud.dismiss();
                    } catch (Exception ex) {
                    }
                }
            });
        }

        eliminarNotificaciones();
    }

    /**
     * Like servicioTomadoPorOtro, but it acts only when the dialog is actually showing and it
     * leaves notifications alone; errors are logged.
     */
    public static void cerrarDialogSolicitud(){
        idSolicitud = 0;
        if (!(dialogSolicitud == null)){
            main.runOnUiThread(new Runnable() {
                public void run() {
                    try {

                        if (dialogSolicitud.isShowing()) {
                            bMostrarNotificacion = 1;
                            dialogSolicitud.dismiss();
                        }
                    } catch (Exception ex) {
                        Log.e("DialogSoli", ""+ex.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Passes the connection state to the map screen on the UI thread; a null `main` is caught.
     */
    public static void puntoDeConexion(final boolean estado){
        try{
            main.runOnUiThread(new Runnable() {
                public void run() {
                    mapaPrincipal.conexion(estado);
                }
            });
        }catch (Exception ex){
        }
    }

    /**
     * Returns the last Location, or null before any location is known.
     */
    public static Location getLatLng(){
        return mLastLocation;
    }

    /**
     * 0 means no request is active.
     */
    public static int getIdSolicitud(){
        return idSolicitud;
    }

    /**
     * May return null before the first onCreate.
     */
    public static HomePrincipalTaxista getHomePrincipal(){
        return main;
    }

    public static boolean isMinimizada() {
        return minimizada;
    }

    /**
     * Opens one stop dialog at a time and records where it began. The timer starts in onShow, so
     * it counts from when the dialog is visible. The button turns "m:s" into minutes rounded to
     * one decimal: "2:45" gives 2.75, which is saved as 2.8.
     */
    public void inicialParada(){

        if(dialogParada == null){

            latLngParada = latLngActual;

            viewParada = getLayoutInflater().inflate(R.layout.ventana_parada, null);

            btnParada = (Button) viewParada.findViewById(R.id.btnParada);
            btnParada.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    df = new DecimalFormat("#.#");
                    minSeg = lblTiempo.getText().toString().split(":");
                    minutos = Double.parseDouble(minSeg[0]) + (float) Double.parseDouble(minSeg[1]) / 60f;

                    guardarParada((float) round(minutos, 1));

                    dialogParada.dismiss();
                    parada.setCorrer(false);
                    parada.cancel(true);
                    latLngParada = null;
                }
            });

            lblTiempo = (TextView)viewParada.findViewById(R.id.lblTiempo);

            parada = new Parada(main, lblTiempo);

            dialogParada = new Dialog(main, R.style.alert_solicitud);
            dialogParada.setContentView(viewParada);
            dialogParada.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogParada.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // Clearing latLngParada here stops the location listener from measuring distance once
            // the stop dialog is gone.
            dialogParada.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogParada = null;
                    latLngParada = null;
                }
            });
            dialogParada.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    parada.execute();
                }
            });
            dialogParada.setCancelable(false);
            dialogParada.show();
        }
    }

    /**
     * Sends the stop's minutes with idServicio, which is loaded in accionParada and is 0 if that
     * load failed.
     */
    public void guardarParada(float tiempo){
        paradaModelo = new ParadaModelo();
        paradaModelo.setMinutos(tiempo);
        paradaModelo.setIdServicio(idServicio);

        asyncTaskParada = new AsyncTaskParada(main, tiempo);
        asyncTaskParada.setParadaModelo(paradaModelo);

        asyncTaskParada.execute();
    }

    /**
     * Shows a single alert dialog when a stop can't begin; its button and dismiss listener reset
     * the field.
     */
    private void alertaParada(){
        if(dialogAlerta == null){

            viewAlerta = getLayoutInflater().inflate(R.layout.ventana_alerta, null);

            btnAceptarAlerta = (Button) viewAlerta.findViewById(R.id.btnAceptar);
            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogAlerta.dismiss();
                }
            });

            dialogAlerta = new Dialog(main, R.style.alert_solicitud);
            dialogAlerta.setContentView(viewAlerta);
            dialogAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialogAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogAlerta = null;
                }
            });

            dialogAlerta.setCancelable(false);
            dialogAlerta.show();
        }
    }

    /**
     * estadoUnidad is set to 0 first, so a failed read shows the alert. If no request is stored,
     * getId throws before the unit state is read, and the alert appears as well.
     */
    public void accionParada(){
        estadoUnidad = 0;

        try {
            DataBase dbTemp = new DataBase(main);
            dbTemp.abrir();
            idServicio = dbTemp.getSolicitudDeTaxista().getId();
            estadoUnidad = dbTemp.getEstadoUnidad();
            dbTemp.cerrar();
        }catch (Exception ex){
        }

        if (estadoUnidad == 5){
            inicialParada();
        }else
            alertaParada();
    }

    /**
     * Rounds half up to `precision` decimals: round(2.75, 1) gives scale 10, Math.round(27.5) =
     * 28, so the result is 2.8.
     */
    private double round(double value, int precision) {
        int scale = (int) Math.pow(10, precision);
        return (double) Math.round(value * scale) / scale;
    }

    /**
     * Adds a point to the shared trip options on the UI thread and adds a new polyline holding
     * every point so far. Earlier polylines stay on the map, so after 3 calls there are lines of
     * 1, 2 and 3 points until the map is cleared.
     */
    public static void marcarTrayectoria(final LatLng latLngTrayectoria) {

        main.runOnUiThread(new Runnable() {
            public void run() {
                if (polylineOptionsTrayectoria == null) {
                    polylineOptionsTrayectoria = new PolylineOptions();
                }

                try {

                    polylineOptionsTrayectoria.add(latLngTrayectoria);

                    polylineOptionsTrayectoria.width(10);
                    polylineOptionsTrayectoria.color(Color.rgb(51, 153, 102));
                    polylineOptionsTrayectoria.geodesic(true);

                    polylineTrayectoria = mMap.addPolyline(polylineOptionsTrayectoria);

                } catch (Exception r) {
                }
            }
        });
    }
}
