/*
 * Loads a client's past requests, shows them as tappable rows and lets the client send one again.
 * onCreateView reads the client id from the local DataBase, shows a progress dialog and starts a
 * HistoricoCliente task that is given the id and this fragment. mostrarHistorial takes the
 * resulting JSONArray, closes the progress dialog and builds the rows on the UI thread. Tapping a
 * row opens a detail dialog through reSolicitar, its resend button opens a confirmation through
 * confirmar, and accepting builds a Solicitud and passes it to the host activity's reenvio. Each
 * dialog field is set back to null in its dismiss listener, so a null field means that dialog is
 * closed.
 */
package com.dratato.tlopezvega;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import control.CargarImagen;
import control.Parametros;

import modelo.DataBase;
import modelo.Solicitud;

import org.json.JSONArray;
import org.json.JSONObject;

import server.HistoricoCliente;

public class HistorialClienteFragment extends Fragment {
    private LinearLayout mainLayout;
    /**
     * One row per history record, indexed like listado; mostrarHistorial also reads a null array
     * as "nothing shown yet" and then adds the "Sin historial." placeholder.
     */
    private LinearLayout[] lyoutHistorial;
    /**
     * Row parameters are full width with 5 px margins on every side; marginFecha gives each label
     * a 5 px right margin only.
     */
    private LinearLayout.LayoutParams params;
    private LinearLayout.LayoutParams marginFecha;
    private HomePrincipalCliente homePrincipalCliente;
    private TextView[] lblFecha;
    private TextView[] lblSector;
    private CargarImagen cargarImagenFoto;

    //Progress Dialog
    private ProgressDialog cargando;

    //Data
    private DataBase db;
    /**
     * Client id from the local DataBase; it stays "" if that read throws, and is passed as-is to
     * HistoricoCliente.
     */
    private String id="";
    private HistoricoCliente historicoCliente;
    private int cantidad;

    //Temp
    private JSONArray listado;
    /**
     * Record currently being turned into a row; this shared field is overwritten on each loop
     * pass, so it only holds meaning inside the loop.
     */
    private JSONObject jsRegistro;
    /**
     * Record captured when the confirmation dialog is built; the accept handler reads it later, at
     * click time.
     */
    private JSONObject jsonSolicitud;
    /**
     * Detail dialog; it is non-null only while open, because its dismiss listener nulls it and
     * reSolicitar builds a new one only when it is null.
     */
    private Dialog dialogTemp;
    private View viewTemp;
    private TextView lblId;
    private TextView lblFechaDet;
    private TextView lblHora;
    private TextView lblDireccion;
    private TextView lblDestino;
    private TextView lblEstado;
    private TextView lblNombre;
    private ImageView imgFoto;
    private ImageView star1,star2,star3,star4,star5;
    private ImageView imgClose;
    private Button btnReenviar;
    private Solicitud solicitud;

    //Area de confirmacion de solicitud
    private Dialog dialogReenvio;
    private View viewPedir;
    private TextView lblMensaje;
    private Button btnSi,btnNo;
    /**
     * Index in listado of the last tapped row, taken from the row's view id; the resend button
     * uses it to fetch the record again.
     */
    private int regSeleccionado;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.historial_solicitud, container, false);
        mainLayout = (LinearLayout) rootView.findViewById(R.id.infoHistorial);

        //obtener id de cliente.
        try{
            // homePrincipalCliente is the Context here and for the progress dialog below, so
            // setHomePrincipalCliente must run before this view is created.
            db = new DataBase(homePrincipalCliente);
            db.abrir();
            id = db.getIdUsuario();
        }catch(Exception e){

        }finally{
            // cerrar is tried even when abrir or the read failed; its own failure is ignored so
            // view creation carries on.
            try{
                db.cerrar();
            }catch(Exception e){}
        }

        cargando = new ProgressDialog(homePrincipalCliente);
        cargando.setMessage("Cargando...");
        // Nulling the field on dismiss lets mostrarHistorial and getCargando tell whether the
        // dialog is still up.
        cargando.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cargando = null;
            }
        });
        // Not cancelable, so the user cannot close it; it stays until code dismisses it, as
        // mostrarHistorial does.
        cargando.setCancelable(false);
        try{
            cargando.show();
        }catch (Exception e){
            Log.e("Err",""+e.getMessage());
        }

        try{
            // The task gets this fragment so it has a way to hand results back; any exception
            // while creating or starting it is ignored.
            historicoCliente = new HistoricoCliente(id);
            historicoCliente.setHistorialClienteFragment(this);
            historicoCliente.execute();
        }catch(Exception e){

        }
        return rootView;
    }
    /**
     * Renders the history records. Every view change is posted with runOnUiThread, so it can be
     * called off the UI thread. A record missing a key is skipped silently, and a null or empty
     * array yields a single "Sin historial." row.
     */
    public void mostrarHistorial(final JSONArray listado){
        // Checked on the calling thread, while the dismiss itself runs later on the UI thread.
        if(cargando!=null){
            homePrincipalCliente.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cargando.dismiss();
                }
            });
        }
        // Kept so the row click handlers and the resend button can fetch records by index.
        this.listado = listado;
        marginFecha = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        marginFecha.setMargins(0, 0, 5, 0);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 5);
        //Si existen registros
        if(listado!=null && listado.length()>0){
            // The arrays are allocated here, before the posted Runnable runs, so the null check on
            // lyoutHistorial below already sees them and skips the placeholder.
            lyoutHistorial = new LinearLayout[listado.length()];
            lblFecha = new TextView[listado.length()];
            lblSector = new TextView[listado.length()];
            //Listado of information
            homePrincipalCliente.runOnUiThread(new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void run() {
                    for(int i=0;i<listado.length();i++){
                        try{
                            jsRegistro = listado.getJSONObject(i);
                            lyoutHistorial[i] = new LinearLayout(homePrincipalCliente);
                            // The row id is its index in listado, and the click handler reads it
                            // back with view.getId(): the third row has id 2 and opens
                            // listado.getJSONObject(2).
                            lyoutHistorial[i].setId(i);
                            lyoutHistorial[i].setLayoutParams(params);
                            lyoutHistorial[i].setOrientation(LinearLayout.VERTICAL);
                            lyoutHistorial[i].setGravity(Gravity.CENTER);
                            lyoutHistorial[i].setPadding(0,5,0,5);
                            // setBackground needs API 16, which is why run carries the JELLY_BEAN
                            // TargetApi annotation.
                            lyoutHistorial[i].setBackground(getResources().getDrawable(R.drawable.styles_cuadro_registros));
                            lyoutHistorial[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try{
                                        reSolicitar(listado.getJSONObject(view.getId()),view.getId());
                                    }catch (Exception e){

                                    }
                                }
                            });


                            //Fecha
                            lblFecha[i] = new TextView(homePrincipalCliente);
                            lblFecha[i].setLayoutParams(marginFecha);
                            // Shows fecha and hora joined by a space; a missing key throws before
                            // addView, so that record gets no row at all.
                            lblFecha[i].setText(jsRegistro.getString("fecha") + " " + jsRegistro.getString("hora"));
                            lyoutHistorial[i].addView(lblFecha[i]);

                            //Sector
                            lblSector[i] = new TextView(homePrincipalCliente);
                            lblSector[i].setLayoutParams(marginFecha);
                            lblSector[i].setTypeface(Typeface.DEFAULT_BOLD);
                            lblSector[i].setText(jsRegistro.getString("direccion") + ". " + jsRegistro.getString("sector"));
                            lyoutHistorial[i].addView(lblSector[i]);

                            // The row is added to the screen only after both labels are filled.
                            mainLayout.addView(lyoutHistorial[i]);

                        }catch(Exception e){

                        }
                    }
                }
            });
        }
        // Null only when no records arrived and no earlier call allocated rows; a later call with
        // an empty array after a filled one adds no placeholder.
        if(lyoutHistorial==null){
            homePrincipalCliente.runOnUiThread(new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void run() {
                    lyoutHistorial = new LinearLayout[1];
                    lyoutHistorial[0] = new LinearLayout(homePrincipalCliente);
                    lyoutHistorial[0].setGravity(Gravity.CENTER);
                    lyoutHistorial[0].setLayoutParams(params);
                    lyoutHistorial[0].setOrientation(LinearLayout.VERTICAL);

                    lblFecha = new TextView[1];
                    lblFecha[0] = new TextView(homePrincipalCliente);
                    lblFecha[0].setText("Sin historial.");
                    lyoutHistorial[0].addView(lblFecha[0]);
                    mainLayout.addView(lyoutHistorial[0]);
                }
            });
        }
    }

    /**
     * Shows the detail dialog for one record. If that dialog is already open, only regSeleccionado
     * is updated.
     */
    private void reSolicitar(JSONObject solicitud,int idListado){
        regSeleccionado = idListado;
        try {
            if (dialogTemp == null) {

                dialogTemp = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                LayoutInflater inflater = this.homePrincipalCliente.getLayoutInflater();
                viewTemp = inflater.inflate(R.layout.historial_detalle, null);

                lblId = (TextView) viewTemp.findViewById(R.id.txtId);
                lblId.setText(solicitud.getString("id"));

                lblFechaDet = (TextView) viewTemp.findViewById(R.id.txtFecha);
                lblFechaDet.setText(solicitud.getString("fecha"));

                lblHora = (TextView) viewTemp.findViewById(R.id.txtHora);
                lblHora.setText(solicitud.getString("hora"));

                lblDireccion = (TextView) viewTemp.findViewById(R.id.txtUbicacion);
                lblDireccion.setText(solicitud.getString("direccion") + " " + solicitud.getString("sector"));

                lblDestino = (TextView) viewTemp.findViewById(R.id.txtDestino);
                // The destination text is set only when direccion_final is non-empty; otherwise
                // the layout's own text stays.
                if (!solicitud.getString("direccion_final").equals("")) {
                    lblDestino.setText(solicitud.getString("direccion_final") + " " + solicitud.getString("sector_final")+".");
                }

                lblEstado = (TextView) viewTemp.findViewById(R.id.txtEstado);
                lblEstado.setText(solicitud.getString("estado"));

                imgClose = (ImageView) viewTemp.findViewById(R.id.btnClose);
                imgClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogTemp.dismiss();
                    }
                });

                lblNombre = (TextView) viewTemp.findViewById(R.id.txtNombre);
                lblNombre.setText(solicitud.getString("nombre_taxista"));

                imgFoto = (ImageView) viewTemp.findViewById(R.id.imgFoto);
                // The photo URL is the base from Parametros plus the record's foto value, loaded
                // by a CargarImagen started with execute and not awaited here.
                cargarImagenFoto = new CargarImagen(imgFoto);
                cargarImagenFoto.execute(Parametros.getUrlImagen()+solicitud.getString("foto"));

                btnReenviar = (Button) viewTemp.findViewById(R.id.btnReenvioSolicitud);
                btnReenviar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            // Looks the record up again through regSeleccionado rather than the
                            // solicitud argument; both point at the same entry because
                            // regSeleccionado came from the tapped row's id.
                            confirmar(listado.getJSONObject(regSeleccionado));
                        }catch (Exception e){

                        }
                    }
                });

                // The ranking picks which star images change. A ranking of 0 swaps star1 to
                // star_bk_ico. Rankings 2 to 5 set star2 up to that star to start_ico, so 3
                // changes star2 and star3. Star1 is untouched for 2 to 5, and any other value,
                // including 1, leaves every star as the layout defines it.
                switch(solicitud.getInt("ranking")){
                    case 0:
                        star1 = (ImageView) viewTemp.findViewById(R.id.star1);
                        star1.setImageDrawable(getResources().getDrawable(R.drawable.star_bk_ico));
                        break;
                    case 2:
                        star2 = (ImageView) viewTemp.findViewById(R.id.star2);
                        star2.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                        break;
                    case 3:
                        star2 = (ImageView) viewTemp.findViewById(R.id.star2);
                        star2.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                        star3 = (ImageView) viewTemp.findViewById(R.id.star3);
                        star3.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                        break;
                    case 4:
                        star2 = (ImageView) viewTemp.findViewById(R.id.star2);
                        star2.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                        star3 = (ImageView) viewTemp.findViewById(R.id.star3);
                        star3.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                        star4 = (ImageView) viewTemp.findViewById(R.id.star4);
                        star4.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                        break;
                    case 5:
                        star2 = (ImageView) viewTemp.findViewById(R.id.star2);
                        star2.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                        star3 = (ImageView) viewTemp.findViewById(R.id.star3);
                        star3.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                        star4 = (ImageView) viewTemp.findViewById(R.id.star4);
                        star4.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                        star5 = (ImageView) viewTemp.findViewById(R.id.star5);
                        star5.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                        break;
                }
                dialogTemp.setContentView(viewTemp);
                dialogTemp.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialogTemp = null;
                    }
                });
                // A transparent window background lets only the inflated layout's drawing show;
                // the animation style applies to the dialog window.
                dialogTemp.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialogTemp.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                dialogTemp.show();
            }
        }catch(Exception e){
            Log.e("ListadoErrRE",""+e.getMessage());
        }
    }
    /**
     * Asks before resending; like reSolicitar, it does nothing while its own dialog is already
     * open.
     */
    private void confirmar(JSONObject jsonSol){
        if(dialogReenvio==null){
            jsonSolicitud = jsonSol;
            dialogReenvio = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
            LayoutInflater inflater = this.homePrincipalCliente.getLayoutInflater();
            viewPedir = inflater.inflate(R.layout.confirmacion, null);
            lblMensaje = (TextView) viewPedir.findViewById(R.id.lblMensaje);
            lblMensaje.setText("Solicitar nuevamente.");

            btnSi = (Button) viewPedir.findViewById(R.id.btnAceptar);
            btnSi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The detail dialog, if still open, closes along with the confirmation before
                    // the request is rebuilt, so both close even if reading the record then fails.
                    if(dialogTemp!=null){
                        dialogTemp.dismiss();
                    }
                    dialogReenvio.dismiss();
                    try {
                        // Rebuilds a Solicitud only from the stored record's direccion, sector,
                        // vehiculo, cant_pasajeros, lat_s and lng_s, with "" as the second
                        // constructor argument. A missing key is logged under "Re" and reenvio is
                        // not called.
                        solicitud = new Solicitud(jsonSolicitud.getString("direccion"), "");
                        solicitud.setSector(jsonSolicitud.getString("sector"));
                        solicitud.setTipoVehiculo(jsonSolicitud.getString("vehiculo"));
                        solicitud.setCantidadMini(jsonSolicitud.getString("cant_pasajeros"));
                        solicitud.setLat(jsonSolicitud.getString("lat_s"));
                        solicitud.setLng(jsonSolicitud.getString("lng_s"));
                        homePrincipalCliente.reenvio(solicitud);
                    }catch (Exception e){
                        Log.e("Re",""+e.getMessage());
                    }

                }
            });

            btnNo = (Button) viewPedir.findViewById(R.id.btnCancelar);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogReenvio.dismiss();
                }
            });

            dialogReenvio.setContentView(viewPedir);
            dialogReenvio.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Reset so the next tap on resend builds a fresh dialog holding the record
                    // chosen at that moment.
                    dialogReenvio = null;
                }
            });
            dialogReenvio.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogReenvio.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialogReenvio.show();
        }
    }
    /**
     * Host activity, used as the Context for dialogs and views, as the runner for runOnUiThread
     * and as the receiver of reenvio; it must be set before onCreateView.
     */
    public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente) {
        this.homePrincipalCliente = homePrincipalCliente;
    }

    /**
     * Returns the progress dialog, or null before onCreateView and once it has been dismissed.
     */
    public ProgressDialog getCargando() {
        return cargando;
    }


}
