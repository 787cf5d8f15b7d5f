/*
 * Runs the client's main screen of a ride-request app. A navigation drawer swaps fragments into
 * content_frame, while the activity owns the Google Maps instances those fragments hand it and a
 * fused-location client that keeps latLngActual current. Most state is static, and the static main
 * points at the live instance, so static methods such as mostrarTaxista, mostrarEstadoSolicitud,
 * dibujarRuta and cancelarServicio work without an instance reference and post their UI work
 * through main.runOnUiThread. Request state is kept in DataBase, which is opened and closed around
 * each read or write. Pickup and destination are chosen on separate maps, reverse-geocoded for
 * their labels and joined by a route before solicitarDestino hands them to the map fragment.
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
import android.graphics.BitmapFactory;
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
import android.support.multidex.MultiDex;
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
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import control.CircleImagen;
import control.Parametros;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import modelo.Cliente;
import modelo.DataBase;
import modelo.DireccionyDestino;
import modelo.Distancia;
import modelo.ListaLatLgn;
import modelo.Login;
import modelo.MensajesChat;
import modelo.Solicitud;
import modelo.Tarifario;
import modelo.Taxista;

import org.json.JSONArray;
import org.json.JSONObject;

import server.AsyncTaskGeolocalizacion;
import server.AsyncTaskTaxistaCerca;
import server.Login_Logut;
import server.MarcarPuntos;
import server.MarcarRuta;

import servicio.ServicioCliente;

public class HomePrincipalCliente extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Single fragment instance reused each time section 1 is shown, so the map fragment keeps its
     * state across drawer navigation; it is static so the static callbacks can reach it.
     */
    private static MapaPrincipalCliente mapaPrincipal;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] titulos;
    private boolean mostrarVentana = true;
    private TypedArray NavIcons;
    private DrawerLayout NavDrawerLayout;
    private ListView NavList;
    private ActionBarDrawerToggle mDrawerToggle;
    private Fragment fragment;
    private static Dialog dialogEstado;
    private static Dialog dialogSolicitud;
    /**
     * Points at the most recently created activity. The static methods use it as their Context and
     * to post work with runOnUiThread, so they depend on onCreate having run first.
     */
    private static HomePrincipalCliente main;
    private int posicionActual;
    private String seleccion;
    protected Intent intentActivity;
    private Intent intentServicio;
    private FragmentManager fragmentManager;
    private static BienvenidaFragment bienvenidaFragment;
    private ConfiguracionClteFragment configuracionClteFragment;
    private static SupportMapFragment mapFragment;
    private static SupportMapFragment mapFragmentDestino;
    private static GoogleMap mMap;
    private CameraPosition camPosition;
    private CameraPosition camPositionRecorrido;
    private static GoogleMap mMapDestino;
    private static GoogleMap mMapRecorrido;
    private static View viewTemp;
    private static int bMostrarNotificacion;
    private static Taxista taxista;

    private static MarkerOptions markerOptionsPuntoA;
    private static MarkerOptions markerOptionsPuntoB;
    private static Marker markerPuntoA;
    private static Marker markerPuntoB;
    private static ListaLatLgn listaLatLgn;
    private static PolylineOptions polylineOptions;
    private static Polyline polyline;
    private Handler h;
    private View footer;
    private static Dialog dialogRelevo;
    /**
     * Id of the active request, parsed from the stored record; cancelarServicio and limpiarMapa
     * reset it to 0.
     */
    private static int idSolicitud;
    private static Marker markerCliente;
    /**
     * Non-null while an assigned driver is drawn. The camera listener and mostrarUnidadesCerca
     * skip the nearby-drivers refresh while it is set.
     */
    private static Marker markerTaxista;


    private static AsyncTaskGeolocalizacion asyncTaskGeolocalizacion;
    /**
     * Sector name from the last reverse geocode: the sub-locality, else the locality, else the
     * default text "Servicio cerca.".
     */
    private static String txtSectorTemp;
    private SupportMapFragment mapFragmentTemp;
    private JSONObject taxistaInfo;
    private static MarkerOptions[] markerOptionsTaxistas;
    private static Marker[] markerTaxistas;
    private AsyncTaskTaxistaCerca asyncTaskTaxistaCerca;
    private static Login loginCliente;


    protected ImageView imgHeader;
    protected TextView lblUsuarioHeader;
    protected View viewHeader;
    private View header;
    /**
     * True while the activity is paused, sent to the background or saving state; other code reads
     * it through isMinimizada.
     */
    private static boolean minimizada;
    private static DecimalFormat df;
    private static TextView lblDireccionActual;
    private static TextView lblDireccionPuntoA;
    private static TextView lblDireccionPuntoB;
    private static String txtDireccionTemp;
    private static Address address;
    private static List<Address> addresses;
    private static TextView lblEstadoTaxista;
    private static TextView lblMensajeRelevo;

    private static Button btnCancelar;
    private static Button btnAceptarRelevo;
    private static Button btnAceptar;
    private static Button btnCancelatRelevo;
    private static TextView txtKm;
    private static TextView txtTiempo;
    private static TextView txtTotal;
    private static Button btnAceptarNotificacion;
    private static RelativeLayout lyoutDireccion;
    private static PolylineOptions polylineOptionsTrayectoria;
    private static Polyline polylineTrayectoria;
    private JSONArray jsonArrayRecorrido;
    private static LatLng latLngTempRecorrido;
    /**
     * Current client position. It is seeded in onMapReady, replaced by each fused location fix,
     * and used as the anchor for the client marker and the trip-map camera.
     */
    private static LatLng latLngActual;
    private LatLng latLng;
    private static NotificationManager notificationManager;
    private AutoCompleteTextView txtDirDinamica;
    private static Geocoder geocoder;
    private static Geocoder geocoderPuntos;
    private static List<Address> addressesPuntos;
    private static Address addressPuntos;
    private static View xmlViewEstado;
    private static View viewXmlRelevo;
    /**
     * While true, camera moves do not refresh the pickup address; it is set from outside through
     * setMapPresionado.
     */
    private static boolean mapPresionado;
    private HistorialClienteFragment historialClienteFragment;
     /**
      * Pickup and destination pair set in solicitarDestino and consumed once by the next main-map
      * onMapReady.
      */
     private DireccionyDestino direccionyDestino;
     protected String pathFoto;
     private File archivos;
     private Bitmap bm;
     private HandlerInit handlerInit;
     private HandlerThread thread;
     private Looper mServiceLooper;
     private Message msg;
     /**
      * Guards HandlerInit so the map fragment lookup runs only once.
      */
     private boolean intMapIniciado;
     private LocationManager managerGPS;
     private AlertDialog.Builder alertBuilderGPS;
     private Dialog dialogGPS;
      private MapaPrincipalClienteDestino mapaPrincipalClienteDestino;
      private Distancia distancia;

    //permisos
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    //cliente solicitudes google
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Last known fix, refreshed by permisoLocation; null until the client has connected and a fix
     * exists.
     */
    protected Location mLastLocation;

    //solicitudes de ubicacion/mapa.
    private LocationRequest mLocationRequest;
    private static MarkerOptions markerOptionsCliente;
    private static MarkerOptions markerOptionsTaxista;

    private long UPDATE_INTERVAL = 10000;  /* 10 secs */
    private long FASTEST_INTERVAL = 2000; /* 2 sec */
   private  NavigationView navigationView;
   private String androidID;
   /**
    * Holds the registration id, the literal "2", latitude, longitude and unit from the stored
    * driver record, built in onCreate; zeros fill the coordinates when no fix exists.
    */
   private String[] socketUSusario;
   protected DataBase db;
    private static Cliente notificacionClte;

    /**
     * Order matters here. MultiDex.install runs before super.onCreate so secondary dex classes can
     * load, the action bar feature is requested before setContentView, and main is set before any
     * DataBase or static call uses it. The logged-in client is loaded next, and without one the
     * user is sent to Inicio. The Google API client is built here but connects only in onStart,
     * and the drawer opens on the map section.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MultiDex.install(this);
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            // Action bar changes are posted so they run after onCreate returns; each call has its
            // own try, so a missing action bar skips only that step.
            h = new Handler();
            h.post(new Runnable() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void run() {
                    try {
                        getActionBar().show();
                    } catch (Exception ex) {
                    }
                    try {
                        getActionBar().setDisplayHomeAsUpEnabled(true);
                    } catch (Exception ex) {
                    }
                    try {
                        getActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
                    } catch (Exception ex) {
                    }
                }
            });
        }catch (Exception ex){}
        // The layout supplies drawer_layout and navview, which are looked up below.
        setContentView(R.layout.activity_home_principal_cliente);
        androidID = Settings.System.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The prompt is shown only on Android 6 or later and only when neither location
            // permission is granted; holding either one skips it.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) insertDummyContactWrapper();
        }
            main=this;

            //Iniciar el servicio del cliente
            intentServicio = new Intent(this,ServicioCliente.class);
            // The client service is started on each creation, before the login check below.
            startService(intentServicio);

        try {
            db = new DataBase(this);
            db.abrir();
            db.primeraConfiguracion();
            // usuarioLogeadoC gives null when no client is logged in; if DataBase throws, the
            // exception is swallowed and loginCliente keeps its previous static value.
            loginCliente = db.usuarioLogeadoC();
            db.cerrar();
       } catch (Exception e) {}

        if(loginCliente==null){
            intentActivity = new Intent(main, Inicio.class);
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intentActivity);
            // finish only schedules teardown, so the rest of onCreate still runs on this instance.
            this.finish();
        }


        // Built here; onStart connects it and onStop disconnects it.
        buildGoogleApiClient();
        //Obtener el JSON del Taxista y la unidad
        try {
            db = new DataBase(main);
            db.abrir();
            taxistaInfo = db.getTaxista();
            db.cerrar();

            // If taxistaInfo is null or lacks id_reg or unidad, getString throws and
            // socketUSusario stays unset.
            if(mLastLocation!=null) {
                socketUSusario = new String[]{taxistaInfo.getString("id_reg"), "2", String.valueOf(mLastLocation.getLatitude()),String.valueOf(mLastLocation.getLongitude()), taxistaInfo.getString("unidad")};
            }
            else {socketUSusario = new String[]{taxistaInfo.getString("id_reg"), "2", String.valueOf(0), String.valueOf(0), taxistaInfo.getString("unidad")};}
        }
        catch (Exception e){}

            mapaPrincipal = new MapaPrincipalCliente();
            NavDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
            // Hides the action bar while the drawer is open and shows it again on close, posting
            // to h so the change runs after the drawer callback returns.
            NavDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getActionBar().hide();
                            } catch (Exception ex) {
                            }
                        }
                    });
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getActionBar().show();
                            } catch (Exception ex) {
                            }
                        }
                    });
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            });

            // Navigation View Header

            navigationView = (NavigationView) findViewById(R.id.navview);

            try {
                // Obtener el encabezado de la vista
                viewHeader = navigationView.getHeaderView(0);
                // The header avatar is a bundled drawable cropped to a circle by CircleImagen.
                bm = BitmapFactory.decodeResource(getResources(), R.drawable.perfil_cliente);
                imgHeader = (ImageView)viewHeader.findViewById(R.id.imgHeader);
                imgHeader.setImageBitmap(CircleImagen.getCircleBitmap(bm));
                lblUsuarioHeader = (TextView)viewHeader.findViewById(R.id.lblUsuarioHeader);
                if(loginCliente!=null) { lblUsuarioHeader.setText(loginCliente.getUsuario().toUpperCase());}

                // Every drawer item is routed through MostrarFragment with its menu id; returning
                // true marks the item as selected.
                navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        MostrarFragment(menuItem.getItemId(), String.valueOf(menuItem.getTitle()));
                        return true;
                    }
                });

                // The screen opens on the map section; because this call sits in the same try, any
                // exception during header setup skips it too.
                MostrarFragment(R.id.menu_seccion_1, "Inicio");
            }catch(Exception e){}

            }

    /**
     * minimizada mirrors the lifecycle: saving state, onPause and moving to the background set it,
     * while onRestoreInstanceState and onResume clear it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        minimizada = true;
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        minimizada = false;

    }

    /**
     * Both buttons get the same listener, so OK and Cancel each go on to the permission request.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(HomePrincipalCliente.this).setMessage(message).setPositiveButton("OK", okListener).setNegativeButton("Cancel", okListener).create().show();
    }

    /**
     * Collects each of the four listed permissions that is not yet granted and labels those for
     * which the system suggests no rationale. Example: fine location and phone are missing and
     * neither has a rationale, so permissionsList has two entries, the message reads "You need to
     * grant access to GPS, Phone", and the request follows the dialog. If some permissions are
     * missing but all of them have rationales, the request goes out without a dialog.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void insertDummyContactWrapper() {
        List<String> permissionsNeeded = new ArrayList<>();
        final List<String> permissionsList = new ArrayList<>();

        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION)) permissionsNeeded.add("GPS");
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION)) permissionsNeeded.add("Location");
        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE)) permissionsNeeded.add("STORAGE");
        if (!addPermission(permissionsList, Manifest.permission.CALL_PHONE)) permissionsNeeded.add("Phone");

        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                String message = "You need to grant access to " + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++) message = message + ", " + permissionsNeeded.get(i);
                showMessageOKCancel(message,new DialogInterface.OnClickListener(){
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) { requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                                                                             }});
                return;
            }
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return;
        }
    }

    /**
     * Adds the permission to the list when it is not granted. Returns false only when it was added
     * and shouldShowRequestPermissionRationale is false; otherwise returns true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if ( !shouldShowRequestPermissionRationale(permission)) return false;
        }
        return true;
    }

    /**
     * Neither the request code nor the results are inspected. Any answer rebuilds and reconnects
     * the Google API client, then restarts at Inicio and finishes this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        try {
              // Disconnecting first keeps the old client from staying connected once
              // mGoogleApiClient points at the new one.
              if(mGoogleApiClient!=null){mGoogleApiClient.disconnect();}
              buildGoogleApiClient();
              mGoogleApiClient.connect();
        }catch (Exception ex){
            Log.e("OO",""+ex.getMessage());
        }

            Intent intent = new Intent(main, Inicio.class);
            startActivity(intent);
            this.finish();

    }

    /**
     * On the map section Back sends the task to the background instead of finishing the activity;
     * on any other section it returns to the map.
     */
    @Override
    public void onBackPressed(){
        //Si el menu esta abriendo, cerrarlo
        if(NavDrawerLayout.isDrawerOpen(GravityCompat.START)){
            NavDrawerLayout.closeDrawers();
            return;
        }

        if((posicionActual) == R.id.menu_seccion_1) {
            minimizada = true;
            // moveTaskToBack keeps the activity alive; minimizada is set first so readers already
            // see it as backgrounded.
            moveTaskToBack(true);
        }
        else {
            //Regresar al mapa.
            MostrarFragment(R.id.menu_seccion_1, "Inicio");
        }
    }

    /**
     * Paired with onStop so the location client is connected only while the activity is visible;
     * once connected, onConnected starts the location work.
     */
    @Override
    protected void onStart(){
        super.onStart();
        if(mGoogleApiClient!=null){mGoogleApiClient.connect();}
    }

    @Override
    protected void onStop(){
        super.onStop();
        if(mGoogleApiClient!=null){mGoogleApiClient.disconnect();}
    }

    /**
     * Clears the notification flag and any posted notifications on each return to the foreground,
     * then checks that the GPS provider is enabled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        minimizada = false;
        bMostrarNotificacion = 0;
        eliminarNotificaciones();
        managerGPS = (LocationManager) getSystemService(LOCATION_SERVICE );
        if(!managerGPS.isProviderEnabled( LocationManager.GPS_PROVIDER )){
            activarGPS();
        }
    }

    /**
     * Shows a prompt that cannot be cancelled. Yes opens the location settings screen; No ends the
     * whole process with System.exit. A fresh dialog is built on each call, so each resume with
     * GPS still off shows another one.
     */
    private void activarGPS(){

    alertBuilderGPS = new AlertDialog.Builder(this);
            alertBuilderGPS.setMessage("El GPS esta desactividado. Activar para continuar");
                    alertBuilderGPS.setCancelable(false);
                    alertBuilderGPS.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            try {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                            catch (Exception ex){}
                            dialogGPS.dismiss();
                        }
                    });
                    alertBuilderGPS.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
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
     * Only the home icon is handled, and it opens the drawer; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            {
                NavDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps a drawer id to a fragment and swaps it into content_frame, tagged with seleccion.
     * Sections 1 to 4 set mostrarVentana to true and update posicionActual; menu_opcion_1 only
     * dials, menu_opcion_2 ends the app, and an unknown id only closes the drawer. Example:
     * tapping menu_opcion_1 leaves fragment pointing at the previous fragment with mostrarVentana
     * false, so the drawer just closes.
     */
    private void MostrarFragment(int position, String titulo){
        switch (position){
            case R.id.menu_seccion_1:{
                seleccion="1";
                // The shared map fragment receives this instance; the other sections receive main,
                // which is this same activity once onCreate has run.
                mapaPrincipal.setHomePrincipalCliente(this);
                fragment = mapaPrincipal;
                mostrarVentana = true;
            }break;
            case R.id.menu_seccion_2:{
                seleccion="2";
                historialClienteFragment = new HistorialClienteFragment();
                historialClienteFragment.setHomePrincipalCliente(main);
                fragment = historialClienteFragment;
                mostrarVentana = true;
            }break;
            case R.id.menu_seccion_3:{
                seleccion="3";
                configuracionClteFragment = new ConfiguracionClteFragment();
                configuracionClteFragment.setHomePrincipalCliente(main);
                fragment = configuracionClteFragment;
                mostrarVentana = true;
            } break;
            case R.id.menu_seccion_4:{
                seleccion="4";
                bienvenidaFragment = new BienvenidaFragment();
                fragment = bienvenidaFragment;
                mostrarVentana = true;
            } break;
            case R.id.menu_opcion_1:{
                boolean llamar = true;
                try {
                        // The call is placed only when CALL_PHONE is granted; otherwise nothing is
                        // dialled and the drawer just closes.
                        llamar = (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
                        if(llamar) {
                            Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + getResources().getString(R.string.tel1)));
                            startActivity(intent);
                        }
                }catch (Exception e){}
                mostrarVentana = false;
            }break;
            case R.id.menu_opcion_2:{cerrarApp();
            }break;
            default:{
                mostrarVentana = false;
                NavDrawerLayout.closeDrawers();
            }
        }

        // fragment stays null until the first section is chosen, so nothing is swapped before
        // then.
        if(fragment!=null && !seleccion.equals("5")) {
            if (mostrarVentana) {
                posicionActual = position;
                fragmentManager = getSupportFragmentManager();
                // replace removes the current fragment; commit is asynchronous, so the new view
                // appears after this method returns.
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, seleccion).commit();
                NavDrawerLayout.closeDrawers();
            } else {
                NavDrawerLayout.closeDrawers();
            }
        }
    }

    /**
     * Receives the main map fragment and wires the map once getMapAsync delivers it. The start
     * point is the last fix, or the origin of a pending direccionyDestino, or a fixed fallback
     * coordinate when there is no fix; the camera then animates there at zoom 17 over 1000 ms. The
     * camera listener keeps the pickup label in sync and refreshes nearby drivers. Once tiles
     * load, a stored request either resumes the driver view or, at state 12, goes through
     * cancelarServicio(0, 2).
     */
    public void setMapFragment(Fragment fmMap) {
        mapFragment = ((SupportMapFragment) fmMap);
        try {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    mMap.getUiSettings().setMapToolbarEnabled(false);
                    if (mLastLocation != null) {
                        latLngActual = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

                        //Si viene de otra actividad
                        if(direccionyDestino!=null) {
                            // direccionyDestino is consumed and nulled here, so only the first
                            // map-ready after solicitarDestino centers on the chosen origin; this
                            // override applies only when a last fix exists.
                            latLngActual = new LatLng(direccionyDestino.getLatorigen(), direccionyDestino.getLngOrigen());
                            direccionyDestino = null;
                        }
                    } else {
                        latLngActual = new LatLng(18.449856, -69.975096);
                    }
                    mostrarDireccionActual();
                    camPosition = new CameraPosition.Builder().target(latLngActual).zoom(17f).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 1000, null);

                    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                             mostrarDireccionActual();
                        }
                    });

                    // Fires on every camera move. While mapPresionado is true the address is left
                    // alone, and nearby drivers are queried only while no driver is assigned.
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            if(!mapPresionado) {
                                mostrarDireccionActual();
                            }
                            if(markerTaxista==null){
                               taxistasCerca();
                            }
                        }
                    });

                   mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                       @Override
                     public void onMapLoaded() {
                           //Si hay un servicio en curso mostrar el taxista en el mapa.
                           Taxista tax = null;
                           DataBase dbTemp = null;
                           // A local DataBase is used instead of the db field; cerrar runs in
                           // finally even when the read fails.
                           try {
                               dbTemp = new DataBase(main);
                               dbTemp.abrir();
                               tax  = dbTemp.getSolicitud();
                           }catch(Exception ex){}
                           finally {try {dbTemp.cerrar();}catch(Exception ee){}}
                           if(tax!=null) {
                               idSolicitud = Integer.parseInt(tax.getIdServicio());
                               // State 12 is handled as a relief case through cancelarServicio(0,
                               // 2); any other stored state redraws the driver.
                               if (tax.getEstadoPosicion() == 12) cancelarServicio(0,2);
                               else  mostrarTaxista();
                           }
                       }
                   });

                }
            });
        }catch (Exception ex){
            Log.e("MapaBLL ",""+ex.getMessage());
        }
    }

    /**
     * Shows a finished trip on a separate map; recorrido is a JSON array of objects with lat and
     * lng. The camera targets the first point at zoom 15, a green geodesic line joins every point,
     * marker A sits on the first point and marker B on the last. Example:
     * [{"lat":1,"lng":2},{"lat":3,"lng":4}] puts A at (1,2) and B at (3,4). If the string does not
     * parse or the array is empty, the camera uses latLngActual instead.
     */
    public void setMapFragmentRecorrido(Fragment fmMap,final String recorrido) {
        mapFragmentTemp = ((SupportMapFragment) fmMap);
        try {
            mapFragmentTemp.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    mMapRecorrido = googleMap;
                    // Clearing removes anything left from a previous trip on this reused map.
                    mMapRecorrido.clear();
                    mMapRecorrido.getUiSettings().setMapToolbarEnabled(false);
                    camPositionRecorrido = new CameraPosition.Builder().target(latLngActual).zoom(15f).build();
                    //Obtener recorrido
                        try {
                            Log.e("recorrido",""+recorrido);
                            jsonArrayRecorrido = new JSONArray(recorrido);
                            if(jsonArrayRecorrido.length()>0) {
                                camPositionRecorrido = new CameraPosition.Builder().target(new LatLng(jsonArrayRecorrido.getJSONObject(0).optDouble("lat"), jsonArrayRecorrido.getJSONObject(0).optDouble("lng"))).zoom(15f).build();
                                polylineOptionsTrayectoria = new PolylineOptions();
                                for (int i = 0; i < jsonArrayRecorrido.length(); i++) {
                                    // getDouble throws when a point lacks lat or lng, which
                                    // abandons the line and both markers for the whole trip.
                                    latLngTempRecorrido = new LatLng(jsonArrayRecorrido.getJSONObject(i).getDouble("lat"), jsonArrayRecorrido.getJSONObject(i).getDouble("lng"));
                                    polylineOptionsTrayectoria.add(latLngTempRecorrido);
                                }
                                polylineOptionsTrayectoria.width(10);
                                polylineOptionsTrayectoria.color(Color.rgb(51, 153, 102));
                                polylineOptionsTrayectoria.geodesic(true);
                                polylineTrayectoria = mMapRecorrido.addPolyline(polylineOptionsTrayectoria);

                                //punto A
                                markerOptionsPuntoA = new MarkerOptions();
                                markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));
                                markerPuntoA = mMapRecorrido.addMarker(markerOptionsPuntoA.position(new LatLng(jsonArrayRecorrido.getJSONObject(0).optDouble("lat"), jsonArrayRecorrido.getJSONObject(0).optDouble("lng"))));
                                if(jsonArrayRecorrido.length()>=1) {
                                    //punto B
                                    markerOptionsPuntoB = new MarkerOptions();
                                    markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));
                                    markerPuntoB = mMapRecorrido.addMarker(markerOptionsPuntoB.position(new LatLng(jsonArrayRecorrido.getJSONObject(jsonArrayRecorrido.length()-1).optDouble("lat"), jsonArrayRecorrido.getJSONObject(jsonArrayRecorrido.length()-1).optDouble("lng"))));
                                }
                                else {
                                    //punto B
                                    markerOptionsPuntoB = new MarkerOptions();
                                    markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));
                                    markerPuntoB = mMapRecorrido.addMarker(markerOptionsPuntoB.position(new LatLng(jsonArrayRecorrido.getJSONObject(0).optDouble("lat"), jsonArrayRecorrido.getJSONObject(0).optDouble("lng"))));
                                }
                            }

                        }catch (Exception ex){
                            Log.e("RecorridoMapErr",""+ex.getMessage());
                        }
                    mMapRecorrido.animateCamera(CameraUpdateFactory.newCameraPosition(camPositionRecorrido), 1000, null);
                }
            });


        }catch (Exception ex){

        }
    }

    /**
     * Wires the map used to pick a destination. Marker A is placed when tiles load, at the main
     * map's current camera target, so mMap must already be set; a long press places marker B or
     * moves it. Both markers are draggable and carry the snippet "A" or "B", which the drag
     * handler uses to choose which label to refresh. Every placement goes through
     * direccionMarcador, which also requests the A-to-B route once B exists.
     */
    public void setMapFragmentDestino(Fragment fmMap) {
        mapFragmentDestino = ((SupportMapFragment) fmMap);
        try {
            mapFragmentDestino.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    mMapDestino = googleMap;
                    mMapDestino.getUiSettings().setMapToolbarEnabled(false);

                    if (mLastLocation != null) {
                        // The start view copies the main map's camera target rather than the last
                        // fix, with the same fixed fallback when there is no fix.
                        latLngActual = new LatLng(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude);
                    } else {
                        latLngActual = new LatLng(18.449856, -69.975096);
                    }
                    camPosition = new CameraPosition.Builder().target(latLngActual).zoom(17f).build();
                    mMapDestino.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 1000, null);
                    // The click and camera listeners are left empty; picking is done only by long
                    // press and drag.
                    mMapDestino.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                        }
                    });
                    mMapDestino.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                        }
                    });
                    // Setting a click event handler for the map
                    mMapDestino.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

                        @Override
                        public void onMapLongClick(LatLng latLng) {
                            // markerOptionsPuntoB doubles as the flag that B exists; volver nulls
                            // it so the next long press creates a fresh marker.
                            if(markerOptionsPuntoB==null){
                                markerOptionsPuntoB = new MarkerOptions();
                                markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));
                                markerPuntoB = mMapDestino.addMarker(markerOptionsPuntoB.position(latLng));
                                markerPuntoB.setDraggable(true);
                                markerPuntoB.setSnippet("B");
                                direccionMarcador(latLng,null,txtDirDinamica);
                            }
                            else{
                                markerPuntoB.setPosition(latLng);
                                direccionMarcador(latLng,null,txtDirDinamica);
                            }
                        }
                    });

                    mMapDestino.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

                        @Override
                        public void onMarkerDragStart(Marker marker) {
                        }
                        @Override
                        public void onMarkerDrag(Marker marker) {
                        }
                        @Override
                        public void onMarkerDragEnd(Marker marker) {
                            // The snippet tells the markers apart: A's address goes to
                            // lblDireccionPuntoA, and any other marker's address goes to
                            // txtDirDinamica.
                            if(marker.getSnippet().equals("A")){
                                direccionMarcador(new LatLng(marker.getPosition().latitude,marker.getPosition().longitude),lblDireccionPuntoA,null);
                            }else{
                                direccionMarcador(new LatLng(marker.getPosition().latitude,marker.getPosition().longitude),null,txtDirDinamica);
                            }
                        }
                    });

                    mMapDestino.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            //Mostrar puntos iniciales
                            markerOptionsPuntoA = new MarkerOptions();
                            markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));
                            markerPuntoA = mMapDestino.addMarker(markerOptionsPuntoA.position(new LatLng(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude)));
                            markerPuntoA.setDraggable(true);
                            markerPuntoA.setSnippet("A");
                            direccionMarcador(new LatLng(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude),lblDireccionPuntoA,null);
                        }
                    });

                }
            });
        }catch (Exception ex){}
    }

    /**
     * Recenters the main map on the latest position at zoom 17 and refreshes the pickup label;
     * does nothing until a position is known.
     */
    public void miUbicacion() {
        if (latLngActual != null) {
            camPosition = new CameraPosition.Builder().target(latLngActual).zoom(17f).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 1000, null);
            mostrarDireccionActual();
        }
    }

    /**
     * Starts a background looper thread and sends one message; HandlerInit then polls from that
     * thread every 5 seconds until the main map exists.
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
     * Interrupts the looper thread's sleep, quits its looper and drops the references.
     */
    protected void finInitMap(){
        try {
            thread.interrupt();
            thread.quit();
        }catch (Exception ex){}
        // Nulling the references lets a later initMap start a fresh thread.
        thread = null;
        mServiceLooper = null;
        handlerInit = null;
        msg = null;
    }
/**
 * obtener datos para localización
 */

    protected synchronized void buildGoogleApiClient() {
        // Callbacks go to this activity: onConnected starts the location work, while suspension
        // and failure are ignored.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
    /**
     * Requests high-accuracy updates every 10 s, no faster than every 2 s, when either location
     * permission is held. Each fix replaces latLngActual and moves the client marker if one is
     * drawn; the camera is not moved.
     */
    protected void startLocationUpdates() {

        boolean result;
        result =(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (result) {
                try {
                    mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(UPDATE_INTERVAL).setFastestInterval(FASTEST_INTERVAL);
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            latLngActual = new LatLng(location.getLatitude(), location.getLongitude());
                            if(markerCliente!=null){
                                markerCliente.setPosition(latLngActual);
                            }
                        }
                    });
                } catch (Exception ex) {}
            }

    }

    // Devuelve true cuando no se tiene ninguno de los permisos de ubicacion
    protected boolean permisoLocation(){
        boolean result=false;
        result =(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        // Refreshes mLastLocation as a side effect; without permission the fused API throws a
        // SecurityException, which displayLocation catches.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        return result;
    }

    /**
     * Refreshes the last fix and, when both the fix and the main map exist, snaps the camera there
     * at zoom 17 within 100 ms.
     */
    private void displayLocation() {
      try {
          if(permisoLocation()){}
      }catch (Exception ex){}
        if (mLastLocation != null) {
            if(mMap!=null) {
                camPosition = new CameraPosition.Builder().target(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude())).zoom(17f).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 100, null);
            }
        }
        if(mMap!=null) {
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            }
        }
    }

    /**
     * The first centering uses the last known fix, and the periodic updates started next keep
     * latLngActual current.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        displayLocation();
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /*obtener datos*/

    public void setLblDireccionActual(TextView lblDireccionActual) {
        // These setters assign static fields through this, so the views a fragment hands over
        // become shared by the static methods; the methods that null-check them skip their work
        // until a fragment has called these.
        this.lblDireccionActual = lblDireccionActual;
    }

    public void setLblDireccionPuntoA(TextView lblDireccionPuntoA) {
        this.lblDireccionPuntoA = lblDireccionPuntoA;
    }

    public void setLblDireccionPuntoB(TextView lblDireccionPuntoB) {
        this.lblDireccionPuntoB = lblDireccionPuntoB;
    }


    public static TextView getLblDireccionActual() {
        return lblDireccionActual;
    }

    /**
     * Returns the last shortened address, which both the pickup geocode and direccionMarcador
     * overwrite.
     */
    public String getDireccionActual(){
        return txtDireccionTemp;
    }

    public void setLyoutDireccion(RelativeLayout lyoutDireccion) {
        this.lyoutDireccion = lyoutDireccion;
    }

    public void setTxtDirDinamica(AutoCompleteTextView txtDirDinamica) {
        this.txtDirDinamica = txtDirDinamica;
    }

    public void setTxtKm(TextView txtKm) {
        this.txtKm = txtKm;
    }

    public void setTxtTiempo(TextView txtTiempo) {
        this.txtTiempo = txtTiempo;
    }

    public void setTxtTotal(TextView txtTotal) {
        this.txtTotal = txtTotal;
    }

    /**
     * Static exit path. It shows the toast "Conectado desde otro dispositivo", clears the chat and
     * calls salir on the local database, stops the client service, starts this activity with the
     * flags below and then ends the process with System.exit.
     */
    public  static void cerrarAppSocket(){
        try { Toast.makeText(main, "Conectado desde otro dispositivo", Toast.LENGTH_SHORT).show();}catch (Exception ex){}
        //Limpiar las informaciones del taxista
        DataBase dbTemp = null;
        try {
            dbTemp = new DataBase(main);
            dbTemp.abrir();
            dbTemp.limpiarChat();
            dbTemp.salir();
        }
        catch (Exception ex){ }
        finally {  try { dbTemp.cerrar();}catch (Exception ex){} }
        try {
            main.stopService(new Intent(main, ServicioCliente.class));
            Intent intentActivity = new Intent(main, HomePrincipalCliente.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead of stacking
            // another one.
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            main.startActivity(intentActivity);
            System.exit(0);
        }catch (Exception ex){Log.e("Cerrar el mismo",""+ex.getMessage());}
    }

    /**
     * Reverse-geocodes the main map's camera target, not latLngActual, into the pickup label, and
     * only while the label, a position and the visible address layout all exist. The first address
     * line is cut to 34 characters plus "..", so a 40-character line shows its first 34 characters
     * and "..". If the label still reads "actualizando..." or "buscando..." in any letter case, or
     * the Geocoder throws, AsyncTaskGeolocalizacion is launched to fill the label instead.
     */
    public static void mostrarDireccionActual() {
          if(lblDireccionActual!=null && latLngActual!=null && lyoutDireccion!=null && lyoutDireccion.getVisibility()==LinearLayout.VISIBLE) {
              try {
                  txtSectorTemp = null;
                  geocoder = new Geocoder(main, Locale.getDefault());
                  addresses = geocoder.getFromLocation(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude, 1);
                  if (addresses != null && addresses.size() > 0) {
                      address = addresses.get(0);
                      txtDireccionTemp = address.getAddressLine(0);
                      if(txtDireccionTemp.length()>34) txtDireccionTemp = address.getAddressLine(0).substring(0, 34)+"..";
                      lblDireccionActual.setText(txtDireccionTemp);

                      // With one requested result the loop sees at most one address; the
                      // sub-locality wins over the locality.
                      for (int i = 0; i < addresses.size(); i++) {
                          if (addresses.get(i).getSubLocality() != null) txtSectorTemp = addresses.get(i).getSubLocality();
                          else txtSectorTemp = addresses.get(i).getLocality();
                      }
                  }
                  if (lblDireccionActual != null && lblDireccionActual.getText().toString().toLowerCase().equals("actualizando...")) {
                      try {
                          asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                          asyncTaskGeolocalizacion.setTxtView(lblDireccionActual);
                          asyncTaskGeolocalizacion.setLatLng(new LatLng(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude));
                          asyncTaskGeolocalizacion.execute();
                      } catch (Exception ex) {}
                  } else if (lblDireccionActual != null && lblDireccionActual.getText().toString().toLowerCase().equals("buscando...")) {
                      try {
                          asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                          asyncTaskGeolocalizacion.setTxtView(lblDireccionActual);
                          asyncTaskGeolocalizacion.setLatLng(new LatLng(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude));
                          asyncTaskGeolocalizacion.execute();
                      } catch (Exception ex) {}
                  }
                  // Falls back to "Servicio cerca." when geocoding gave neither a sub-locality nor
                  // a locality.
                  if (txtSectorTemp == null) txtSectorTemp = "Servicio cerca.";
              } catch (Exception e) {
                  try {
                      if (txtSectorTemp == null) txtSectorTemp = "Servicio cerca.";
                      asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                      asyncTaskGeolocalizacion.setTxtView(lblDireccionActual);
                      asyncTaskGeolocalizacion.setLatLng(new LatLng(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude));
                      asyncTaskGeolocalizacion.execute();
                  } catch (Exception ex) {}
              }
          }
    }


    /**
     * Follows the same flow as mostrarDireccionActual but geocodes the origin of the given
     * direccionyDestino instead of the camera target; the map is not moved.
     */
    public void direccionSeleccionada(DireccionyDestino direccionyDestino) {
        if(lblDireccionActual!=null && latLngActual!=null && lyoutDireccion!=null && lyoutDireccion.getVisibility()==LinearLayout.VISIBLE) {
            try {
                txtSectorTemp = null;
                geocoder = new Geocoder(main, Locale.getDefault());
                addresses = geocoder.getFromLocation(direccionyDestino.getLatorigen(), direccionyDestino.getLngOrigen(), 1);

                if (addresses != null && addresses.size() > 0) {
                    address = addresses.get(0);
                    txtDireccionTemp = address.getAddressLine(0);
                    if(txtDireccionTemp.length()>34) txtDireccionTemp = address.getAddressLine(0).substring(0, 34)+"..";
                    lblDireccionActual.setText(txtDireccionTemp);

                    for (int i = 0; i < addresses.size(); i++) {
                        if (addresses.get(i).getSubLocality() != null) txtSectorTemp = addresses.get(i).getSubLocality();
                        else txtSectorTemp = addresses.get(i).getLocality();
                    }
                }
                if (lblDireccionActual != null && lblDireccionActual.getText().toString().toLowerCase().equals("actualizando...")) {
                    try {
                        asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                        asyncTaskGeolocalizacion.setTxtView(lblDireccionActual);
                        asyncTaskGeolocalizacion.setLatLng(new LatLng(direccionyDestino.getLatorigen(), direccionyDestino.getLngOrigen()));
                        asyncTaskGeolocalizacion.execute();
                    } catch (Exception ex) {}
                } else if (lblDireccionActual != null && lblDireccionActual.getText().toString().toLowerCase().equals("Buscando...")) {
                    try {
                        asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                        asyncTaskGeolocalizacion.setTxtView(lblDireccionActual);
                        asyncTaskGeolocalizacion.setLatLng(new LatLng(direccionyDestino.getLatorigen(), direccionyDestino.getLngOrigen()));
                        asyncTaskGeolocalizacion.execute();
                    } catch (Exception ex) {}
                }
                if (txtSectorTemp == null) txtSectorTemp = "Servicio cerca.";
            } catch (Exception e) {
                try {
                    if (txtSectorTemp == null) txtSectorTemp = "Servicio cerca.";
                    asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                    asyncTaskGeolocalizacion.setTxtView(lblDireccionActual);
                    asyncTaskGeolocalizacion.setLatLng(new LatLng(direccionyDestino.getLatorigen(), direccionyDestino.getLngOrigen()));
                    asyncTaskGeolocalizacion.execute();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Applies an Address the user picked as the pickup point. It shows the shortened first line
     * and the sector, also starts the async lookup for the same point, and moves the main camera
     * there at zoom 17; it runs only while the address layout is visible.
     */
    public void ubicacionArecoger(Context thm, Address address){
        if(lblDireccionActual!=null && lyoutDireccion!=null) {
            int visibility = lyoutDireccion.getVisibility();
            try {
                if (visibility == LinearLayout.VISIBLE) {
                    txtSectorTemp = null;
                    if (address != null) {
                        txtDireccionTemp = address.getAddressLine(0);
                        if(txtDireccionTemp.length()>34) txtDireccionTemp = address.getAddressLine(0).substring(0, 34)+"..";
                        lblDireccionActual.setText(txtDireccionTemp);
                        if (address.getSubLocality() != null) txtSectorTemp = address.getSubLocality();
                        else txtSectorTemp = address.getLocality();
                    }

                    try {
                        asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                        asyncTaskGeolocalizacion.setTxtView(lblDireccionActual);
                        asyncTaskGeolocalizacion.setLatLng(new LatLng(address.getLatitude(), address.getLongitude()));
                        asyncTaskGeolocalizacion.execute();
                    } catch (Exception ex) {}

                    if (txtSectorTemp == null) txtSectorTemp = "Servicio cerca.";
                    if (mMap != null) {
                        camPosition = new CameraPosition.Builder().target(new LatLng(address.getLatitude(), address.getLongitude())).zoom(17f).build();
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 100, null);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Applies a picked Address as the destination. It creates draggable marker B with snippet "B"
     * on first use or moves the existing one, fills txtDirDinamica through direccionMarcador
     * (which also requests the route), and centers the destination camera at zoom 17.
     */
    public void ubicacionDestino(Context thm, Address address){
        try {
            txtSectorTemp = null;
            if(address!=null && markerPuntoB==null) {
                //punto B
                markerOptionsPuntoB = new MarkerOptions();
                markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));
                markerPuntoB = mMapDestino.addMarker(markerOptionsPuntoB.position(new LatLng(address.getLatitude(), address.getLongitude())));
                markerPuntoB.setDraggable(true);
                markerPuntoB.setSnippet("B");
                direccionMarcador(new LatLng(address.getLatitude(), address.getLongitude()),null,txtDirDinamica);
            }
            else if(address!=null && markerPuntoB!=null){
                markerPuntoB.setPosition(new LatLng(address.getLatitude(), address.getLongitude()));
                direccionMarcador(new LatLng(address.getLatitude(), address.getLongitude()),null,txtDirDinamica);
            }
            if (mMapDestino != null) {
                camPosition = new CameraPosition.Builder().target(new LatLng(address.getLatitude(), address.getLongitude())).zoom(17f).build();
                mMapDestino.animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 100, null);
            }
        }catch (Exception ex){}
    }

    /**
     * Static access to the main map for code without an instance; it is null until the callback in
     * setMapFragment runs.
     */
    public static GoogleMap getMap(){
        return mMap;
    }

    /**
     * Ends the app from the drawer. It clears the chat, removes saved driver searches and calls
     * salir on the database, sends a state update through Login_Logut, stops the client service
     * and exits the process.
     */
    private void cerrarApp() {
        DataBase dbTemp = null;

        try {

            dbTemp = new DataBase(main);
            dbTemp.abrir();

            // Read before the cleanup calls so the registration id is at hand for the request
            // below.
            taxistaInfo = dbTemp.getTaxista();

            //Si el usuario finaliza las app eliminar de la base de datos los mensajes vistos.
            dbTemp.limpiarChat();
            //Si el usuario finaliza la aplicacion eliminar las unidades del buscador y la configuracion del cliente
            dbTemp.solicitudTaxistaEliminarTodo();

            dbTemp.salir();
        }
        catch (Exception ex){ }
        finally {  try { dbTemp.cerrar();}catch (Exception ex){}}

        try {
            //Si el usuario finaliza la aplicacion debemos setear el estado a 2
            final Login_Logut login_logut = new Login_Logut(new Login(taxistaInfo.getString("id_reg"),"",2,androidID,2));
            login_logut.execute();
        }catch (Exception ex){}


        try {
            stopService(new Intent(main, ServicioCliente.class));
            System.exit(0);
        }
        catch (Exception ex){   }
    }

    /**
     * Redraws an ongoing request from the stored record. It sets idSolicitud and lets the map
     * fragment show the driver panel; unless the stored position state is 2 or 3, it also clears
     * the main map, adds driver and client markers and requests a route. Setting markerTaxista
     * also pauses the nearby-drivers refresh.
     */
    public static void mostrarTaxista(){
        taxista = null;
        //Verificar que si tiene un servicio en curso
        DataBase db =null;
        try {
            db = new DataBase(main);
            db.abrir();
            taxista  = db.getSolicitud();
       }catch(Exception ex){}
        finally {try {db.cerrar();}catch(Exception ee){}}

        //Si hay un servicio en curso mostrar el taxista en el mapa.
        if(taxista!=null) {
            idSolicitud = Integer.parseInt(taxista.getIdServicio());
            mapaPrincipal.desplegarTaxista(taxista);
            if (taxista.getEstadoPosicion() != 2 && taxista.getEstadoPosicion() != 3) {
                //Dibujar la ruta del taxista al cliente
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing wipes the nearby-driver markers and any older route before the
                        // new pair of markers is added.
                        mMap.clear();
                        markerOptionsTaxista = new MarkerOptions();
                        markerOptionsTaxista.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxista_ico));
                        markerTaxista = mMap.addMarker(markerOptionsTaxista.position(new LatLng(taxista.getLat(), taxista.getLng())));

                        //Cliente
                        markerOptionsCliente = new MarkerOptions();
                        markerOptionsCliente.icon(BitmapDescriptorFactory.fromResource(R.drawable.clte_ico));
                        markerCliente = mMap.addMarker(markerOptionsCliente.position(latLngActual));
                        marcarRuta(taxista);
                    }
                });
            }
        }
    }

    /**
     * Shows a request-state message in a single reusable dialog. The dialog is built on the first
     * call, only its text is updated while it stays open, and it is rebuilt after dismissal
     * because onDismiss nulls it. The state is then stored and forwarded to the map fragment; all
     * of this runs on the UI thread, so callers on other threads can use it.
     */
    public static void mostrarEstadoSolicitud(final int estado,final String mensaje) {
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(dialogEstado==null) {
                    xmlViewEstado = main.getLayoutInflater().inflate(R.layout.confirmacion_unica, null);
                    lblEstadoTaxista = (TextView) xmlViewEstado.findViewById(R.id.lblMensaje);
                    lblEstadoTaxista.setText(mensaje);
                    btnAceptarNotificacion = (Button) xmlViewEstado.findViewById(R.id.btnAceptar);
                    btnAceptarNotificacion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogEstado.dismiss();
                        }
                    });
                    dialogEstado = new Dialog(main, R.style.alert_solicitud);
                    dialogEstado.setContentView(xmlViewEstado);
                    dialogEstado.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialogEstado.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dialogEstado.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            dialogEstado = null;
                        }
                    });
                    dialogEstado.setCancelable(false);
                    dialogEstado.show();

                }
                else{if(lblEstadoTaxista!=null) lblEstadoTaxista.setText(mensaje); }
                //Actualizar estado del servicio en base de datos
                DataBase dbTemp = null;
                try {
                    dbTemp = new DataBase(main);
                    dbTemp.abrir();
                    dbTemp.actualizarEstadoSolicitud(estado);
                }catch (Exception ex){}
                finally {try {dbTemp.cerrar();}catch (Exception ee){}}
                // mostrarEstado runs after the store whatever the database outcome, since failures
                // are swallowed above.
                mapaPrincipal.mostrarEstado(estado);
            }
        });
    }

    /**
     * Builds a Distancia from the main map's camera target to the driver's position, as string
     * coordinates, and runs MarcarRuta with main attached.
     */
    public static void marcarRuta(Taxista taxista){
        MarcarRuta marcarRutaTaxista = new MarcarRuta(new Distancia(String.valueOf(mMap.getCameraPosition().target.latitude), String.valueOf(mMap.getCameraPosition().target.longitude), String.valueOf(taxista.getLat()), String.valueOf(taxista.getLng())));
        marcarRutaTaxista.setHomePrincipalCliente(main);
        marcarRutaTaxista.execute();
    }

    /**
     * Draws a green geodesic route on the main map on the UI thread. The earlier line is not
     * removed here, and polyline now points at the new one.
     */
    public static void dibujarRuta(ListaLatLgn listadoLatLgn){
         listaLatLgn = listadoLatLgn;
         main.runOnUiThread(new Runnable() {
             @Override
            public void run() {
                 try {
                     polylineOptions = new PolylineOptions();
                     polylineOptions.addAll(listaLatLgn.getListado());
                     polylineOptions.width(10);
                     polylineOptions.color(Color.rgb(52, 168, 83));
                     polylineOptions.geodesic(true);
                       polyline = mMap.addPolyline(polylineOptions);
                 }catch (Exception ex){ Log.e("ErrorRuta",""+ex.getMessage());}
            }
        });
    }

    /**
     * Draws the A-to-B route on the destination map and fills in distance, time and total. The
     * line held in polyline is removed first; that field is shared with dibujarRuta, so whichever
     * line was drawn last is the one removed. km is in meters: 2340 formats with "#.#" as "2.3
     * km", and 1000 as "1 km".
     */
    public static void dibujarPuntos(ListaLatLgn listadoLatLgn, final int km, final String tiempo, final String total){
        listaLatLgn = listadoLatLgn;
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(polyline!=null){polyline.remove();}
                try {
                    polylineOptions = new PolylineOptions();
                    polylineOptions.addAll(listaLatLgn.getListado());
                    polylineOptions.width(10);
                    polylineOptions.color(Color.rgb(52, 168, 83));
                    polylineOptions.geodesic(true);
                    polyline = mMapDestino.addPolyline(polylineOptions);
                }catch (Exception ex){ Log.e("ErrorRuta",""+ex.getMessage());}

                //Mostrar distancia
                try {
                    df = new DecimalFormat("#.#");
                    txtKm.setText(df.format((km / 1000f))+" km");
                    txtTiempo.setText(tiempo);
                    txtTotal.setText(total);
                }catch (Exception ex){Log.e("EEr",""+ex.getMessage());}
            }
        });
    }

    /**
     * Resets the request id and the driver and client marker references first, which lets the
     * nearby-driver refreshes resume. metodo 1 clears the map, stores estado and clears the chat;
     * metodo 2 opens the relief dialog unless one is already open; any other value only does the
     * reset.
     */
    public static void cancelarServicio(final int estado,int metodo){
        idSolicitud = 0;
        markerCliente = null;
        markerTaxista= null;
        if(metodo==1) {
            //Limpiar los marcadores del taxistas.
            mMap.clear();
            //Actualizar estado del servicio en base de datos
            DataBase db = null;
            try {
                db = new DataBase(main);
                db.abrir();
                db.actualizarEstadoSolicitud(estado);
                db.limpiarChat();
            } catch (Exception ex) {
                Log.e("SerCance",""+ex.getMessage());
            } finally {
                try {
                    db.cerrar();
                } catch (Exception ex) {
                }
            }
        }
        else if(metodo==2) {
            // dialogRelevo is nulled on dismiss, so this test keeps a second prompt from stacking
            // while one is showing.
            if(dialogRelevo==null) {
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any open chat dialog is closed before the map is reset to its default
                        // view.
                        try { if (mapaPrincipal.getDialogChatCliente() != null) {mapaPrincipal.getDialogChatCliente().dismiss(); }} catch (Exception ex) {}
                        mMap.clear();
                        //Mostrar punto de partida de la aplicacion y el marcador del cliente
                        mapaPrincipal.mostrarDefault();
                        viewXmlRelevo = main.getLayoutInflater().inflate(R.layout.confirmacion, null);
                        lblMensajeRelevo = (TextView) viewXmlRelevo.findViewById(R.id.lblMensaje);
                        lblMensajeRelevo.setText("El taxista a solicitado un relevo.");
                        btnAceptarRelevo = (Button) viewXmlRelevo.findViewById(R.id.btnAceptar);
                        btnAceptarRelevo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogRelevo.dismiss();
                                // Accepting re-sends the saved request through solicitarRelevo.
                                solicitarRelevo();
                            }
                        });
                        btnCancelatRelevo = (Button) viewXmlRelevo.findViewById(R.id.btnCancelar);
                        btnCancelatRelevo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogRelevo.dismiss();
                                //Actualizar estado del servicio en base de datos
                                DataBase dbTemp = null;
                                try {
                                    dbTemp = new DataBase(main);
                                    dbTemp.abrir();
                                    // Declining only stores state 8, the same value
                                    // solicitarRelevo writes before re-sending.
                                    dbTemp.actualizarEstadoSolicitud(8);
                                } catch (Exception ex) {
                                } finally {
                                    try {
                                        dbTemp.cerrar();
                                    } catch (Exception ee) {
                                    }
                                }
                            }
                        });
                        dialogRelevo = new Dialog(main, R.style.alert_solicitud);
                        dialogRelevo.setContentView(viewXmlRelevo);
                        dialogRelevo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialogRelevo.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                        dialogRelevo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                dialogRelevo = null;
                            }
                        });
                        dialogRelevo.setCancelable(false);
                        dialogRelevo.show();
                    }
                });
            }
        }
    }

    /**
     * Forwards the fare data to the map fragment for display.
     */
    public static void servicioFinalizado(Tarifario tarifario){
        mapaPrincipal.mostrarTarifario(tarifario);
    }

    /**
     * Stores state 8, then re-sends the map fragment's saved request through ServicioCliente and
     * switches the fragment to the search view; without a saved request only the state changes.
     */
    private static void solicitarRelevo(){
        //Actualizar estado del servicio en base de datos
       DataBase dbTemp = null;
        try {
            dbTemp = new DataBase(main);
            dbTemp.abrir();
            dbTemp.actualizarEstadoSolicitud(8);
        }catch (Exception ex){}
        finally {try {dbTemp.cerrar();}catch (Exception ee){}}
        if(mapaPrincipal.getSolicitud()!=null) {
            ServicioCliente.enviarSolicitud(mapaPrincipal.getSolicitud());
            mapaPrincipal.mostrarBuscador();
        }
    }

    /**
     * Instance-side reset: clears the main map, stores state 11, empties the chat and drops the
     * marker references so nearby drivers are shown again.
     */
    public void limpiarMapa(){
        idSolicitud=0; mMap.clear();
        //Limpiar la informaciones del taxista
        try {
        db = new DataBase(main);
        db.abrir();
        db.actualizarEstadoSolicitud(11);
        db.limpiarChat();
        }catch (Exception ex){}
        finally {try {db.cerrar();}catch (Exception ex){}}
        markerCliente = null;
        markerTaxista= null;
    }

    /**
     * Cancels every notification this app has posted; onResume calls it on each return.
     */
    private static void eliminarNotificaciones(){
        try {
            notificationManager = (NotificationManager) main.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception ex) {}
    }

    /**
     * Replaces the nearby-driver markers on the UI thread, and only when no driver is assigned.
     * Each entry's lat and lng are measured from the main camera target with CalcularDistancia and
     * drawn only within Parametros.getKm(). Entries outside the radius, or that fail to parse,
     * leave null slots in the arrays. The map is cleared only when a previous marker array exists,
     * so the first call draws over whatever is already on the map.
     */
    public void mostrarUnidadesCerca(final JSONArray jsonArray){
        try {
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (markerTaxista == null) {
                        if (markerTaxistas != null) {mMap.clear();}
                        markerOptionsTaxistas = new MarkerOptions[jsonArray.length()];
                        markerTaxistas = new Marker[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                distancia = new Distancia(String.valueOf(mMap.getCameraPosition().target.latitude), String.valueOf(mMap.getCameraPosition().target.longitude), jsonArray.getJSONObject(i).getString("lat"), jsonArray.getJSONObject(i).getString("lng"));
                                if(CalcularDistancia.calcular(distancia)<=Parametros.getKm()) {
                                    markerOptionsTaxistas[i] = new MarkerOptions();
                                    markerOptionsTaxistas[i].icon(BitmapDescriptorFactory.fromResource(R.drawable.taxista_ico));
                                    markerOptionsTaxistas[i].position(new LatLng(Double.parseDouble(jsonArray.getJSONObject(i).getString("lat")), Double.parseDouble(jsonArray.getJSONObject(i).getString("lng"))));
                                    markerTaxistas[i] = mMap.addMarker(markerOptionsTaxistas[i]);
                                }
                            } catch (Exception ex) {}

                        }

                    }
                }
            });
        }catch (Exception ex){}
    }

    /**
     * A new AsyncTaskTaxistaCerca is created and given main on each call, which here means on each
     * camera change without an assigned driver.
     */
    private void taxistasCerca(){
        asyncTaskTaxistaCerca = new AsyncTaskTaxistaCerca();
        asyncTaskTaxistaCerca.setHomePrincipalCliente(main);
        asyncTaskTaxistaCerca.execute();
    }

    /**
     *Mostrar el chat del taxista si el cliente esta chateando
     * */
    public static void mostrarChat(int tipo, MensajesChat mensajeChat){
        // Only tipo 2 is forwarded to the map fragment's chat; other values are ignored.
        if(tipo==2){
            mapaPrincipal.chatTaxista(mensajeChat);
        }
    }

    /**
     *Reenviar solicitud
     * */
    public void reenvio(Solicitud solicitud){
        // Returns to the map section before re-sending the request, so the search view is shown on
        // the fragment that is actually displayed.
        try {
            MostrarFragment(R.id.menu_seccion_1, "Inicio");
            ServicioCliente.enviarSolicitud(solicitud);
            mapaPrincipal.mostrarBuscador();
        }catch (Exception ex){ }
    }

    /**
     *Eliminar los mensajes si el cliente esta conectado y lo esta viendo.
     * */
    public static void visto(int unidad){
          mapaPrincipal.visto(unidad);
    }

    /*
    * obtener datos*/

   public static HomePrincipalCliente getHomePrincipal(){
        // Returns the last created instance; null before any onCreate.
        return main;
    }


    public static String getTxtSectorTemp() {
        return txtSectorTemp;
    }

    public static void setTxtSectorTemp(String txtSectorTemp) {
        HomePrincipalCliente.txtSectorTemp = txtSectorTemp;
    }

    public static boolean isMinimizada() {
        return minimizada;
    }

    public static boolean isMapPresionado() {
        return mapPresionado;
    }

    public Dialog getDialogEstado(){
        return dialogEstado;
    }

    public static void setMapPresionado(boolean mapPresionado) {
        HomePrincipalCliente.mapPresionado = mapPresionado;
    }

    public static int getIdSolicitud() {
        return idSolicitud;
    }

    public static void setIdSolicitud(int idSolicitud) {
        HomePrincipalCliente.idSolicitud = idSolicitud;
    }

    public void setDireccionyDestino(DireccionyDestino direccionyDestino) {
    }

    /**########## Fragment principal destino ##########*/

    public void mostrarDestino(){
        // Swaps the destination-picking fragment into content_frame with the tag "001";
        // posicionActual is left unchanged.
        try {
            mapaPrincipalClienteDestino = new MapaPrincipalClienteDestino();
            mapaPrincipalClienteDestino.setHomePrincipalCliente(main);
            seleccion = "001";
            bienvenidaFragment = new BienvenidaFragment();
            fragment = mapaPrincipalClienteDestino;
            mostrarVentana = true;
            fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, seleccion).commit();
        }catch (Exception ex){}
    }

    /**
     * Returns to the map section. Clearing the destination map and nulling both markers and their
     * options makes the next destination session start from scratch.
     */
    public void volver(){
        MostrarFragment(R.id.menu_seccion_1, "Inicio");
       if(mMapDestino!=null) {
           mMapDestino.clear();
           markerOptionsPuntoA=null;
           markerPuntoA=null;
           markerOptionsPuntoB=null;
           markerPuntoB=null;
       }
    }

    /**
     * Reverse-geocodes one point into lblTemporal or, when that is null, into editTemp, shortening
     * to 34 characters plus "..". An empty first line falls back to AsyncTaskGeolocalizacion for
     * the same target. Then, whenever marker B exists, a MarcarPuntos request from A to B is sent,
     * so every move of A or B asks for a new route.
     */
    private void direccionMarcador(LatLng latLng,TextView lblTemporal, AutoCompleteTextView editTemp){
           // Reset first so a failed or empty geocode leaves an empty string, not a stale address.
           txtDireccionTemp="";
        try {
            geocoderPuntos = new Geocoder(main, Locale.getDefault());
            addressesPuntos = geocoderPuntos.getFromLocation(latLng.latitude,latLng.longitude, 1);
            if (addressesPuntos != null && addressesPuntos.size() > 0) {
                addressPuntos = addressesPuntos.get(0);
                txtDireccionTemp = addressPuntos.getAddressLine(0);
                if(txtDireccionTemp.length()>34) txtDireccionTemp = addressPuntos.getAddressLine(0).substring(0, 34)+"..";
                if(lblTemporal!=null) {
                    if(!txtDireccionTemp.equals("")) {
                        lblTemporal.setText(txtDireccionTemp);
                    }else{
                        try{
                            asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                            asyncTaskGeolocalizacion.setTxtView(lblTemporal);
                            asyncTaskGeolocalizacion.setLatLng(latLng);
                            asyncTaskGeolocalizacion.execute();
                        }catch (Exception ex){}
                    }
                }else {
                    if(!txtDireccionTemp.equals("")) {
                        editTemp.setText(txtDireccionTemp);
                    }else{
                        try{
                            asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                            asyncTaskGeolocalizacion.setEditText(editTemp);
                            asyncTaskGeolocalizacion.setLatLng(latLng);
                            asyncTaskGeolocalizacion.execute();
                        }catch (Exception ex){}

                    }
                }
            }
        }catch (Exception ex){ex.printStackTrace();}
        //Generar linea
        if(markerPuntoB!=null){
            try {
                // Marker A is read as well; if it is missing, the exception is swallowed and no
                // route is requested.
                MarcarPuntos marcarRutaTaxista = new MarcarPuntos(new Distancia(String.valueOf(markerPuntoA.getPosition().latitude), String.valueOf(markerPuntoA.getPosition().longitude), String.valueOf(markerPuntoB.getPosition().latitude), String.valueOf(markerPuntoB.getPosition().longitude)));
                marcarRutaTaxista.setHomePrincipalCliente(main);
                marcarRutaTaxista.execute();
            }catch (Exception ex){}
        }
    }

    /**
     * The positions are read before volver, because volver nulls markerPuntoA and markerPuntoB.
     * The pair is kept in direccionyDestino for the next main-map onMapReady and passed to the map
     * fragment before solicitar(2).
     */
    public void solicitarDestino(){
        direccionyDestino = new DireccionyDestino(markerPuntoA.getPosition().latitude, markerPuntoA.getPosition().longitude, markerPuntoB.getPosition().latitude, markerPuntoB.getPosition().longitude);
        volver();
        mapaPrincipal.setDireccionyDestino(direccionyDestino);
        mapaPrincipal.solicitar(2);
    }

    /**
     * Runs on the initMap looper thread. handleMessage loops while correrInt is true; each pass
     * posts a UI-thread check and sleeps 5 seconds. The first pass with no map looks up
     * mapPrincipal once; once mMap is set after that lookup, the flag drops and finInitMap quits
     * the looper.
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
                    while (correrInt) {
                        // The checks run on the UI thread because fragments and the GoogleMap are
                        // accessed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                 try {
                                     Log.e("Mapa1","Si");
                                     if ((mMap == null) && !intMapIniciado) {
                                         Log.e("Mapa1","Entro");
                                         intMapIniciado=true;
                                         mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapPrincipal));
                                     }
                                 }catch (Exception ex){Log.e("Mapa1",""+ex.getMessage());return;}

                                try {
                                    // finInitMap interrupts the sleeping thread, so the loop sees
                                    // correrInt false without waiting out the full 5 seconds.
                                    if(mMap!=null && intMapIniciado){correrInt=false;finInitMap();Log.e("Mapa","Fin"); }
                                }catch (Exception ex){}
                            }
                        });
                       /**dormir el hilo*/
                        try {Thread.sleep(5000);}catch(Exception ex){}
                    }
                }catch (Exception ex){Log.e("Error",""+ex.getMessage());
                }
            }
        }
    }
}
