/*
 * Drives the customer's side of a taxi ride on the main map screen: choosing the pickup point,
 * filling in and confirming a request, waiting for a driver, following the assigned driver,
 * chatting with them and rating the finished trip. onCreateView wires the map screen. Each later
 * step is a Dialog built from a layout inflated with the stored inflater and container and kept in
 * a field; its dismiss listener sets that field back to null, so a null field means the step may
 * be opened again. The host activity must be handed in through setHomePrincipalCliente before the
 * view is created, because the listeners, runOnUiThread calls and dialogs all use it. Public
 * methods such as desplegarTaxista, mostrarTarifario, chatTaxista and visto push server events
 * into the screen, most of them by posting to the UI thread, while TheadSolicitud counts waiting
 * seconds in the background and cancels the request when time runs out.
 */
package com.dratato.tlopezvega;

import adapter.AutoCompleteAdapter;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import control.CargarImagen;
import control.Parametros;
import control.TouchableWrapperCliente;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import modelo.DataBase;
import modelo.DireccionyDestino;
import modelo.MensajesChat;
import modelo.Solicitud;
import modelo.Tarifario;
import modelo.Taxista;

import org.json.JSONObject;

import servicio.ServicioCliente;

/**
 * Fragment whose returned view is a TouchableWrapperCliente wrapping the inflated map layout, so
 * touches on the map reach the host activity.
 */
public class MapaPrincipalCliente extends Fragment {
    /**
     * Request being built; created in the request dialog's accept handler, completed with the
     * optional reference in confirmarDireccion, and exposed through getSolicitud.
     */
    private Solicitud solicitud;
    private HomePrincipalCliente homePrincipalCliente;
    /**
     * Each inflated dialog layout is kept so that, before the next inflation, it can be detached
     * from any parent it is still attached to.
     */
    private View viewXmlConfirmacion, viewXmlContactar, viewXmlDirConfirmacion, viewXmlTarifario, xmlViewBuscando, xmlChatCliente, xmlNoticiacionTiempo;
    /**
     * Scratch holder for the parent of whichever view is about to be detached; every dialog
     * builder overwrites it.
     */
    private ViewGroup parent;
    protected ViewGroup viewGroupPadre;
    private Fragment mapa, mapaRecorrido;
    /**
     * Static, so these two dialogs are shared by every instance of the class. dialogContactar
     * holds either the contact dialog or the request dialog; because both builders test it for
     * null, only one of the two can be open at a time.
     */
    private static Dialog dialogConfirmar, dialogContactar;
    private Dialog dialogBuscando, dialogTarifario, dialogConfirmacionDir, dialogNotificacionTiempo, dialogChatCliente;
    public TouchableWrapperCliente mTouchView;
    /**
     * Static, so the inflated map layout outlives a single fragment instance; onCreateView
     * detaches the old one from its parent before inflating a new one.
     */
    private static View rootView;
    private TextView lblDireccion, lblDireccionConfirmacion, lblEstado, txtNombreTaxista, txtCarro, fechaTarifa, txtKm, montoTarifa, lblMensaje, lblMsgTempEnviado, lblMsgTempRecibido, lblHoraTempEnviado, lblHoraTempRecibido, lblNotificacionTiempo, lblMensajeEnviado, lblHoraEnviado, lblMensajeRecibido, lblHoraRecibido;
    private RelativeLayout lyoutSolicitud, lyoutTaxista, lyoutSeleccion, loutDireccion, loutBuscadorDinamico;
    private ImageView imgPerfil, imgCarro, imgBasico, imgConfortable, imgMinibus, star1, star2, star3, star4, star5, imgLupa, imgClose, imgDestino, imgBuscarDireccion, imgCerrarDirDinamica, imgCerrar;
    private LinearLayout.LayoutParams paramsVisto, lpChatEnviado, lpChatRecibido, lpMensajeEnviado, lpHoraEnviado, lpMensajeRecibido, lpHoraRecibido;
    private Button btnContactar, btnCancelarServicio, btnLlamar, btnAceptarTemp, btnCancelarTemp, btnChat, btnBuscando, btnAceptarTarifario, btnDirCancelar, btnDirAceptar, btnAceptarNotificacionTiempo;
    private FloatingActionButton btnUbicacion;
    /**
     * Markers for drivers reported by visto while the search dialog is open; the array has 10
     * slots and is discarded when that dialog closes.
     */
    private TextView[] lblVisto;
    private LinearLayout btnLyoutPedir, lyoutRecibido, lyoutVisto, lyoutCantidad, lyoutEnvidado, lyoutMainMsgs, lyoutTempEnviado, lyoutTempRecibido;
    private ViewGroup.LayoutParams lyoutParametros;
    protected LayoutInflater padre;
    private EditText txtCantidad, txtChat, txtDireccion, txtDetalle, txtDireccionConfirmacion;
    /**
     * defaultTamanoParametros stays 0 until the minibus option is chosen once; tiempoSolitud is
     * the number of one-second counter steps before the request times out; intVisto is the index
     * of the last filled marker slot; calificacion is the rating from 1 to 5 sent after the trip.
     */
    private int pasajeros, tipoVehiculo, defaultTamanoParametros = 0, tiempoSolitud = 60, intVisto, calificacion;
    private Taxista taxista;
    private WebView wViewBuscando;
    /**
     * Loop flag shared by the counter thread and the UI thread; the TheadSolicitud constructor
     * sets it true, and a timeout or cancelarTiempoAutomatico sets it false, which ends the loop.
     */
    private boolean runSolicitud;
    /**
     * Counter for the request currently waiting; null when no counter is running.
     */
    private TheadSolicitud theadSolicitud;
    private SimpleDateFormat sdfFecha, sdfHora;
    private Date fecha;
    private ArrayList<MensajesChat> mensajesChats;
    private Animation rotacion;
    private MensajesChat mensajeChat;
    private JSONObject jsonChatEnviar, jsonChat;
    private InputMethodManager imm;
    private AutoCompleteTextView txtDirDinamica;
    private AutoCompleteAdapter autoCompleteAdapter;
    private DireccionyDestino direccionyDestino;
    private CargarImagen perfilTaxista, perfilCarro;
    private ScrollView svChat;
    private ImageButton btnEnviarChat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container are kept because every dialog later inflates its layout with
        // them.
        padre = inflater;
        viewGroupPadre = container;
        // Detaching the static root view from its previous parent keeps a view from an earlier
        // instance from staying attached to an old container.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        try {
            // An exception while inflating is swallowed, leaving rootView as it was.
            rootView = inflater.inflate(R.layout.mapa_principal_cliente, container, false);
        } catch (Exception ex) {
        }
        try {
            loutBuscadorDinamico = (RelativeLayout) rootView.findViewById(R.id.loutBuscadorDinamico);
            imgBuscarDireccion = (ImageView) rootView.findViewById(R.id.imgBuscarDireccion);
            // Opening the address search panel also refreshes the shown current address and forces
            // the soft keyboard open; a missing input service only skips the keyboard step.
            imgBuscarDireccion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loutBuscadorDinamico.setVisibility(View.VISIBLE);
                    HomePrincipalCliente.mostrarDireccionActual();
                    try {
                        imm = (InputMethodManager) homePrincipalCliente.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    } catch (Exception ex) {

                    }
                }
            });
            imgCerrarDirDinamica = (ImageView) rootView.findViewById(R.id.imgCerrarDirDinamica);
            // Hiding the panel asks the keyboard to close with HIDE_IMPLICIT_ONLY, which closes it
            // only when it was not forced open by the user.
            imgCerrarDirDinamica.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loutBuscadorDinamico.setVisibility(View.INVISIBLE);
                    HomePrincipalCliente.mostrarDireccionActual();
                    try {
                        imm = (InputMethodManager) homePrincipalCliente.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    } catch (Exception ex) {

                    }
                }
            });
            imgDestino = (ImageView) rootView.findViewById(R.id.imgDestino);
            imgDestino.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    homePrincipalCliente.mostrarDestino();
                }
            });
            // The adapter is built from the host activity, so homePrincipalCliente must already be
            // set here or the whole wiring block fails into the catch below.
            autoCompleteAdapter = new AutoCompleteAdapter(homePrincipalCliente);
            txtDirDinamica = (AutoCompleteTextView) rootView.findViewById(R.id.txtDirDinamica);
            txtDirDinamica.setAdapter(autoCompleteAdapter);
            // Suggestions are Address objects; the chosen one becomes the pickup location, after
            // which the panel is hidden and the keyboard asked to close, all on the UI thread.
            txtDirDinamica.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        homePrincipalCliente.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                homePrincipalCliente.ubicacionArecoger(homePrincipalCliente, (Address) autoCompleteAdapter.getItem(position));
                                loutBuscadorDinamico.setVisibility(View.INVISIBLE);
                                imm = (InputMethodManager) homePrincipalCliente.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                        });
                    } catch (Exception ex) {

                    }
                }
            });

            loutDireccion = (RelativeLayout) rootView.findViewById(R.id.lyoutDirecion);
            lblDireccion = (TextView) rootView.findViewById(R.id.lblPreDirecion);

            btnLyoutPedir = (LinearLayout) rootView.findViewById(R.id.btnLyoutPedir);
            // Mode 1 makes solicitar start from the current map address rather than a previously
            // chosen destination.
            btnLyoutPedir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    solicitar(1);
                }
            });

            btnUbicacion = (FloatingActionButton) rootView.findViewById(R.id.btnUbicacionClte);
            btnUbicacion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    homePrincipalCliente.miUbicacion();
                }
            });

            lyoutSolicitud = (RelativeLayout) rootView.findViewById(R.id.lyoutSolicitud);
            lyoutTaxista = (RelativeLayout) rootView.findViewById(R.id.lyoutRecibido);

            lblEstado = (TextView) rootView.findViewById(R.id.lblEstado);
            txtNombreTaxista = (TextView) rootView.findViewById(R.id.lblNombre);
            txtCarro = (TextView) rootView.findViewById(R.id.lblCarro);

            imgPerfil = (ImageView) rootView.findViewById(R.id.imgPerfil);
            imgCarro = (ImageView) rootView.findViewById(R.id.imgCarro);

            // Opens the call/chat choice for the assigned driver.
            btnContactar = (Button) rootView.findViewById(R.id.btnContactar);
            btnContactar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contactar();
                }
            });
            btnCancelarServicio = (Button) rootView.findViewById(R.id.btnCancelarServicio);
            // Action 3 of mesanjeDeNotificacion, so the service is only cancelled after the user
            // confirms.
            btnCancelarServicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mesanjeDeNotificacion("Seguro que quiere cancelar el servicio", 3);
                }
            });
        } catch (Exception ex) {
            Log.e("Btn", "" + ex.getMessage());
        }
        try {
            // The wrapper holds the root layout and is what this method returns, so callers and
            // the host see the wrapper, not rootView itself.
            mTouchView = new TouchableWrapperCliente(homePrincipalCliente);
            mTouchView.setHomePrincipal(homePrincipalCliente);
            mTouchView.addView(rootView);
        } catch (Exception ex) {
        }
        try {
            // The host keeps references to the address bar and label so it can update the shown
            // address itself.
            homePrincipalCliente.setLyoutDireccion(loutDireccion);
            homePrincipalCliente.setLblDireccionActual(lblDireccion);
            // The map fragment is a child of this fragment and is handed to the host only when
            // both it and the host exist.
            if (this.getChildFragmentManager().findFragmentById(R.id.mapPrincipalCliente) != null) {
                mapa = this.getChildFragmentManager().findFragmentById(R.id.mapPrincipalCliente);
                if (homePrincipalCliente != null) {
                    homePrincipalCliente.setMapFragment(mapa);
                }
            }
        } catch (Exception ex) {
        }
        return mTouchView;
    }

    /**
     * Builds and shows the dialog offering to call or chat with the driver; nothing happens while
     * dialogContactar is already set, which also covers the request dialog sharing that field.
     */
    private void contactar() {
        if (dialogContactar == null) {
            try {
                if (viewXmlContactar != null) {
                    parent = (ViewGroup) viewXmlContactar.getParent();
                    if (parent != null) {
                        parent.removeView(viewXmlContactar);
                    }
                }
                viewXmlContactar = padre.inflate(R.layout.contactar_taxista, viewGroupPadre, false);
            } catch (Exception ex) {
            }
            btnLlamar = (Button) viewXmlContactar.findViewById(R.id.btnLlamar);
            // Closes this dialog first, then asks for confirmation with action 1, which places the
            // call.
            btnLlamar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialogContactar != null) {
                        dialogContactar.dismiss();
                    }
                    mesanjeDeNotificacion("Desea llamar al taxista?", 1);
                }
            });
            btnChat = (Button) viewXmlContactar.findViewById(R.id.btnChat);
            // A null message opens the chat window without appending a new message.
            btnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatTaxista(null);
                }
            });
            dialogContactar = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
            dialogContactar.setContentView(viewXmlContactar);

            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            dialogContactar.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogContactar.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            // Clearing the static field on dismiss is what allows the dialog to be opened again.
            dialogContactar.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogContactar = null;
                }
            });
            dialogContactar.show();
        }
    }

    /**
     * Shows the request form. Mode 1 refreshes the current address on the map; any other mode
     * hands the stored direccionyDestino to the host as the selected address. The form is only
     * built when dialogContactar is null, so a second call while it or the contact dialog is open
     * does nothing beyond the address step.
     */
    public void solicitar(int modo) {
        if (modo == 1) {
            HomePrincipalCliente.mostrarDireccionActual();
        } else {
            homePrincipalCliente.direccionSeleccionada(direccionyDestino);
        }
        if (dialogContactar == null) {
            try {
                if (viewXmlContactar != null) {
                    parent = (ViewGroup) viewXmlContactar.getParent();
                    if (parent != null) {
                        parent.removeView(viewXmlContactar);
                    }
                }
                viewXmlContactar = padre.inflate(R.layout.solicitar, viewGroupPadre, false);
            } catch (Exception ex) {
            }
            // Every new form starts as type 1 with one passenger; pasajeros is only re-read on
            // accept when type 3 is selected.
            tipoVehiculo = 1;
            pasajeros = 1;
            lyoutSeleccion = (RelativeLayout) viewXmlContactar.findViewById(R.id.lyoutVehiculos);
            lyoutCantidad = (LinearLayout) viewXmlContactar.findViewById(R.id.lyoutCantidad);
            txtCantidad = (EditText) viewXmlContactar.findViewById(R.id.txtCantidad);
            imgBasico = (ImageView) viewXmlContactar.findViewById(R.id.imgBasico);
            // Choosing type 1 marks only this option, and if the passenger box is showing (only
            // after a minibus choice) restores the remembered height, hides the box and resets the
            // count to "1".
            imgBasico.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgConfortable.setImageDrawable(null);
                    imgMinibus.setImageDrawable(null);
                    imgBasico.setImageDrawable(getResources().getDrawable(R.drawable.btn_taxi));
                    if (lyoutCantidad.getVisibility() == View.VISIBLE) {
                        lyoutParametros = lyoutSeleccion.getLayoutParams();
                        lyoutParametros.height = defaultTamanoParametros;
                        lyoutSeleccion.setLayoutParams(lyoutParametros);
                        lyoutCantidad.setVisibility(View.INVISIBLE);
                        txtCantidad.setText("1");
                    }
                    tipoVehiculo = 1;
                }
            });
            imgConfortable = (ImageView) viewXmlContactar.findViewById(R.id.imgConfortable);
            // Same as the type 1 option but records type 2.
            imgConfortable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgBasico.setImageDrawable(null);
                    imgMinibus.setImageDrawable(null);
                    imgConfortable.setImageDrawable(getResources().getDrawable(R.drawable.btn_taxi));
                    if (lyoutCantidad.getVisibility() == View.VISIBLE) {
                        lyoutParametros = lyoutSeleccion.getLayoutParams();
                        lyoutParametros.height = defaultTamanoParametros;
                        lyoutSeleccion.setLayoutParams(lyoutParametros);
                        lyoutCantidad.setVisibility(View.INVISIBLE);
                        txtCantidad.setText("1");
                    }
                    tipoVehiculo = 2;
                }
            });
            imgMinibus = (ImageView) viewXmlContactar.findViewById(R.id.imgMinibus);
            // The minibus option remembers the original height of the options area the first time
            // it is chosen, then grows it by 30% to fit the passenger box; for example a stored
            // height of 200 becomes (int)(200 * 1.3) = 260. The other options restore the stored
            // height, which is why it must be captured before the first change.
            imgMinibus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgBasico.setImageDrawable(null);
                    imgConfortable.setImageDrawable(null);
                    imgMinibus.setImageDrawable(getResources().getDrawable(R.drawable.btn_taxi));
                    lyoutParametros = lyoutSeleccion.getLayoutParams();
                    if (defaultTamanoParametros == 0) {
                        defaultTamanoParametros = lyoutParametros.height;
                    }
                    lyoutParametros.height = (int) (defaultTamanoParametros * 1.3);
                    lyoutSeleccion.setLayoutParams(lyoutParametros);
                    lyoutCantidad.setVisibility(View.VISIBLE);
                    txtCantidad.requestFocus();
                    txtCantidad.setSelection(txtCantidad.getText().length());
                    tipoVehiculo = 3;
                }
            });
            txtDireccion = (EditText) viewXmlContactar.findViewById(R.id.txtDireccion);
            // Prefills the pickup text with the host's current address plus ". " and moves the
            // cursor to the end for appending details.
            txtDireccion.setText(homePrincipalCliente.getDireccionActual() + ". ");
            txtDireccion.setSelection(txtDireccion.getText().length());
            txtDetalle = (EditText) viewXmlContactar.findViewById(R.id.txtDetalle);
            btnAceptarTemp = (Button) viewXmlContactar.findViewById(R.id.btnAceptar);
            // On accept, an empty passenger field counts as 1. The pickup coordinates come from
            // the map camera target, the centre of the visible map, as strings; destination
            // coordinates are only added when a direccionyDestino was set. The request is then
            // passed to the confirmation step, not sent yet.
            btnAceptarTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tipoVehiculo == 3) {
                        if (txtCantidad.getText().toString().equals("")) {
                            pasajeros = 1;
                        } else {
                            pasajeros = Integer.parseInt(txtCantidad.getText().toString());
                        }
                    }
                    solicitud = new Solicitud(txtDireccion.getText().toString(), txtDetalle.getText().toString());
                    solicitud.setLat(String.valueOf(HomePrincipalCliente.getMap().getCameraPosition().target.latitude));
                    solicitud.setLng(String.valueOf(HomePrincipalCliente.getMap().getCameraPosition().target.longitude));
                    solicitud.setTipoVehiculo(String.valueOf(tipoVehiculo));
                    solicitud.setCantidadMini(String.valueOf(pasajeros));
                    solicitud.setSector(HomePrincipalCliente.getTxtSectorTemp());
                    if (direccionyDestino != null) {
                        solicitud.setLatDestino(String.valueOf(direccionyDestino.getLatDestino()));
                        solicitud.setLngDestino(String.valueOf(direccionyDestino.getLngDestino()));
                    }
                    confirmarDireccion();
                }
            });
            btnCancelarTemp = (Button) viewXmlContactar.findViewById(R.id.btnCancelar);
            btnCancelarTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogContactar.dismiss();
                }
            });
            dialogContactar = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
            dialogContactar.setContentView(viewXmlContactar);

            dialogContactar.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogContactar.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            // Closing the form frees the shared dialog field and clears the host's destination, so
            // a later request starts without one.
            dialogContactar.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogContactar = null;
                    homePrincipalCliente.setDireccionyDestino(null);
                }
            });
            // The host's destination is cleared as soon as the form is shown; the fragment's own
            // copy in direccionyDestino is kept and used on accept.
            dialogContactar.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    homePrincipalCliente.setDireccionyDestino(null);
                }
            });
            // Not cancelable, so the form is only closed through its buttons or the confirmation
            // step.
            dialogContactar.setCancelable(false);
            dialogContactar.show();
        }
    }

    /**
     * Shows the pickup text, reference and sector for a final check; it relies on solicitud having
     * been built by the request form's accept handler.
     */
    private void confirmarDireccion() {
        if (dialogConfirmacionDir == null) {
            try {
                if (viewXmlDirConfirmacion != null) {
                    parent = (ViewGroup) viewXmlDirConfirmacion.getParent();
                    if (parent != null) {
                        parent.removeView(viewXmlDirConfirmacion);
                    }
                }
                viewXmlDirConfirmacion = padre.inflate(R.layout.confirmar_direccion, viewGroupPadre, false);
            } catch (Exception ex) {
            }
            lblDireccionConfirmacion = (TextView) viewXmlDirConfirmacion.findViewById(R.id.txtDireccionActual);
            lblDireccionConfirmacion.setText(solicitud.getDireccion() + solicitud.getRef() + ". Sector: " + solicitud.getSector());
            txtDireccionConfirmacion = (EditText) viewXmlDirConfirmacion.findViewById(R.id.txtDireccionOpcional);
            btnDirCancelar = (Button) viewXmlDirConfirmacion.findViewById(R.id.btnCancelar);
            btnDirCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogConfirmacionDir.dismiss();
                }
            });
            btnDirAceptar = (Button) viewXmlDirConfirmacion.findViewById(R.id.btnAceptar);
            // A non-blank optional text (spaces removed for the test) is appended to the
            // reference. Order matters: the request is sent, both the form and this dialog are
            // closed, and only then does mostrarBuscador show the waiting screen and start the
            // timeout counter.
            btnDirAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!txtDireccionConfirmacion.getText().toString().replace(" ", "").equals("")) {
                        solicitud.setRef(solicitud.getRef() + txtDireccionConfirmacion.getText().toString());
                    }
                    ServicioCliente.enviarSolicitud(solicitud);
                    dialogContactar.dismiss();
                    dialogConfirmacionDir.dismiss();
                    mostrarBuscador();
                }
            });
            dialogConfirmacionDir = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
            dialogConfirmacionDir.setContentView(viewXmlDirConfirmacion);

            dialogConfirmacionDir.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogConfirmacionDir.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            dialogConfirmacionDir.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogConfirmacionDir = null;
                }
            });
            dialogConfirmacionDir.setCancelable(false);
            dialogConfirmacionDir.show();
        }
    }

    /**
     * Generic yes/no confirmation. accion selects what accept does: 1 calls the driver, 2 cancels
     * a pending request, 3 cancels the running service; any other value only closes the dialog.
     * While one confirmation is open, further calls are ignored, including their message.
     */
    private void mesanjeDeNotificacion(String msj, final int accion) {
        if (dialogConfirmar == null) {
            try {
                if (viewXmlConfirmacion != null) {
                    parent = (ViewGroup) viewXmlConfirmacion.getParent();
                    if (parent != null) {
                        parent.removeView(viewXmlConfirmacion);
                    }
                }
                viewXmlConfirmacion = padre.inflate(R.layout.confirmacion, viewGroupPadre, false);
                lblMensaje = (TextView) viewXmlConfirmacion.findViewById(R.id.lblMensaje);
                // The message is set only when the dialog is built, which happens only when none
                // is open.
                lblMensaje.setText(msj);
            } catch (Exception ex) {
            }
            btnAceptarTemp = (Button) viewXmlConfirmacion.findViewById(R.id.btnAceptar);
            btnAceptarTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (accion) {
                        case 1:
                            llamarTaxista();
                            break;
                        case 2:
                            cancelarSolicitud();
                            break;
                        case 3:
                            cancelarServicio();
                            break;
                    }
                    dialogConfirmar.dismiss();
                }
            });
            btnCancelarTemp = (Button) viewXmlConfirmacion.findViewById(R.id.btnCancelar);
            btnCancelarTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogConfirmar.dismiss();
                }
            });
            dialogConfirmar = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
            dialogConfirmar.setContentView(viewXmlConfirmacion);

            dialogConfirmar.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogConfirmar.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            dialogConfirmar.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogConfirmar = null;
                }
            });
            dialogConfirmar.setCancelable(false);
            dialogConfirmar.show();
        }
    }

    /**
     * Starts a direct phone call to the assigned driver's number; this needs the CALL_PHONE
     * permission, and any exception, such as no driver yet, leaves the screen unchanged.
     */
    private void llamarTaxista() {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + taxista.getTelefono()));
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Must be called before the fragment's view is created and before any public method here,
     * since they all use the host activity.
     */
    public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente) {
        this.homePrincipalCliente = homePrincipalCliente;
    }

    /**
     * Shows the waiting screen after a request is sent and starts the timeout counter; if the
     * screen is already open nothing changes, so only one counter is started per screen.
     */
    public void mostrarBuscador() {
        if (dialogBuscando == null) {
            try {
                if (xmlViewBuscando != null) {
                    parent = (ViewGroup) xmlViewBuscando.getParent();
                    if (parent != null) {
                        parent.removeView(xmlViewBuscando);
                    }
                }
                xmlViewBuscando = padre.inflate(R.layout.enviando_solicitud, viewGroupPadre, false);
            } catch (Exception ex) {
            }
            // 15 by 15 pixel size with a right margin of 5 for every marker added by visto.
            paramsVisto = new LinearLayout.LayoutParams(15, 15);
            paramsVisto.setMargins(0, 0, 5, 0);
            wViewBuscando = (WebView) xmlViewBuscando.findViewById(R.id.wViewBuscando);
            // The base URL points at the drawable resources so the relative image name in the HTML
            // loads from the app's own drawables.
            wViewBuscando.loadDataWithBaseURL("file:///android_res/drawable/", "<style>body{ text-align: center; background-image: url('file:///android_res/drawable/taxis_calle.jpg'); background-size: 100% 100%;background-repeat: no-repeat; } #Absolute-Center { margin: auto; position: absolute; top: 0; left: 0; bottom: 0; right: 0;}</style><center><img src='mapa_animado.gif' id='Absolute-Center' /></center>", "text/html", "utf-8", null);
            imgLupa = (ImageView) xmlViewBuscando.findViewById(R.id.imgLupa);
            lyoutVisto = (LinearLayout) xmlViewBuscando.findViewById(R.id.lyoutVisto);
            btnBuscando = (Button) xmlViewBuscando.findViewById(R.id.btnCancelar);
            // Action 2 of mesanjeDeNotificacion cancels the pending request after confirmation.
            btnBuscando.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mesanjeDeNotificacion("Seguro que quiere cancelar?", 2);
                }
            });

            rotacion = AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.rotacion);
            imgLupa.setAnimation(rotacion);

            dialogBuscando = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
            dialogBuscando.setContentView(xmlViewBuscando);

            dialogBuscando.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogBuscando.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

            // Resetting lyoutVisto, lblVisto and intVisto here means markers from one search do
            // not carry into the next.
            dialogBuscando.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogBuscando = null;
                    lyoutVisto = null;
                    lblVisto = null;
                    intVisto = 0;
                }
            });
            dialogBuscando.setCancelable(false);
            dialogBuscando.show();
            // A fresh counter is created for each waiting screen; its constructor sets
            // runSolicitud back to true.
            theadSolicitud = new TheadSolicitud();
            theadSolicitud.execute();
        }
    }

    /**
     * Cancels a pending request: closes the waiting screen, tells the server, resets the host's
     * request id to 0, then stops the counter and shows the timeout notice through
     * cancelarTiempoAutomatico(0).
     */
    private void cancelarSolicitud() {
        if (dialogBuscando != null) {
            dialogBuscando.dismiss();
        }
        ServicioCliente.cancelarSolicitud();
        HomePrincipalCliente.setIdSolicitud(0);
        cancelarTiempoAutomatico(0);
    }

    /**
     * Cancels an accepted service: closes the waiting screen if open, tells the server, lets the
     * host cancel the service and returns the screen to the pickup layout.
     */
    private void cancelarServicio() {
        if (dialogBuscando != null) {
            dialogBuscando.dismiss();
        }
        ServicioCliente.cancelarSolicitud();
        HomePrincipalCliente.cancelarServicio(8, 1);
        mostrarDefault();
    }

    /**
     * Called when a driver accepts. The driver is stored first because calling and chat read it
     * later. The UI work runs on the UI thread, while the counter is stopped with type 1 on the
     * calling thread, so no timeout notice appears.
     */
    public void desplegarTaxista(final Taxista taxista) {
        this.taxista = taxista;
        try {
            homePrincipalCliente.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (dialogBuscando != null) {
                            dialogBuscando.dismiss();
                        }
                        // Swaps the request panel for the driver panel and fills it; photos load
                        // asynchronously through CargarImagen from the parameter URL prefixes
                        // joined with the driver's paths.
                        lyoutSolicitud.setVisibility(View.INVISIBLE);
                        lyoutTaxista.setVisibility(View.VISIBLE);
                        mostrarEstado(taxista.getEstadoPosicion());
                        txtNombreTaxista.setText(taxista.getNombre());
                        txtCarro.setText(taxista.getVehiculo());

                        perfilTaxista = new CargarImagen(imgPerfil);
                        perfilTaxista.execute(Parametros.getUrlImagen() + taxista.getUrlFoto());
                        perfilCarro = new CargarImagen(imgCarro);
                        perfilCarro.execute(Parametros.getUrlCarro() + taxista.getUrlCarro());
                    } catch (Exception ex) {
                    }
                }
            });
            cancelarTiempoAutomatico(1);
        } catch (Exception ex) {
        }
    }

    /**
     * Maps the driver's status code to a label: 1 arrived, 2 aboard, 3 trip started, 4 moving;
     * other codes leave the label unchanged. Status 2 also hides and disables the service cancel
     * button, which mostrarTarifario shows again.
     */
    public void mostrarEstado(int estado) {
        switch (estado) {
            case 1:
                lblEstado.setText("El taxista ya llego");
                break;
            case 2:
                lblEstado.setText("Abordo");
                try {
                    btnCancelarServicio.setEnabled(false);
                    btnCancelarServicio.setVisibility(View.INVISIBLE);
                } catch (Exception ex) {
                }
                break;
            case 3:
                lblEstado.setText("Viaje iniciado");
                break;
            case 4:
                lblEstado.setText("El taxi va avanzando");
                break;
        }
    }

    /**
     * Returns to the pickup layout and refreshes the shown current address; used after a cancel
     * and when a trip ends.
     */
    public void mostrarDefault() {
        lyoutSolicitud.setVisibility(View.VISIBLE);
        lyoutTaxista.setVisibility(View.INVISIBLE);
        HomePrincipalCliente.mostrarDireccionActual();
    }

    /**
     * Shows the trip summary and rating dialog on the UI thread. The rating resets to 1 and the
     * cancel button comes back for the next ride even if the summary dialog is already open.
     */
    public void mostrarTarifario(final Tarifario tarifario) {
        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                calificacion = 1;
                try {
                    btnCancelarServicio.setEnabled(true);
                    btnCancelarServicio.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                }
                if (dialogTarifario == null) {
                    // The host's status dialog is closed before the summary replaces it.
                    if (homePrincipalCliente.getDialogEstado() != null) {
                        homePrincipalCliente.getDialogEstado().dismiss();
                    }
                    try {
                        if (viewXmlTarifario != null) {
                            parent = (ViewGroup) viewXmlTarifario.getParent();
                            if (parent != null) {
                                parent.removeView(viewXmlTarifario);
                            }
                        }
                        viewXmlTarifario = padre.inflate(R.layout.servicio_terminado_cliente, viewGroupPadre, false);
                    } catch (Exception ex) {
                    }
                    mostrarDefault();
                    // The route is drawn only when a route map fragment with that id is a child of
                    // this fragment; otherwise only a log line is written.
                    if (getChildFragmentManager().findFragmentById(R.id.mapRecorridoCliente) != null) {
                        mapaRecorrido = getChildFragmentManager().findFragmentById(R.id.mapRecorridoCliente);
                        try {
                            if (homePrincipalCliente != null) {
                                homePrincipalCliente.setMapFragmentRecorrido(mapaRecorrido, tarifario.getRecorrido());
                            }
                        } catch (Exception ex) {
                        }
                    } else {
                        Log.e("Recorrido", "Nulo");
                    }
                    fechaTarifa = (TextView) viewXmlTarifario.findViewById(R.id.txtTarifaFecha);
                    fechaTarifa.setText(tarifario.getFecha());
                    txtKm = (TextView) viewXmlTarifario.findViewById(R.id.txtKm);
                    txtKm.setText(tarifario.getKm());
                    montoTarifa = (TextView) viewXmlTarifario.findViewById(R.id.txtTarifaMonto);
                    montoTarifa.setText(tarifario.getMonto());
                    try {
                        // Star N sets the rating to N; stars 2 to N get start_ico and the rest
                        // star_bk_ico. For example star 3 gives rating 3 with stars 2 and 3 filled
                        // and 4 and 5 empty. Star 1's own image is never changed by these
                        // handlers.
                        star1 = (ImageView) viewXmlTarifario.findViewById(R.id.star1);
                        star1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                calificacion = 1;
                                star2.setImageDrawable(getResources().getDrawable(R.drawable.star_bk_ico));
                                star3.setImageDrawable(getResources().getDrawable(R.drawable.star_bk_ico));
                                star4.setImageDrawable(getResources().getDrawable(R.drawable.star_bk_ico));
                                star5.setImageDrawable(getResources().getDrawable(R.drawable.star_bk_ico));
                            }
                        });
                        star2 = (ImageView) viewXmlTarifario.findViewById(R.id.star2);
                        star2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                calificacion = 2;
                                star2.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                                star3.setImageDrawable(getResources().getDrawable(R.drawable.star_bk_ico));
                                star4.setImageDrawable(getResources().getDrawable(R.drawable.star_bk_ico));
                                star5.setImageDrawable(getResources().getDrawable(R.drawable.star_bk_ico));
                            }
                        });
                        star3 = (ImageView) viewXmlTarifario.findViewById(R.id.star3);
                        star3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                calificacion = 3;
                                star2.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                                star3.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                                star4.setImageDrawable(getResources().getDrawable(R.drawable.star_bk_ico));
                                star5.setImageDrawable(getResources().getDrawable(R.drawable.star_bk_ico));
                            }
                        });
                        star4 = (ImageView) viewXmlTarifario.findViewById(R.id.star4);
                        star4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                calificacion = 4;
                                star2.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                                star3.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                                star4.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                                star5.setImageDrawable(getResources().getDrawable(R.drawable.star_bk_ico));
                            }
                        });
                        star5 = (ImageView) viewXmlTarifario.findViewById(R.id.star5);
                        star5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                calificacion = 5;
                                star2.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                                star3.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                                star4.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                                star5.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                            }
                        });
                        btnAceptarTarifario = (Button) viewXmlTarifario.findViewById(R.id.btnAceptar);
                        // Sends the rating with the host's current request id, clears the map and
                        // closes the summary.
                        btnAceptarTarifario.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ServicioCliente.enviarCalificacion(HomePrincipalCliente.getIdSolicitud(), calificacion);
                                homePrincipalCliente.limpiarMapa();
                                dialogTarifario.dismiss();
                            }
                        });

                        dialogTarifario = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                        dialogTarifario.setContentView(viewXmlTarifario);

                        dialogTarifario.getWindow().setBackgroundDrawable(
                                new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialogTarifario.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                        dialogTarifario.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogTarifario = null;
                            }
                        });
                        dialogTarifario.setCancelable(false);
                        dialogTarifario.show();
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Opens the chat window, or, if it is already open, only appends the given message. On opening
     * it closes the contact dialog, clears the message list and redraws the full history from the
     * local database without saving it again; a null message with the window open does nothing.
     */
    public void chatTaxista(final MensajesChat mensajeChat) {
        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialogChatCliente == null) {
                    if (dialogContactar != null) {
                        dialogContactar.dismiss();
                    }
                    try {
                        if (xmlChatCliente != null) {
                            parent = (ViewGroup) xmlChatCliente.getParent();
                            if (parent != null) {
                                parent.removeView(xmlChatCliente);
                            }
                        }
                        xmlChatCliente = padre.inflate(R.layout.chat, viewGroupPadre, false);
                    } catch (Exception ex) {
                    }
                    imgCerrar = (ImageView) xmlChatCliente.findViewById(R.id.imgCerrar);
                    imgCerrar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogChatCliente.dismiss();
                        }
                    });
                    svChat = (ScrollView) xmlChatCliente.findViewById(R.id.svChat);
                    lyoutMainMsgs = (LinearLayout) xmlChatCliente.findViewById(R.id.lyoutMainMsgs);
                    txtChat = (EditText) xmlChatCliente.findViewById(R.id.txtEnviar);
                    // Both handlers clear the field through enviarChat, so after a send the next
                    // text change sees no line break.
                    txtChat.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // A line break in the text sends the message
                            char[] letras = s.toString().toCharArray();
                            for (char ch : letras) {
                                if (ch == '\n') {
                                    // Uses the assigned driver's service id as the chat id.
                                    enviarChat(Integer.parseInt(taxista.getIdServicio()));
                                }
                            }
                        }
                    });
                    btnEnviarChat = (ImageButton) xmlChatCliente.findViewById(R.id.imgBntEnviarChat);
                    btnEnviarChat.setOnClickListener(new View.OnClickListener() {
                        // Without an assigned driver the host's current request id is used
                        // instead.
                        @Override
                        public void onClick(View v) {
                            if (taxista != null) {
                                enviarChat(Integer.parseInt(taxista.getIdServicio()));
                            } else {
                                enviarChat(HomePrincipalCliente.getIdSolicitud());
                            }
                        }
                    });

                    // Hidden template rows; their widths and paddings are copied onto each message
                    // row built in mostrarChat.
                    lyoutTempEnviado = (LinearLayout) xmlChatCliente.findViewById(R.id.lyoutTempEnviado);
                    lblMsgTempEnviado = (TextView) xmlChatCliente.findViewById(R.id.lblMsgTempEnviado);
                    lblHoraTempEnviado = (TextView) xmlChatCliente.findViewById(R.id.lblHoraTempEnviado);

                    lyoutTempRecibido = (LinearLayout) xmlChatCliente.findViewById(R.id.lyoutTempRecibido);
                    lblMsgTempRecibido = (TextView) xmlChatCliente.findViewById(R.id.lblMsgTempRecibido);
                    lblHoraTempRecibido = (TextView) xmlChatCliente.findViewById(R.id.lblHoraTempRecibido);

                    lyoutMainMsgs.removeAllViews();
                    try {
                        // Any database failure leaves mensajesChats as it was, possibly null,
                        // which the next check skips.
                        DataBase db = new DataBase(homePrincipalCliente);
                        db.abrir();
                        mensajesChats = db.verMensajes();
                        db.cerrar();
                    } catch (Exception ex) {
                    }
                    if (mensajesChats != null) {
                        for (int i = 0; i < mensajesChats.size(); i++) {
                            mostrarChat(mensajesChats.get(i), mensajesChats.get(i).getTipo(), false);
                        }
                    }

                    dialogChatCliente = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                    dialogChatCliente.setContentView(xmlChatCliente);

                    dialogChatCliente.getWindow().setBackgroundDrawable(
                            new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialogChatCliente.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                    dialogChatCliente.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogChatCliente = null;
                        }
                    });
                    dialogChatCliente.setCancelable(false);
                    dialogChatCliente.show();
                } else {
                    if (mensajeChat != null) {
                        mostrarChat(mensajeChat, mensajeChat.getTipo(), false);
                    }
                }
            }
        });

    }

    /**
     * Adds one chat row on the UI thread, saving it first when guardar is true; a save that throws
     * is retried once with a new connection. tipo 1 builds a right-aligned bubble from the sent
     * template, tipo 2 a bubble with the left-side background from the received template; other
     * values draw nothing. Rows are only drawn once the chat layout has been inflated, but saving
     * happens regardless.
     */
    public void mostrarChat(final MensajesChat msjMostrar, final int tipo, final boolean guardar) {
        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            public void run() {
                try {
                    if (guardar) {
                        try {
                            DataBase db = new DataBase(homePrincipalCliente);
                            db.abrir();
                            db.guardarChat(msjMostrar.getMensaje(), tipo, msjMostrar.getHora());
                            db.cerrar();
                        } catch (Exception ex) {
                            try {
                                DataBase db = new DataBase(homePrincipalCliente);
                                db.abrir();
                                db.guardarChat(msjMostrar.getMensaje(), tipo, msjMostrar.getHora());
                                db.cerrar();
                            } catch (Exception ex1) {
                            }
                        }
                    }
                    if (lyoutTempEnviado != null) {
                        switch (tipo) {
                            case 1:
                                lyoutEnvidado = new LinearLayout(homePrincipalCliente);
                                // Row width comes from the sent template for both kinds of
                                // message, so sent and received bubbles share one width.
                                lpChatEnviado = new LinearLayout.LayoutParams(lyoutTempEnviado.getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lpChatEnviado.setMargins(0, 0, 0, 5);
                                lpChatEnviado.gravity = Gravity.RIGHT;
                                lyoutEnvidado.setLayoutParams(lpChatEnviado);
                                lyoutEnvidado.setGravity(Gravity.RIGHT);
                                lyoutEnvidado.setOrientation(LinearLayout.HORIZONTAL);
                                lyoutEnvidado.setBackground(getResources().getDrawable(R.drawable.chat_img_bg));
                                lyoutEnvidado.setPaddingRelative(0, lyoutTempEnviado.getPaddingTop(), lyoutTempEnviado.getPaddingRight(), lyoutTempEnviado.getPaddingBottom());
                                lblMensajeEnviado = new TextView(homePrincipalCliente);
                                lpMensajeEnviado = new LinearLayout.LayoutParams(lblMsgTempEnviado.getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lpMensajeEnviado.gravity = Gravity.CENTER_VERTICAL;
                                lblMensajeEnviado.setLayoutParams(lpMensajeEnviado);
                                lblMensajeEnviado.setText(msjMostrar.getMensaje());
                                lyoutEnvidado.addView(lblMensajeEnviado);
                                lblHoraEnviado = new TextView(homePrincipalCliente);
                                lpHoraEnviado = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lpHoraEnviado.gravity = Gravity.BOTTOM;
                                lblHoraEnviado.setLayoutParams(lpHoraEnviado);
                                lblHoraEnviado.setText(msjMostrar.getHora());
                                lyoutEnvidado.addView(lblHoraEnviado);
                                lyoutMainMsgs.addView(lyoutEnvidado);
                                // Scrolling is posted so it runs after the new row is laid out and
                                // the scroll range includes it.
                                svChat.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        svChat.fullScroll(ScrollView.FOCUS_DOWN);
                                    }
                                });
                                break;
                            case 2:
                                lyoutRecibido = new LinearLayout(homePrincipalCliente);
                                lpChatRecibido = new LinearLayout.LayoutParams(lyoutTempEnviado.getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lpChatRecibido.setMargins(0, 0, 0, 5);
                                lyoutRecibido.setLayoutParams(lpChatRecibido);
                                lyoutRecibido.setGravity(Gravity.RIGHT);
                                lyoutRecibido.setOrientation(LinearLayout.HORIZONTAL);
                                lyoutRecibido.setBackground(getResources().getDrawable(R.drawable.chat_img_bg_left));
                                lyoutRecibido.setPaddingRelative(0, lyoutTempRecibido.getPaddingTop(), lyoutTempRecibido.getPaddingRight(), lyoutTempRecibido.getPaddingBottom());
                                lblMensajeRecibido = new TextView(homePrincipalCliente);
                                lpMensajeRecibido = new LinearLayout.LayoutParams(lblMsgTempRecibido.getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lpMensajeRecibido.gravity = Gravity.CENTER_VERTICAL;
                                lblMensajeRecibido.setLayoutParams(lpMensajeRecibido);
                                lblMensajeRecibido.setText(msjMostrar.getMensaje());
                                lyoutRecibido.addView(lblMensajeRecibido);
                                lblHoraRecibido = new TextView(homePrincipalCliente);
                                lpHoraRecibido = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                lpHoraRecibido.gravity = Gravity.BOTTOM;
                                lblHoraRecibido.setLayoutParams(lpHoraRecibido);
                                lblHoraRecibido.setText(msjMostrar.getHora());
                                lyoutRecibido.addView(lblHoraRecibido);
                                lyoutMainMsgs.addView(lyoutRecibido);
                                svChat.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        svChat.fullScroll(ScrollView.FOCUS_DOWN);
                                    }
                                });
                                break;

                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Sends the typed text when it has something other than spaces. The time shown uses "hh:mm a",
     * so 14:05 becomes "02:05 PM" with the default locale's AM/PM text. The row is drawn and saved
     * locally as tipo 1 before the field is cleared and the JSON is sent to the server; any
     * exception drops the message silently.
     */
    protected void enviarChat(int id) {
        try {
            if (!txtChat.getText().toString().replace(" ", "").equals("")) {
                fecha = new Date();
                sdfFecha = new SimpleDateFormat("dd-MM-yyyy H:mm:ss");
                sdfHora = new SimpleDateFormat("hh:mm a");
                jsonChatEnviar = new JSONObject();
                jsonChatEnviar.put("idServ", id);
                jsonChatEnviar.put("msj", txtChat.getText().toString());
                jsonChatEnviar.put("fecha", sdfFecha.format(fecha));
                jsonChatEnviar.put("hora", sdfHora.format(fecha));
                jsonChatEnviar.put("tipo", 1);
                jsonChatEnviar.put("mod", 1);
                mensajeChat = new MensajesChat(1, txtChat.getText().toString(), sdfHora.format(fecha));
                mostrarChat(mensajeChat, 1, true);
                txtChat.setText("");
                ServicioCliente.enviarChat(jsonChatEnviar);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Adds a marker for a driver unit while the waiting screen is showing. Each unit id appears
     * once, its marker's view id being the unit id, and at most 10 markers fit.
     */
    public void visto(final int unidad) {
        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void run() {
                try {
                    if (dialogBuscando != null && dialogBuscando.isShowing()) {
                        // The first report creates the 10-slot array and fills slot 0, resetting
                        // intVisto to 0.
                        if (lblVisto == null) {
                            intVisto = 0;
                            lblVisto = new TextView[10];
                            lblVisto[0] = new TextView(homePrincipalCliente);
                            lblVisto[0].setBackground(getResources().getDrawable(R.drawable.styles_oval_visto));

                            lblVisto[0].setLayoutParams(paramsVisto);
                            try {
                                lblVisto[0].setId(unidad);
                            } catch (Exception ex) {
                            }
                            lyoutVisto.addView(lblVisto[0]);
                        } else {
                            // A new marker is added only when 9 or fewer exist; with 9 markers
                            // intVisto is 8, so the new one goes into slot 9, the last slot of the
                            // array.
                            if (lyoutVisto.getChildCount() <= 9) {
                                boolean agregar = true;
                                // Any existing marker whose view id equals the unit id marks this
                                // unit as already shown.
                                for (int i = 0; i < lyoutVisto.getChildCount(); i++) {
                                    try {
                                        if (lblVisto[i].getId() == unidad) {
                                            agregar = false;
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                                    if (agregar) {
                                        intVisto++;
                                        lblVisto[intVisto] = new TextView(homePrincipalCliente);
                                        lblVisto[intVisto].setId(unidad);
                                        lblVisto[intVisto].setBackground(getResources().getDrawable(R.drawable.styles_oval_visto));
                                        lblVisto[intVisto].setLayoutParams(paramsVisto);
                                        lyoutVisto.addView(lblVisto[intVisto]);
                                    }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e("Visto", "" + ex.getMessage());
                }
            }
        });
    }

    /**
     * Null whenever the chat window is closed, so callers can tell whether it is open.
     */
    public Dialog getDialogChatCliente() {
        return dialogChatCliente;
    }

    public Solicitud getSolicitud() {
        return solicitud;
    }

    /**
     * Stops the timeout counter if one is running, cancelling its task with interruption and
     * clearing the loop flag and field. Type 0 then shows a single-button notice that the waiting
     * time ran out; any other type only stops the counter.
     */
    private void cancelarTiempoAutomatico(final int tipo) {
        try {
            if (theadSolicitud != null && !theadSolicitud.isCancelled()) {
                theadSolicitud.cancel(true);
                runSolicitud = false;
                theadSolicitud = null;
            }
        } catch (Exception ex) {
        }
        if (tipo == 0) {
            homePrincipalCliente.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only one notice at a time; it is rebuilt from its layout each time and its
                    // field is cleared on dismiss.
                    if (dialogNotificacionTiempo == null) {
                        try {
                            if (xmlNoticiacionTiempo != null) {
                                parent = (ViewGroup) xmlNoticiacionTiempo.getParent();
                                if (parent != null) {
                                    parent.removeView(xmlNoticiacionTiempo);
                                }
                            }
                            xmlNoticiacionTiempo = padre.inflate(R.layout.confirmacion_unica, viewGroupPadre, false);
                        } catch (Exception ex) {
                        }
                        lblNotificacionTiempo = (TextView) xmlNoticiacionTiempo.findViewById(R.id.lblMensaje);
                        lblNotificacionTiempo.setText("Tiempo de espera agotado.");
                        btnAceptarNotificacionTiempo = (Button) xmlNoticiacionTiempo.findViewById(R.id.btnAceptar);
                        btnAceptarNotificacionTiempo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogNotificacionTiempo.dismiss();
                            }
                        });

                        dialogNotificacionTiempo = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                        dialogNotificacionTiempo.setContentView(xmlNoticiacionTiempo);

                        dialogNotificacionTiempo.getWindow().setBackgroundDrawable(
                                new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialogNotificacionTiempo.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

                        dialogNotificacionTiempo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogNotificacionTiempo = null;
                            }
                        });
                        dialogNotificacionTiempo.setCancelable(false);
                        dialogNotificacionTiempo.show();
                    }
                }
            });
        }
    }

    /**
     * Stored destination used by solicitar when its mode is not 1 and added to the request on
     * accept.
     */
    public void setDireccionyDestino(DireccionyDestino direccionyDestino) {
        this.direccionyDestino = direccionyDestino;
    }

    // Counts seconds while the request is pending and cancels it once tiempoSolitud is reached
    private class TheadSolicitud extends AsyncTask<Void, Void, Void> {
        /**
         * Seconds counted so far for the current request.
         */
        int temp = 0;

        /**
         * Setting runSolicitud here means building a counter re-enables the loop even after an
         * earlier one was stopped.
         */
        public TheadSolicitud() {
            runSolicitud = true;
            temp = 0;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each pass takes about one second. With tiempoSolitud 60, the 60th pass raises temp
            // to 60 and the 61st finds it no longer below the limit, so the request is cancelled
            // about 60 seconds after start; clearing the flag first ends the loop after that pass.
            while (runSolicitud) {
                if (temp < tiempoSolitud) {
                    temp++;
                } else {
                    try {
                        runSolicitud = false;
                        cancelarSolicitud();
                    } catch (Exception ex) {
                    }
                }
                try {
                    // An interruption from cancel(true) is caught here, and the loop then exits
                    // because cancelarTiempoAutomatico has already cleared runSolicitud.
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
            }
            return null;
        }
    }
}
