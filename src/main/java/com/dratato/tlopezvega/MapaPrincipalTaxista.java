/*
 * Drives the taxi driver's main map screen through three phases of a service: idle (address bar
 * and location button), accepted (client data with call, arrival and navigation buttons) and
 * aboard (start and end trip buttons). Most action buttons go through mesanjeDeNotificacion, which
 * shows a confirmation dialog and, on accept, dispatches an integer action code. Each handler
 * changes panel visibility, updates the local DataBase and calls static Servicio methods. The host
 * activity must be injected with setHomePrincipalTaxista before onCreateView, because it is the
 * Context for every dialog, database and toast, and it receives the map fragments and callbacks.
 * Static rootView and dialog fields outlive a fragment instance, and each dialog field is reset to
 * null by its own dismiss listener.
 */
package com.dratato.tlopezvega;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import control.TouchableWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import modelo.Cliente;
import modelo.DataBase;
import modelo.MensajesChat;
import modelo.Tarifario;

import org.json.JSONObject;

import servicio.Servicio;

/**
 * View fields are rebound each time a layout is inflated, and click handlers read them when
 * clicked, so they always refer to the most recently inflated views.
 */
public class MapaPrincipalTaxista extends Fragment {
    //Obejtos.
    private HomePrincipalTaxista homePrincipalTaxista;
    /**
     * Child map fragments looked up by id: the main map handed to the host in onCreateView, and
     * the route map handed to the host with the trip summary.
     */
    private Fragment mapa, mapaRecorrido;
    /**
     * Container returned as this fragment's view; rootView is added to it as a child and it is
     * given the host through setHomePrincipal.
     */
    public TouchableWrapper mTouchView;
    /**
     * Scratch holder for the current parent of a view about to be replaced; a view still attached
     * to a parent is detached before a new one is inflated.
     */
    private ViewGroup parent;
    /**
     * Last inflated confirmation and "more" menu layouts, kept only so they can be detached before
     * the next inflation.
     */
    private View viewXmlConfirmacion, viewXmlMasBtn;
    private FloatingActionButton btnUbicacion, btnEstoyAqui, btnNavegacionAceptado, btnNavegacionAbordo, btnllamar;
    /**
     * Set per message in enviarChat; one timestamp is formatted twice, as a full date-time for the
     * server and as a 12-hour time for display.
     */
    private Date fecha;
    private SimpleDateFormat sdfFecha, sdfHora;
    /**
     * Payload built by enviarChat and passed to Servicio.enviarChat.
     */
    private JSONObject jsonChatEnviar;
    /**
     * Navigation URI and intent rebuilt on each call to navegacionAceptado or navegacionAbordo.
     */
    private Uri gmmIntentUri;
    private Intent mapIntent;
    /**
     * Inflater captured in onCreateView and reused later to inflate every dialog layout.
     */
    protected LayoutInflater padre;
    /**
     * Container captured in onCreateView; passed as the parent to each later inflate call with
     * attachToRoot false, so it only supplies layout params.
     */
    protected ViewGroup viewGroupPadre;
    /**
     * Current request, loaded from the database by mostrarLoutAceptado; the call, navigation and
     * relevo handlers do nothing while it is null, and chat sending reads its id.
     */
    private Cliente cliente;

    //Layout
    private LinearLayout loutDireccion, lyoutTempEnviado, lyoutTempRecibido, lyoutEnvidado, lyoutRecibido, lyoutMainMsgs, lyoutDirecionAbordado, lyoutParada;
    /**
     * Layout params for chat bubbles; mostrarChat builds new objects for every message rather than
     * sharing one.
     */
    private LinearLayout.LayoutParams lpChatEnviado, lpChatRecibido, lpHoraEnviado, lpHoraRecibido, lpMensajeEnviado, lpMensajeRecibido;
    /**
     * Panels for the accepted and aboard states, switched on and off by the state methods below.
     */
    private RelativeLayout lyoutAceptado, lyoutAbordado;
    /**
     * Static so the inflated view survives a recreated fragment; onCreateView detaches the old one
     * from its previous container before inflating a new one.
     */
    private static View rootView;
    /**
     * imgConexion is the connection dot recolored by conexion; imgCerrar closes the chat dialog.
     */
    private ImageView imgClose, imgCerrar, imgConexion;
    /**
     * Buttons of the shared confirmation dialog, rebound on each inflation.
     */
    private Button btnAceptarTemp, btnCancelarTemp;
    private Button btnInicialViaje, btnTerminarViaje, btnChat, btnRelevo, btnChatOperador, btnOpLlamar, btnLlamarClte,
            btnChatClteOp, btnLlamarClteOp, btnEstadoAceptado, btnChatOp, btnAceptarServicioTermniado;
    /**
     * imgBntEnviarChat sends the chat text; the two "more" buttons open the menu for the accepted
     * or aboard state.
     */
    private ImageButton btnEnviarChat, btnMasAceptado, btnMasAbordado;
    /**
     * A non-null value means that dialog is currently showing; the dismiss listener sets it back
     * to null, which allows it to be built again.
     */
    private Dialog dialogServicioTerminado, dialogChatCliente;
    /**
     * Static, so the "only one at a time" null check spans fragment instances; both are reset to
     * null in their dismiss listeners.
     */
    private static Dialog dialogConfirmar, dialogBtnMas;
    /**
     * Last inflated trip summary and chat layouts, detached from any old parent before
     * re-inflation.
     */
    private View xmlServicioTerminado, xmlChatCliente;
    private TextView lblFechaTerminado, txtKm, txtIncluido, lblMontoTerminado, lblHoraTempEnviado,
            lblMsgTempEnviado, lblHoraTempRecibido, lblMsgTempRecibido;
    private TextView lblDireccion, lblDireccionAbordado, lblCliente, lblMensaje, lblMensajeEnviado, lblHoraEnviado, lblMensajeRecibido, lblHoraRecibido;
    /**
     * Chat input field and the scroll view that wraps the message list.
     */
    private EditText txtChat;
    private ScrollView svChat;

    //Variables.
    private ArrayList<MensajesChat> mensajesChats;
    /**
     * Last message sent from this device, created in enviarChat with type 1.
     */
    private MensajesChat mensajeChat;
    
    /**
     * Inflates the map screen, binds the idle, accepted and aboard controls, wraps everything in a
     * TouchableWrapper and returns that wrapper. Each block has its own try, so a failed lookup
     * stops only the rest of that block while later blocks still run. The host must already be
     * set, since the wrapper, the address bar handoff and map registration all call it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //recibe los parametros para mostrar las vistas.
        padre = inflater;
        // Kept for the dialogs built later by mostrarBtnMas*, mesanjeDeNotificacion,
        // mostrarTarifario and chatCliente.
        viewGroupPadre = container;

        // A rootView from an earlier instance may still be attached to its old container; it is
        // removed before the field is replaced.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // Inflate the layout for this fragment
        try {
            // attachToRoot is false because the TouchableWrapper adds rootView as its child
            // further down.
            rootView = inflater.inflate(R.layout.mapa_principal_taxista, container, false);
        } catch (Exception e) {
        }
        try{
            // The dot is set to green as soon as the screen is built.
            imgConexion = (ImageView) rootView.findViewById(R.id.imgConexion);
            conexion(true);
        }catch (Exception e){

        }
        try {
            loutDireccion = (LinearLayout) rootView.findViewById(R.id.lyoutDirecion);

            lblDireccion = (TextView) rootView.findViewById(R.id.lblPreDirecion);

            btnUbicacion = (FloatingActionButton) rootView.findViewById(R.id.btnUbicacionActual);
            // Recenters the map on the driver's position through the host, without confirmation.
            btnUbicacion.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    homePrincipalTaxista.miUbicacion();
                }
            });
        } catch (Exception e) {
        }

        try {
            lyoutAceptado = (RelativeLayout) rootView.findViewById(R.id.lyoutAceptado);
            lblDireccionAbordado = (TextView) rootView.findViewById(R.id.lblPreDirecionRecibido);
            lblCliente = (TextView) rootView.findViewById(R.id.lblCliente);

            // The accepted-state buttons below ask for confirmation first; each int is the action
            // code later handled in mesanjeDeNotificacion (1 boards the passenger, 4 calls the
            // client, 5 navigates to the pickup).
            btnEstadoAceptado = (Button) rootView.findViewById(R.id.btnEstatusTaxistaAbordar);
            btnEstadoAceptado.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mesanjeDeNotificacion("Pasajero abordo", 1);
                }
            });

            btnMasAceptado = (ImageButton) rootView.findViewById(R.id.btnMasAceptado);
            btnMasAceptado.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mostrarBtnMasAceptado();
                }
            });

            // The arrival notice goes out immediately, with no confirmation dialog.
            btnEstoyAqui = (FloatingActionButton) rootView.findViewById(R.id.btnEstoyAqui);
            btnEstoyAqui.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    notificarLlegada();
                }
            });

            btnllamar = (FloatingActionButton) rootView.findViewById(R.id.btnLlamarOperador);
            btnllamar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mesanjeDeNotificacion("Llamar cliente", 4);
                }
            });

            btnNavegacionAceptado = (FloatingActionButton) rootView.findViewById(R.id.btnNavegacionAceptado);
            btnNavegacionAceptado.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mesanjeDeNotificacion("Saber como llegar", 5);
                }
            });
        } catch (Exception e) {
        }

        try {
            lyoutDirecionAbordado = (LinearLayout) rootView.findViewById(R.id.lyoutDirecionAbordado);
            lyoutAbordado = (RelativeLayout) rootView.findViewById(R.id.lyoutAbordado);

            // Aboard-state buttons: code 2 starts the trip, 3 ends it and 6 navigates to the
            // destination, all through the confirmation dialog.
            btnInicialViaje = (Button) rootView.findViewById(R.id.btnEstatusTaxistaInicialViaje);
            btnInicialViaje.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mesanjeDeNotificacion("Inicial viaje", 2);
                }
            });


            btnTerminarViaje = (Button) rootView.findViewById(R.id.btnEstatusTaxistaTerminar);
            btnTerminarViaje.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mesanjeDeNotificacion("Viaje terminado", 3);
                }
            });

            btnMasAbordado = (ImageButton) rootView.findViewById(R.id.btnMasAbordado);
            btnMasAbordado.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mostrarBtnMasAbordado();
                }
            });

            btnNavegacionAbordo = (FloatingActionButton) rootView.findViewById(R.id.btnNavegacionAbordo);
            btnNavegacionAbordo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mesanjeDeNotificacion("Saber como llegar", 6);
                }
            });
        } catch (Exception e) {
        }

        try {
            // The wrapper takes the host as its Context; rootView becomes its child, and the
            // wrapper, not rootView, is what the fragment displays.
            mTouchView = new TouchableWrapper(homePrincipalTaxista);
            mTouchView.setHomePrincipal(homePrincipalTaxista);
            mTouchView.addView(rootView);
        } catch (Exception e) {
        }

        try {
            // Gives the host the idle address bar and its label so the host can show the current
            // address there.
            homePrincipalTaxista.setLyoutDireccion(loutDireccion);
            homePrincipalTaxista.setLblDireccionActual(lblDireccion);

            // The main map is a child fragment declared in the layout; it is passed to the host
            // only when the child fragment manager finds it.
            if (getChildFragmentManager().findFragmentById(R.id.mapPrincipal) !=
                    null) {
                mapa = getChildFragmentManager().findFragmentById(R.id.mapPrincipal);
                if (homePrincipalTaxista != null)
                    homePrincipalTaxista.setMapFragment(mapa);
            }
        } catch (Exception e) {
        }

        // Returned even when inflation or binding partly failed, since every failure above is
        // caught.
        return mTouchView;
    }

    /**
     * Switches to the accepted state and loads the current request into cliente, showing its
     * address with the detail on a second line, and the client's name. If the database read
     * throws, cliente keeps its earlier value and the labels are left as they were; without a host
     * nothing is loaded.
     */
    public void mostrarLoutAceptado() {
        loutDireccion.setVisibility(View.INVISIBLE);
        lyoutAceptado.setVisibility(View.VISIBLE);
        btnUbicacion.setVisibility(View.INVISIBLE);

        if(homePrincipalTaxista != null){
            try{
                // The database is opened and closed around a single read.
                DataBase tempDb = new DataBase(homePrincipalTaxista);
                tempDb.abrir();
                cliente = tempDb.getSolicitudDeTaxista();
                tempDb.cerrar();
            }catch (Exception e){
                
            }

            // A null request leaves both labels unchanged.
            if(cliente != null){
                lblDireccionAbordado.setText(cliente.getDireccion() + "\n" +
                        cliente.getDetalle());
                lblCliente.setText(cliente.getNombre());
            }
        }
    }

    /**
     * Shows the accepted-state "more" menu unless a menu is already showing. Most entries close
     * the menu and then ask for confirmation (operator chat 9, relevo 7, call base 8, call client
     * 4); the client chat entry opens chatCliente, which closes the menu itself.
     */
    private void mostrarBtnMasAceptado() {
        if (dialogBtnMas == null) {
            try {
                if (viewXmlMasBtn != null) {
                    parent = (ViewGroup) viewXmlMasBtn.getParent();
                    if (parent != null)
                        parent.removeView(viewXmlMasBtn);
                }
                // A fresh layout is inflated for every opening, so listeners are never carried
                // over from an earlier menu.
                viewXmlMasBtn = padre.inflate(R.layout.btn_mas_aceptado, viewGroupPadre, false);
            } catch (Exception e) {
            }

            btnChatOperador = (Button) viewXmlMasBtn.findViewById(R.id.btnChatOperador);
            btnChatOperador.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    // Dismissing fires the listener that clears dialogBtnMas, so the menu can be
                    // opened again afterwards.
                    if(dialogBtnMas != null)
                        dialogBtnMas.dismiss();
                    mesanjeDeNotificacion("Chat Operador", 9);
                }
            });

            btnChat = (Button) viewXmlMasBtn.findViewById(R.id.btnChatClte);
            btnChat.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    chatCliente(null);
                }
            });

            btnRelevo = (Button) viewXmlMasBtn.findViewById(R.id.btnRelevo);
            btnRelevo.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    if (dialogBtnMas != null)
                        dialogBtnMas.dismiss();
                    mesanjeDeNotificacion("Seguro que quiere hacer el relevo?", 7);
                }
            });

            btnOpLlamar = (Button) viewXmlMasBtn.findViewById(R.id.btnLlamarOperador);
            btnOpLlamar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if(dialogBtnMas != null)
                        dialogBtnMas.dismiss();
                    mesanjeDeNotificacion("Llamar a la base", 8);
                }
            });

            btnLlamarClte = (Button) viewXmlMasBtn.findViewById(R.id.btnLlamarClteAc);
            btnLlamarClte.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    if (dialogBtnMas != null)
                        dialogBtnMas.dismiss();
                    mesanjeDeNotificacion("Llamar Cliente", 4);
                }
            });

            // Built on the host as Context; the transparent window background lets the layout's
            // own shape show, and the animation style applies to showing and hiding.
            dialogBtnMas = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
            dialogBtnMas.setContentView(viewXmlMasBtn);
            dialogBtnMas.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogBtnMas.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            // Clearing the static field here is what lets the next tap of a "more" button build a
            // new menu.
            dialogBtnMas.setOnDismissListener(new OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface arg0) {
                    dialogBtnMas = null;
                }
            });
            dialogBtnMas.show();
        }
    }

    /**
     * Shows the aboard-state "more" menu unless a menu is already showing. It offers client chat,
     * operator chat 9, call client 4, call base 8 and relevo 7, plus a stop entry that bypasses
     * confirmation and calls the host's accionParada directly.
     */
    private void mostrarBtnMasAbordado() {
        if (dialogBtnMas == null) {
            try {
                if (viewXmlMasBtn != null) {
                    parent = (ViewGroup) viewXmlMasBtn.getParent();
                    if (parent != null)
                        parent.removeView(viewXmlMasBtn);
                }
                // Uses a separate layout from the accepted menu, though both share dialogBtnMas
                // and viewXmlMasBtn.
                viewXmlMasBtn = padre.inflate(R.layout.btn_mas_abordado, viewGroupPadre, false);
            } catch (Exception e) {
            }

            btnChatClteOp = (Button) viewXmlMasBtn.findViewById(R.id.btnChatClteOp);
            btnChatClteOp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    chatCliente(null);
                }
            });

            btnChatOp = (Button) viewXmlMasBtn.findViewById(R.id.btnChatOperador);
            btnChatOp.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if(dialogBtnMas != null)
                        dialogBtnMas.dismiss();
                    mesanjeDeNotificacion("Chat con el operador", 9);
                }
            });

            btnLlamarClteOp = (Button) viewXmlMasBtn.findViewById(R.id.btnLlamarClteOp);
            btnLlamarClteOp.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if(dialogBtnMas != null)
                        dialogBtnMas.dismiss();
                    mesanjeDeNotificacion("Llamar cliente", 4);
                }
            });

            btnOpLlamar = (Button) viewXmlMasBtn.findViewById(R.id.btnLlamarOperador);
            btnOpLlamar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if(dialogBtnMas != null)
                        dialogBtnMas.dismiss();
                    mesanjeDeNotificacion("Llamar a la base", 8);
                }
            });

            btnRelevo = (Button) viewXmlMasBtn.findViewById(R.id.btnRelevo);
            btnRelevo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (dialogBtnMas != null)
                        dialogBtnMas.dismiss();
                    mesanjeDeNotificacion("Seguro que quiere hacer el relevo?", 7);
                }
            });

            // The stop row is a layout, not a button, made clickable here.
            lyoutParada = (LinearLayout) viewXmlMasBtn.findViewById(R.id.lyoutParada);
            lyoutParada.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogBtnMas.dismiss();
                    homePrincipalTaxista.accionParada();
                }
            });

            dialogBtnMas = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
            dialogBtnMas.setContentView(viewXmlMasBtn);
            dialogBtnMas.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogBtnMas.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialogBtnMas.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    dialogBtnMas = null;
                }
            });
            dialogBtnMas.show();
        }
    }

    /**
     * Shows a confirmation dialog with msj; only Aceptar runs the handler for accion, and either
     * button then closes the dialog. If a confirmation is already showing, the call does nothing,
     * so a second tap cannot stack dialogs or replace the pending action. Codes outside 1 to 9
     * just close the dialog.
     */
    private void mesanjeDeNotificacion(String msj, final int accion) {
        if (dialogConfirmar == null) {
            try {
                if (viewXmlConfirmacion != null) {
                    parent = (ViewGroup) viewXmlConfirmacion.getParent();
                    if (parent != null)
                        parent.removeView(viewXmlConfirmacion);
                }

                // Inflated fresh per confirmation, so the message label and listeners belong only
                // to this request.
                viewXmlConfirmacion = padre.inflate(R.layout.confirmacion, viewGroupPadre, false);

                lblMensaje = (TextView) viewXmlConfirmacion.findViewById(R.id.lblMensaje);
                lblMensaje.setText(msj);
            } catch (Exception e) {
            }

            btnAceptarTemp = (Button) viewXmlConfirmacion.findViewById(R.id.btnAceptar);
            btnAceptarTemp.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // accion is final and captured, so the listener runs the code passed to this
                    // particular call.
                    switch (accion) {
                        case 1:// Pasajero abordo
                            mostrarAbordado();
                            break;
                        case 2:// Inicial viaje
                            viajeIniciado();
                            break;
                        case 3:// Viaje terminado
                            viajeTerminado();
                            break;
                        case 4:// Llamar cliente
                            llamarCliente();
                            break;
                        case 5:// Saber como llegar
                            navegacionAceptado();
                            break;
                        case 6:// Saber como llegar
                            navegacionAbordo();
                            break;
                        case 7:// relevo
                            relevo();
                            break;
                        case 8:// Llamar a la base
                            llamarBase();
                            break;
                        case 9:// Chat con el operador
                            homePrincipalTaxista.chatOperador();
                            break;
                    }
                    // Dismissal comes after the handler; the dismiss listener then clears
                    // dialogConfirmar so another confirmation can open.
                    dialogConfirmar.dismiss();
                }
            });

            btnCancelarTemp = (Button) viewXmlConfirmacion.findViewById(R.id.btnCancelar);
            btnCancelarTemp.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dialogConfirmar.dismiss();
                }
            });

            dialogConfirmar = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
            dialogConfirmar.setContentView(viewXmlConfirmacion);
            dialogConfirmar.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogConfirmar.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialogConfirmar.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    dialogConfirmar = null;
                }
            });
            // Not cancelable, so the back key and outside taps cannot close it; only the two
            // buttons can.
            dialogConfirmar.setCancelable(false);
            dialogConfirmar.show();
        }

    }

    /**
     * Aboard state: hides the idle and accepted panels, shows the aboard panel with its
     * destination row and navigation button hidden, then reports boarding to Servicio and to the
     * host.
     */
    public void mostrarAbordado() {
        loutDireccion.setVisibility(View.INVISIBLE);
        lyoutAceptado.setVisibility(View.INVISIBLE);
        lyoutAbordado.setVisibility(View.VISIBLE);
        lyoutDirecionAbordado.setVisibility(View.INVISIBLE);
        btnNavegacionAbordo.setVisibility(View.INVISIBLE);
        btnUbicacion.setVisibility(View.INVISIBLE);

        Servicio.abordado();

        homePrincipalTaxista.clienteAbordo();
    }

    /**
     * Trip started: hides the start button, shows the end button, keeps the aboard panel visible,
     * stores unit state 5 in the database and notifies Servicio. A database failure is only
     * logged, and Servicio is still notified.
     */
    public void viajeIniciado() {
        btnUbicacion.setVisibility(View.INVISIBLE);
        btnInicialViaje.setVisibility(View.INVISIBLE);
        btnTerminarViaje.setVisibility(View.VISIBLE);
        loutDireccion.setVisibility(View.INVISIBLE);
        lyoutAceptado.setVisibility(View.INVISIBLE);
        lyoutAbordado.setVisibility(View.VISIBLE);
        lyoutDirecionAbordado.setVisibility(View.INVISIBLE);
        btnNavegacionAbordo.setVisibility(View.INVISIBLE);

        try{
            DataBase tempDb = new DataBase(homePrincipalTaxista);
            tempDb.abrir();
            tempDb.setEstadoUnidad(5);
            tempDb.cerrar();
        }catch (Exception e){
            Log.e("ErrorDB", "" + e.getMessage());
        }

        Servicio.viajeIniciado();
    }

    /**
     * Ends the trip by returning to the idle layout and notifying Servicio; no database state is
     * changed here.
     */
    private void viajeTerminado() {
        lyoutDefault();

        Servicio.viajeFinalizado();
    }

    /**
     * Builds the trip summary on the UI thread, so it can be called from any thread. It shows
     * date, km, included and amount from tarifario, and passes the route map fragment with
     * tarifario's route to the host. While a summary is showing, further calls are ignored, and
     * any exception silently skips the dialog. Dismissing it clears the field and calls the host's
     * recibirNuevo.
     */
    public void mostrarTarifario(final Tarifario tarifario) {
        homePrincipalTaxista.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (dialogServicioTerminado == null) {
                        try {
                            if (xmlServicioTerminado != null) {
                                parent = (ViewGroup) xmlServicioTerminado.getParent();
                                if (parent != null)
                                    parent.removeView(xmlServicioTerminado);
                            }

                            // Detaching first matters because an earlier summary layout may still
                            // be attached to its old dialog window.
                            xmlServicioTerminado = padre.inflate(R.layout.servicio_terminado_taxista, viewGroupPadre, false);
                        } catch (Exception e) {
                        }

                        // The route map is looked up in the child fragment manager and handed over
                        // only if present; a failing handoff does not stop the summary.
                        if (getChildFragmentManager().findFragmentById(R.id.mapRecorridoTaxista) != null) {
                            mapaRecorrido = getChildFragmentManager().findFragmentById(R.id.mapRecorridoTaxista);
                            try {
                                if (homePrincipalTaxista != null)
                                    homePrincipalTaxista.setMapFragmentRecorrido(mapaRecorrido, tarifario.getRecorrido());
                            } catch (Exception e) {
                            }
                        }

                        lblFechaTerminado = (TextView) xmlServicioTerminado.findViewById(R.id.txtTarifaFecha);
                        lblFechaTerminado.setText(tarifario.getFecha());

                        txtKm = (TextView) xmlServicioTerminado.findViewById(R.id.txtKm);
                        txtKm.setText(tarifario.getKm());

                        txtIncluido = (TextView) xmlServicioTerminado.findViewById(R.id.txtIncluido);
                        txtIncluido.setText(tarifario.getIncluido());

                        lblMontoTerminado = (TextView) xmlServicioTerminado.findViewById(R.id.txtTarifaMonto);
                        // A local variable, separate from the field, so reading the request here
                        // never changes the cliente used by call and navigation.
                        Cliente cliente = null;

                        try{
                            DataBase dbTemp = new DataBase(homePrincipalTaxista);
                            dbTemp.abrir();
                            cliente = dbTemp.getSolicitudDeTaxista();
                            dbTemp.cerrar();
                        }catch (Exception e){

                        }

                        // The check ignores case, e.g. a name of "Operador" lowercases to
                        // "operador" and matches, so the fixed text replaces the amount.
                        if(cliente != null && cliente.getNombre().toLowerCase().equals("operador"))
                            lblMontoTerminado.setText("Solicitar tarifa a la base");
                        else
                            lblMontoTerminado.setText(tarifario.getMonto());

                        btnAceptarServicioTermniado = (Button) xmlServicioTerminado.findViewById(R.id.btnAceptar);
                        btnAceptarServicioTermniado.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                dialogServicioTerminado.dismiss();
                            }
                        });

                        dialogServicioTerminado = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
                        dialogServicioTerminado.setContentView(xmlServicioTerminado);
                        dialogServicioTerminado.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialogServicioTerminado.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                        dialogServicioTerminado.setOnDismissListener(new OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                dialogServicioTerminado = null;
                                homePrincipalTaxista.recibirNuevo();
                            }
                        });
                        // Only Aceptar can close it, which guarantees recibirNuevo runs through
                        // the dismiss listener.
                        dialogServicioTerminado.setCancelable(false);
                        dialogServicioTerminado.show();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Tells Servicio the driver has arrived and confirms with a short toast; nothing is stored
     * locally.
     */
    private void notificarLlegada() {
        Servicio.estoyAqui();
        Toast.makeText(homePrincipalTaxista, "Mensaje enviado", Toast.LENGTH_SHORT).show();
    }

    /**
     * ACTION_CALL dials at once without a dialer screen; any exception, such as a
     * SecurityException when the call permission is missing, is caught and nothing happens.
     */
    private void llamarCliente() {
        if(cliente != null){
            try {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + cliente.getTelefono())));
            } catch (Exception e) {
            }
        }

    }

    /**
     * Opens Google Maps navigation to the pickup coordinates in driving mode, e.g. lat 19.4 and
     * lng -99.1 give google.navigation:q=19.4,-99.1&mode=d. The resolveActivity check skips the
     * launch when no installed app handles the intent, avoiding ActivityNotFoundException.
     */
    private void navegacionAceptado() {
        if(cliente != null){
            gmmIntentUri = Uri.parse("google.navigation:q=" + cliente.getLat() + "," + cliente.getLng() + "&mode=d");
            mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");

            if (mapIntent.resolveActivity(homePrincipalTaxista.getPackageManager()) != null)
                startActivity(mapIntent);
        }
    }

    /**
     * Same as navegacionAceptado but aimed at the destination coordinates of the request.
     */
    private void navegacionAbordo() {
        if(cliente != null){
            gmmIntentUri = Uri.parse("google.navigation:q=" + cliente.getLatDestino() + "," + cliente.getLngDestino() + "&mode=d");
            mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");

            if (mapIntent.resolveActivity(homePrincipalTaxista.getPackageManager()) != null)
                startActivity(mapIntent);
        }
    }

    /**
     * Hands the service off, only when a request is loaded: notifies Servicio, sets unit state 1
     * and request state 6, clears the stored chat and has the host clear the map. An exception in
     * that block skips the remaining steps there, but the layout reset below runs in its own try
     * either way.
     */
    private void relevo() {
        if(cliente != null){
            try{
                Servicio.relevo();
                DataBase tempDb = new DataBase(homePrincipalTaxista);
                tempDb.abrir();
                tempDb.setEstadoUnidad(1);
                tempDb.actualizarSolicitudTaxistaEstado(6);
                tempDb.limpiarChat();
                tempDb.cerrar();

                homePrincipalTaxista.limpiarMapaRelevo();
            }catch (Exception e){

            }

            try{
                lyoutDefault();
            }catch (Exception e){

            }
        }
    }

    private void llamarBase() {
        try {
            // The number comes from the string resource tel1; failures, such as a missing call
            // permission, are caught.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getResources().getString(R.string.tel1))));
        } catch (Exception e) {
        }
    }

    /**
     * Idle state: shows the address bar and location button and hides both service panels. It also
     * puts the start button back and hides the end button, so the next trip begins at "start".
     */
    public void lyoutDefault() {
        loutDireccion.setVisibility(View.VISIBLE);
        lyoutAceptado.setVisibility(View.INVISIBLE);
        lyoutAbordado.setVisibility(View.INVISIBLE);
        btnInicialViaje.setVisibility(View.VISIBLE);
        btnTerminarViaje.setVisibility(View.INVISIBLE);
        btnUbicacion.setVisibility(View.VISIBLE);
    }

    /**
     * Must be called before onCreateView; every dialog and database call in this class uses this
     * activity.
     */
    public void setHomePrincipalTaxista(HomePrincipalTaxista homePrincipalTaxista) {
        this.homePrincipalTaxista = homePrincipalTaxista;
    }

    /**
     * Opens the client chat on the UI thread. If it is not open, it closes the "more" menu,
     * inflates the chat, clears the message list, replays every stored message without saving it
     * again and shows the dialog. If it is already open, only a non-null mensajeChat is appended;
     * passing null opens the chat or does nothing.
     */
    public void chatCliente(final MensajesChat mensajeChat) {
        homePrincipalTaxista.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(dialogChatCliente == null){
                    if(dialogBtnMas != null)
                        dialogBtnMas.dismiss();

                    try{
                        if(xmlChatCliente != null){
                            parent = (ViewGroup) xmlChatCliente.getParent();
                            if(parent != null)
                                parent.removeView(xmlChatCliente);
                        }

                        xmlChatCliente = padre.inflate(R.layout.chat, viewGroupPadre, false);
                    }catch (Exception e){

                    }

                    imgCerrar = (ImageView) xmlChatCliente.findViewById(R.id.imgCerrar);
                    imgCerrar.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View arg0) {
                            dialogChatCliente.dismiss();
                        }
                    });

                    svChat = (ScrollView)xmlChatCliente.findViewById(R.id.svChat);
                    lyoutMainMsgs = (LinearLayout)xmlChatCliente.findViewById(R.id.lyoutMainMsgs);

                    txtChat = (EditText)xmlChatCliente.findViewById(R.id.txtEnviar);
                    // Only afterTextChanged does any work; the other two callbacks are empty.
                    txtChat.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,
                                                  int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // enviarChat clears the field, which fires this watcher again with
                            // empty text, so a second newline in the same text finds nothing left
                            // to send.
                            char[] letras = s.toString().toCharArray();

                            // Un salto de línea envía el mensaje
                            for (char ch : letras) {
                                if (ch == '\n')
                                    enviarChat(cliente.getId());
                            }
                        }
                    });

                    btnEnviarChat = (ImageButton) xmlChatCliente.findViewById(R.id.imgBntEnviarChat);
                    btnEnviarChat.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            enviarChat(cliente.getId());
                        }
                    });

                    // Template views from the layout; mostrarChat copies only their widths and
                    // paddings into each new bubble.
                    lyoutTempEnviado = (LinearLayout)xmlChatCliente.findViewById(R.id.lyoutTempEnviado);
                    lblMsgTempEnviado = (TextView)xmlChatCliente.findViewById(R.id.lblMsgTempEnviado);
                    lblHoraTempEnviado = (TextView)xmlChatCliente.findViewById(R.id.lblHoraTempEnviado);

                    lyoutTempRecibido = (LinearLayout)xmlChatCliente.findViewById(R.id.lyoutTempRecibido);
                    lblMsgTempRecibido = (TextView)xmlChatCliente.findViewById(R.id.lblMsgTempRecibido);
                    lblHoraTempRecibido = (TextView)xmlChatCliente.findViewById(R.id.lblHoraTempRecibido);

                    // Starts from an empty list so stored messages are not drawn twice when the
                    // chat is reopened.
                    lyoutMainMsgs.removeAllViews();

                    try{
                        DataBase db = new DataBase(homePrincipalTaxista);
                        db.abrir();
                        mensajesChats = db.verMensajes();
                        db.cerrar();
                    }catch (Exception e){

                    }

                    // Each stored message is drawn with its own type, and guardar is false so it
                    // is not written back to the database.
                    if(mensajesChats != null) {
                        for (int i = 0; i < mensajesChats.size(); i++) {
                            mostrarChat(mensajesChats.get(i), mensajesChats.get(i).getTipo(), false);
                        }
                    }

                    dialogChatCliente = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
                    dialogChatCliente.setContentView(xmlChatCliente);
                    dialogChatCliente.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialogChatCliente.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    dialogChatCliente.setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            dialogChatCliente = null;
                        }
                    });
                    // Only the close icon can dismiss it, which runs the listener that clears
                    // dialogChatCliente.
                    dialogChatCliente.setCancelable(false);
                    dialogChatCliente.show();
                }else{
                    // With the chat already open, a new message is appended without rebuilding the
                    // list.
                    if(mensajeChat != null)
                        mostrarChat(mensajeChat, mensajeChat.getTipo(), false);
                }
            }
        });
    }

    /**
     * Runs on the UI thread. If guardar is set, it saves the message, retrying once on failure.
     * Then, if the chat views exist, it appends a bubble: type 1 as a sent bubble, type 2 as a
     * received bubble, and any other type is not drawn. Each bubble holds the message text and its
     * time, sized from the template widths.
     */
    public void mostrarChat(final MensajesChat msjMostrar, final int tipo, final boolean guardar) {
        homePrincipalTaxista.runOnUiThread(new Runnable() {

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void run() {
                try{
                    if(guardar){
                        try{
                            DataBase db = new DataBase(homePrincipalTaxista);
                            db.abrir();
                            db.guardarChat(msjMostrar.getMensaje(), tipo, msjMostrar.getHora());
                            db.cerrar();
                        }catch (Exception e){
                            // Segundo intento de guardado
                            try{
                                DataBase db = new DataBase(homePrincipalTaxista);
                                db.abrir();
                                db.guardarChat(msjMostrar.getMensaje(), tipo, msjMostrar.getHora());
                                db.cerrar();
                            }catch (Exception ex){

                            }
                        }
                    }

                    // This field stays set after the chat dialog closes, so later messages are
                    // added to the old views; chatCliente rebuilds the list from the database when
                    // the chat is next opened.
                    if(lyoutTempEnviado != null){
                        switch (tipo){
                            case 1://enviado

                                lyoutEnvidado = new LinearLayout(homePrincipalTaxista);
                                // Width copied from the template layout, height wraps the content;
                                // the 5 px bottom margin separates consecutive bubbles.
                                lpChatEnviado = new LinearLayout.LayoutParams(lyoutTempEnviado.getLayoutParams().width, LayoutParams.WRAP_CONTENT);
                                lpChatEnviado.setMargins(0, 0, 0, 5);
                                lpChatEnviado.gravity= Gravity.RIGHT;
                                lyoutEnvidado.setLayoutParams(lpChatEnviado);
                                lyoutEnvidado.setGravity(Gravity.RIGHT);
                                lyoutEnvidado.setOrientation(LinearLayout.HORIZONTAL);

                                lyoutEnvidado.setBackground(getResources().getDrawable(R.drawable.chat_img_bg));

                                // Start padding is 0; top, end and bottom are taken from the
                                // template's top, right and bottom paddings.
                                lyoutEnvidado.setPaddingRelative(0,
                                        lyoutTempEnviado.getPaddingTop(),
                                        lyoutTempEnviado.getPaddingRight(),
                                        lyoutTempEnviado.getPaddingBottom());

                                lblMensajeEnviado = new TextView(homePrincipalTaxista);
                                lpMensajeEnviado = new LinearLayout.LayoutParams(lblMsgTempEnviado.getLayoutParams().width, LayoutParams.WRAP_CONTENT);
                                lpMensajeEnviado.gravity = Gravity.CENTER_VERTICAL;
                                lblMensajeEnviado.setLayoutParams(lpMensajeEnviado);
                                lblMensajeEnviado.setText(msjMostrar.getMensaje());
                                lyoutEnvidado.addView(lblMensajeEnviado);

                                lblHoraEnviado= new TextView(homePrincipalTaxista);
                                lpHoraEnviado = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                lpHoraEnviado.gravity = Gravity.BOTTOM;
                                lblHoraEnviado.setLayoutParams(lpHoraEnviado);
                                lblHoraEnviado.setText(msjMostrar.getHora());
                                lyoutEnvidado.addView(lblHoraEnviado);

                                lyoutMainMsgs.addView(lyoutEnvidado);

                                // Posted so the scroll runs after layout has measured the new
                                // bubble; scrolling right away would stop short of it.
                                svChat.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        svChat.fullScroll(View.FOCUS_DOWN);
                                    }
                                });
                                break;
                            case 2://recibido
                                // Built like the sent bubble but with the received background and
                                // the received template's paddings and text width.
                                lyoutRecibido = new LinearLayout(homePrincipalTaxista);
                                lpChatRecibido = new LinearLayout.LayoutParams(lyoutTempEnviado.getLayoutParams().width, LayoutParams.WRAP_CONTENT);
                                lpChatRecibido.setMargins(0,0,0,5);
                                lyoutRecibido.setLayoutParams(lpChatRecibido);
                                lyoutRecibido.setGravity(Gravity.RIGHT);
                                lyoutRecibido.setOrientation(LinearLayout.HORIZONTAL);

                                lyoutRecibido.setBackground(getResources().getDrawable(R.drawable.chat_img_bg_left));

                                lyoutRecibido.setPaddingRelative(0,
                                        lyoutTempRecibido.getPaddingTop(),
                                        lyoutTempRecibido.getPaddingRight(),
                                        lyoutTempRecibido.getPaddingBottom());

                                lblMensajeRecibido = new TextView(homePrincipalTaxista);
                                lpMensajeRecibido = new LinearLayout.LayoutParams(lblMsgTempRecibido.getLayoutParams().width, LayoutParams.WRAP_CONTENT);
                                lpMensajeRecibido.gravity = Gravity.CENTER_VERTICAL;
                                lblMensajeRecibido.setLayoutParams(lpMensajeRecibido);
                                lblMensajeRecibido.setText(msjMostrar.getMensaje());
                                lyoutRecibido.addView(lblMensajeRecibido);

                                lblHoraRecibido = new TextView(homePrincipalTaxista);
                                lpHoraRecibido = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                lpHoraRecibido.gravity = Gravity.BOTTOM;
                                lblHoraRecibido.setLayoutParams(lpHoraRecibido);
                                lblHoraRecibido.setText(msjMostrar.getHora());
                                lyoutRecibido.addView(lblHoraRecibido);

                                lyoutMainMsgs.addView(lyoutRecibido);

                                svChat.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        svChat.fullScroll(View.FOCUS_DOWN);
                                    }
                                });

                                break;
                            default:
                                break;
                        }
                    }
                }catch (Exception e){

                }
            }
        });
    }

    /**
     * Sends the typed text if anything remains after removing spaces, e.g. "   " becomes "" and is
     * skipped, while "hola " is sent as typed. The JSON carries idServ, msj, fecha, hora, tipo 2
     * and mod 2. The message is shown and saved locally as type 1, the field is cleared, and only
     * then is it passed to Servicio.
     */
    protected void enviarChat(int id) {
        try{
            if(!txtChat.getText().toString().replace(" ", "").equals("")){
                fecha = new Date();
                // H gives a 24-hour hour for the server date, while hh with a gives a 12-hour time
                // with an AM/PM marker for display, e.g. 15:05 becomes 03:05 PM.
                sdfFecha = new SimpleDateFormat("dd-MM-yyyy H:mm:ss");
                sdfHora = new SimpleDateFormat("hh:mm a");

                jsonChatEnviar = new JSONObject();
                jsonChatEnviar.put("idServ", id);
                jsonChatEnviar.put("msj", txtChat.getText().toString());
                jsonChatEnviar.put("fecha", sdfFecha.format(fecha));
                jsonChatEnviar.put("hora", sdfHora.format(fecha));
                jsonChatEnviar.put("tipo", 2);
                jsonChatEnviar.put("mod", 2);

                // The display copy uses the same timestamp as the JSON, so the local time matches
                // the time sent.
                mensajeChat = new MensajesChat(1, txtChat.getText().toString(), sdfHora.format(fecha));

                mostrarChat(mensajeChat, 1, true);

                // Clearing fires the text watcher again with empty text, which sends nothing.
                txtChat.setText("");

                Servicio.enviarChat(jsonChatEnviar);
            }
        }catch (Exception e){

        }
    }

    /**
     * Green dot for connected, red for disconnected; does nothing until imgConexion has been
     * bound. Below API 16 it uses setBackgroundResource, because View.setBackground exists only
     * from API 16 (JELLY_BEAN) on.
     */
    public void conexion(boolean estado) {
        try {
            if (imgConexion != null && estado) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    imgConexion.setBackgroundResource(R.drawable.punto_verde);
                else
                    imgConexion.setBackground(getResources().getDrawable(R.drawable.punto_verde));
            } else if (imgConexion != null && !estado) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    imgConexion.setBackgroundResource(R.drawable.punto_rojo);
                else
                    imgConexion.setBackground(getResources().getDrawable(R.drawable.punto_rojo));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Null unless the client chat dialog is showing, since its dismiss listener clears the field.
     */
    public Dialog getDialogChatCliente(){
        return dialogChatCliente;
    }

    /**
     * Static field, so a non-null value reflects a menu opened by any instance of this fragment.
     */
    public Dialog getDialogBtnMas(){
        return dialogBtnMas;
    }
}
