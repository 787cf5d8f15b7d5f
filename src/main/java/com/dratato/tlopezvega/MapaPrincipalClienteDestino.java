/*
 * Fragment for the client's destination step on the map. onCreateView inflates mapa_destino and
 * wires the destination autocomplete, the close icon, the route distance, time and total labels,
 * and the request and my-location buttons. Most actions are delegated to the host
 * HomePrincipalCliente. The route labels, the address label and the nested map fragment are handed
 * to the host through setters so the host can update them. The inflated view is wrapped in a
 * TouchableWrapperCliente, and that wrapper is what the fragment returns. The host is read
 * throughout onCreateView, so setHomePrincipalCliente has to run first for the wiring to reach it.
 */
package com.dratato.tlopezvega;

import adapter.AutoCompleteAdapter;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import control.TouchableWrapperCliente;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import modelo.MensajesChat;
import modelo.Solicitud;
import modelo.Taxista;

import org.json.JSONObject;

public class MapaPrincipalClienteDestino extends Fragment {
	private HomePrincipalCliente homePrincipalCliente;
	private Fragment mapa;
	private TextView txtKm, txtTiempo, txtTotal, lblDireccion,
	lblHoraTempEnviado, lblMsgTempEnviado, lblHoraTempRecibido, lblMsgTempRecibido;
	private ImageView imgCerrarDirDinamica, imgCerrar, imgClose;
	private LinearLayout btnLyoutPedir, lyoutTempRecibido, lyoutTempEnviado;
	private RelativeLayout loutDireccion, loutBuscadorDinamico;
	private FloatingActionButton btnUbicacion;
	
	// Autocompletable 
	private AutoCompleteTextView txtDirDinamica;
	private AutoCompleteAdapter autoCompleteAdapter;
	
	private LinearLayout lyoutMainMsgs, lyoutVisto;
	private RelativeLayout lyoutSolicitud, lyoutSeleccion;
	
	private TextView lblMensajeRecibido, lblHoraRecibido,
		lblMensajeEnviado, lblHoraEnviado, lblMensaje;
	
	// Clase del taxista y solicitud
	private Solicitud solicitud;
	private Taxista taxista;
	
	private Animation rotacion;
	
	// Utilizado para formatear el tiempo
	private SimpleDateFormat sdfHora;
	private int defaultTamanoParametros = 0;
	private SimpleDateFormat sdfFecha;
	private Date fecha;
	
	private MensajesChat mensajeChat;
	private LinearLayout.LayoutParams lpChatRecibido, lpChatEnviado,
	lpHoraRecibido, lpHoraEnviado, lpMensajeRecibido, lpMensajeEnviado;
	private TextView[] lblVisto;
	private ArrayList<MensajesChat> mensajesChats;
	private JSONObject jsonChatEnviar, jsonChat;
	private ViewGroup.LayoutParams lyoutParametros;
	private LinearLayout.LayoutParams paramsVisto;
	
	private LinearLayout lyoutCantidad, lyoutEnvidado, lyoutRecibido;
	
	private RelativeLayout lyoutTaxista;
	private EditText txtDetalle, txtCantidad, txtChat, 
	txtDireccion, txtDireccionConfirmacion;
	private ImageButton btnEnviarChat;
	private Button btnAceptarTemp, btnAceptarTarifario, 
	btnCancelarTemp, btnCancelarServicio, btnContactar,
	btnLlamar, btnChat, btnAceptarNotificacionTiempo,
	btnDirCancelar, btnDirAceptar;
	private ImageView imgCarro, imgBasico, imgMinibus, imgConfortable;
	private TextView fechaTarifa, montoTarifa, txtCarro, txtNombreTaxista, 
	lblEstado, lblNotificacionTiempo, lblDireccionConfirmacion;
	private ImageView imgPerfil, star1, star2, star3, star4, star5, 
	imgBuscarDireccion, imgLupa;
	private static Dialog dialogConfirmar, dialogContactar;
	private Dialog dialogBuscando, 
	dialogChatCliente, dialogTarifario, dialogNotificacionTiempo, dialogConfirmacionDir;
	private Button btnBuscando;
	protected ViewGroup viewGroupPadre;
	private ScrollView svChat;
	private CargarImagen perfilCarro, perfilTaxista;
	/**
	 * Static, so the last inflated view is shared across instances of this fragment and survives
	 * between onCreateView calls.
	 */
	private static View rootView;
	
	private int intVisto, tipoVehiculo, pasajeros;
	private int calificacion;
	
	protected LayoutInflater padre;
	
	private View xmlViewBuscando, xmlChatCliente, xmlNoticiacionTiempo,
	viewXmlConfirmacion, viewXmlContactar, viewXmlTarifario, viewXmlDirConfirmacion;
	private WebView wViewBuscando;
	
	private InputMethodManager imm;
	
	// PARTE VISUAL
	public TouchableWrapperCliente mTouchView;
	
	private ViewGroup parent;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		padre = inflater;
		viewGroupPadre = container;
		
		// A view kept from an earlier call may still sit in its old parent. It is detached so it
		// can be attached again.
		if (rootView != null){
			parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		try{
			// If inflation throws, rootView keeps the earlier, now-detached view, and the rest of
			// this method reuses it.
			rootView = inflater.inflate(R.layout.mapa_destino, container, false);
		}catch(Exception e){}

		// Any failure in this block skips the remaining wiring inside it and is logged under the
		// tag "Btn".
		try	{
			loutBuscadorDinamico = (RelativeLayout) rootView.findViewById(R.id.loutBuscadorDinamico);
			imgCerrarDirDinamica = (ImageView) rootView.findViewById(R.id.imgCerrarDirDinamica);
			imgCerrarDirDinamica.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					homePrincipalCliente.volver();
				}
			});
			
			// Suggestions come from this adapter and are cast to Address when picked.
			autoCompleteAdapter = new AutoCompleteAdapter(homePrincipalCliente);
			txtDirDinamica = (AutoCompleteTextView) rootView.findViewById(R.id.txtDirDinamica);
			txtDirDinamica.setAdapter(autoCompleteAdapter);
			txtDirDinamica.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					try {
						// Item clicks already arrive on the UI thread, so runOnUiThread runs the
						// block at once. toggleSoftInput flips the keyboard's current state rather
						// than forcing it shown or hidden.
						homePrincipalCliente.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								homePrincipalCliente.ubicacionDestino(homePrincipalCliente, 
										(Address) autoCompleteAdapter.getItem(position));
								imm =	(InputMethodManager) homePrincipalCliente.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);	
							}
						});
					} catch (Exception e) {}
					
				}
			});
			
			//Informacion del trayceto
			try	{
				txtKm = (TextView) rootView.findViewById(R.id.txtKm);
				homePrincipalCliente.setTxtKm(txtKm);
				
				txtTiempo = (TextView) rootView.findViewById(R.id.txtTiempo);
				homePrincipalCliente.setTxtTiempo(txtTiempo);
				
				txtTotal = (TextView) rootView.findViewById(R.id.txtTotal);
				homePrincipalCliente.setTxtTotal(txtTotal);
			}catch(Exception e){}
			loutDireccion = (RelativeLayout) rootView.findViewById(R.id.lyoutDirecion);
			// This label is given to the host further down as the point-A address label.
			lblDireccion = (TextView) rootView.findViewById(R.id.lblPreDirecion);
			
			//Botones 
			btnLyoutPedir = (LinearLayout) rootView.findViewById(R.id.btnLyoutPedir);
			btnLyoutPedir.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					homePrincipalCliente.solicitarDestino();
				}
			});
			
			btnUbicacion = (FloatingActionButton) rootView.findViewById(R.id.btnUbicacionClte);
			btnUbicacion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					homePrincipalCliente.miUbicacion();
				}
			});
		}catch(Exception e){Log.e("Btn", ""+e.getMessage());}

		//-----------------------------------------------------------------------------------------
		
		//mapa
        try {
        	// The inflated layout becomes the only child of this wrapper. The wrapper also gets
        	// the host, so it can route map touches to it.
        	mTouchView = new TouchableWrapperCliente(homePrincipalCliente);
        	mTouchView.setHomePrincipal(homePrincipalCliente);
			mTouchView.addView(rootView);
		} catch (Exception e) {}
        //Seteamos el textview de txtDirDinamica
        try {
			homePrincipalCliente.setTxtDirDinamica(txtDirDinamica);
		} catch (Exception e) {}
        try {
        	homePrincipalCliente.setLblDireccionPuntoA(lblDireccion);
        	
        	// The map is a nested fragment, so it is looked up in the child fragment manager. It
        	// reaches the host only when it is found and the host is set.
        	if (getChildFragmentManager().findFragmentById(R.id.mapPrincipalCliente) != null) {
				mapa = getChildFragmentManager().findFragmentById(R.id.mapPrincipalCliente);
				if(homePrincipalCliente != null){
					homePrincipalCliente.setMapFragmentDestino(mapa);
				}        	
        	}
		} catch (Exception e) {}
        // If building the wrapper failed, this may be null, and the fragment then has no view.
        return mTouchView;
    }
	
	/**
	 * Sets the activity used as context and as the target of every delegated action in
	 * onCreateView.
	 */
	public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente){
		this.homePrincipalCliente = homePrincipalCliente;
	}
	
}
