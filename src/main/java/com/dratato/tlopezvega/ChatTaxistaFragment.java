/*
 * Runs a chat screen between the taxi driver and an operator, drawing each message as a bubble
 * built in code from hidden template views in the layout. When the view is created, the saved
 * messages are loaded from DataBase and drawn without being saved again. Sending, by the button or
 * by a newline typed in the text box, draws and saves the bubble, then posts the JSON to the
 * server through Servicio. chatOperador lets the host push incoming messages into the same drawing
 * path. Every UI change goes through the host's runOnUiThread, so setHomePrincipalTaxista must be
 * called before onCreateView.
 */
package com.dratato.tlopezvega;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import modelo.DataBase;
import modelo.MensajesChat;

import org.json.JSONObject;

import servicio.Servicio;

public class ChatTaxistaFragment extends Fragment {

	/**
	 * Static, so it is shared by every instance of this fragment and holds whichever view was
	 * inflated most recently.
	 */
	private static View rootView;

	private ScrollView svChat;
	private LinearLayout lyoutMainMsgs;
	private EditText txtChat;
	private ImageButton btnEnviarChat;

	/**
	 * Template views from the layout; their widths and paddings are copied onto each new bubble so
	 * the look is set in XML rather than here.
	 */
	private LinearLayout lyoutTempEnviado;
	private TextView lblMsgTempEnviado;
	private TextView lblHoraTempEnviado;

	private LinearLayout lyoutTempRecibido;
	private TextView lblMsgTempRecibido;
	private TextView lblHoraTempRecibido;

	// Layout para enviar chat
	private LinearLayout.LayoutParams lpChatEnviado;
	private LinearLayout.LayoutParams lpMensajeEnviado;
	private LinearLayout.LayoutParams lpHoraEnviado;
	/**
	 * Overwritten on every sent bubble, so these fields only ever refer to the last one that was
	 * built.
	 */
	private LinearLayout lyoutEnvidado;
	private TextView lblMensajeEnviado;
	private TextView lblHoraEnviado;

	// Layout para recibir chat
	private LinearLayout.LayoutParams lpChatRecibido;
	private LinearLayout.LayoutParams lpMensajeRecibido;
	private LinearLayout.LayoutParams lpHoraRecibido;
	private LinearLayout lyoutRecibido;
	private TextView lblMensajeRecibido;
	private TextView lblHoraRecibido;

	/**
	 * Rebuilt on each send; the date, formats and message are not reused between calls.
	 */
	private JSONObject jsonChatEnviar;
	private Date fecha;
	private SimpleDateFormat sdfFecha;
	private SimpleDateFormat sdfHora;
	private MensajesChat mensajeChat;
	/**
	 * Static unit number read from the database in onCreateView and attached to every outgoing
	 * JSON message.
	 */
	private static int unidad;

	private ImageView imgClose;

	/**
	 * Host screen used as Context and UI-thread runner; a null here makes the load in onCreateView
	 * throw, and that exception is swallowed.
	 */
	private HomePrincipalTaxista homePrincipalTaxista;
	private ArrayList<MensajesChat> mensajesChats;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.chat_operador_taxista, container,
				false);

		svChat = (ScrollView) rootView.findViewById(R.id.svChat);
		lyoutMainMsgs = (LinearLayout) rootView.findViewById(R.id.lyoutMainMsgs);
		txtChat = (EditText) rootView.findViewById(R.id.txtEnviar);
		// A newline typed into the box counts as pressing send.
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
				// Un salto de linea envia el chat
				for (char c : s.toString().toCharArray()) {
					// Calls enviarChat once for each newline, but the first call clears the box,
					// so later calls find empty text and send nothing; text with no newline,
					// including the empty text left after clearing, sends nothing.
					if (c == '\n') {
						enviarChat();
					}
				}
			}
		});

		btnEnviarChat = (ImageButton) rootView.findViewById(R.id.imgBntEnviarChat);
		btnEnviarChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enviarChat();
			}
		});
		
		// Must be looked up before the load below, because mostrarChat skips drawing while
		// lyoutTempEnviado is null.
		lyoutTempEnviado = (LinearLayout) rootView.findViewById(R.id.lyoutTempEnviado);
		lblMsgTempEnviado = (TextView) rootView.findViewById(R.id.lblMsgTempEnviado);
		lblHoraTempEnviado = (TextView) rootView.findViewById(R.id.lblHoraTempEnviado);
		
		lyoutTempRecibido = (LinearLayout) rootView.findViewById(R.id.lyoutTempRecibido);
		lblMsgTempRecibido = (TextView) rootView.findViewById(R.id.lblMsgTempRecibido);
		lblHoraTempRecibido = (TextView) rootView.findViewById(R.id.lblHoraTempRecibido);
		
		try {
			// Clears any bubbles already shown, then reads the unit and the stored history in one
			// open/close of the database.
			homePrincipalTaxista.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Remover de los view los mensajes existentes 
					lyoutMainMsgs.removeAllViews();
					
					try {
						DataBase db = new DataBase(homePrincipalTaxista);
						db.abrir();
						unidad = db.getUnidad();

						mensajesChats = db.verMensajes();
						
						db.cerrar();

					} catch (Exception e) {
					}
					
					// Stays null if the database read failed, in which case nothing is drawn.
					if (mensajesChats != null) {
						for (int i = 0; i < mensajesChats.size(); i++) {
							// Passes false so that history being redrawn is not written back to
							// the database a second time.
							mostrarChat(mensajesChats.get(i),
									mensajesChats.get(i).getTipo(),
									false);
						}
					}
				}
			});
		} catch (Exception e) {
		}

		return rootView;
	}

	// Enviar el mensaje al operador y mostrarlo en el view
	protected void enviarChat() {
		try {
			// Only spaces are removed before the check, so "   " is rejected while any other
			// character is enough to send.
			if (!txtChat.getText().toString().replace(" ", "").equals("")) {
				fecha = new Date();
				// fecha carries the full 24-hour date and time; hora is the 12-hour clock shown in
				// the bubble, e.g. 14:05:09 becomes "02:05 PM".
				sdfFecha = new SimpleDateFormat("dd-MM-yyyy H:mm:ss");
				sdfHora = new SimpleDateFormat("hh:mm a");

				// Chat a enviar al operador
				jsonChatEnviar = new JSONObject();
				jsonChatEnviar.put("msj", txtChat.getText().toString());
				jsonChatEnviar.put("fecha", sdfFecha.format(fecha));
				jsonChatEnviar.put("hora", sdfHora.format(fecha));
				// Tipo 3 is the same value mostrarChat draws as a sent bubble.
				jsonChatEnviar.put("tipo", 3);
				jsonChatEnviar.put("mod", 2);
				jsonChatEnviar.put("unidad", unidad);
				
				mensajeChat = new MensajesChat(1, txtChat.getText().toString(),
						sdfHora.format(fecha));

				// Draws and saves the message before the box is cleared; clearing triggers
				// afterTextChanged with empty text, which sends nothing.
				mostrarChat(mensajeChat, 3, true);
				txtChat.setText("");

				// Enviar chat hacia al servidor
				Servicio.enviarChatOperador(jsonChatEnviar);

			}

		} catch (Exception e) {
		}
	}

	// Mostrar un mensaje en el view y, si se pide, guardarlo en la DB
	private void mostrarChat(final MensajesChat msjMostrar, final int tipo,
			final boolean guardar) {
		// Runs the whole save-then-draw sequence on the UI thread, because it creates and adds
		// views.
		homePrincipalTaxista.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
			@Override
			public void run() {
				try {

					// Saving is tried a second time if the first attempt throws; a failure on the
					// second try is ignored and the bubble is still drawn.
					if (guardar) {
						try {
							DataBase db = new DataBase(homePrincipalTaxista);
							db.abrir();
							db.guardarChat(msjMostrar.getMensaje(), tipo,
									msjMostrar.getHora());
							db.cerrar();

						} catch (Exception e) {
							try {
								DataBase db = new DataBase(
										homePrincipalTaxista);
								db.abrir();
								db.guardarChat(msjMostrar.getMensaje(), tipo,
										msjMostrar.getHora());
								db.cerrar();

							} catch (Exception e2) {

							}
						}
					}

					// Only tipo 3 (sent) and 4 (received) produce a bubble; any other tipo may
					// still be saved but is never shown.
					if (lyoutTempEnviado != null) {
						switch (tipo) {
						case 3:

							// chat del a la app enviado
							lyoutEnvidado = new LinearLayout(
									homePrincipalTaxista);
							// Bubble width comes from the template view, and the height wraps the
							// text; a 5-pixel bottom margin spaces it from the next bubble.
							lpChatEnviado = new LinearLayout.LayoutParams(
									lyoutTempEnviado.getLayoutParams().width,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lpChatEnviado.setMargins(0, 0, 0, 5);
							lpChatEnviado.gravity = Gravity.RIGHT;
							lyoutEnvidado.setLayoutParams(lpChatEnviado);
							lyoutEnvidado.setGravity(Gravity.RIGHT);
							lyoutEnvidado.setOrientation(LinearLayout.HORIZONTAL);
							lyoutEnvidado
									.setBackground(getResources()
											.getDrawable(R.drawable.chat_img_bg));
							// Keeps the template's top, right and bottom padding but sets the
							// start padding to 0.
							lyoutEnvidado.setPaddingRelative(0,
									lyoutTempEnviado.getPaddingTop(),
									lyoutTempEnviado.getPaddingRight(),
									lyoutTempEnviado.getPaddingBottom());

							// mensaje del chat enviado
							lblMensajeEnviado = new TextView(
									homePrincipalTaxista);
							lpMensajeEnviado = new LinearLayout.LayoutParams(
									lblMsgTempEnviado.getLayoutParams().width,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lpMensajeEnviado.gravity = Gravity.CENTER_VERTICAL;
							lblMensajeEnviado.setLayoutParams(lpMensajeEnviado);
							lblMensajeEnviado.setText(msjMostrar.getMensaje());
							lyoutEnvidado.addView(lblMensajeEnviado);

							// hora del chat enviado
							lblHoraEnviado = new TextView(homePrincipalTaxista);
							lpHoraEnviado = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lpHoraEnviado.gravity = Gravity.BOTTOM;
							lblHoraEnviado.setLayoutParams(lpHoraEnviado);
							lblHoraEnviado.setText(msjMostrar.getHora());
							lyoutEnvidado.addView(lblHoraEnviado);

							// Agregar el layout de enviado
							lyoutMainMsgs.addView(lyoutEnvidado);

							// Scrolling is posted so it runs after the new bubble has been laid
							// out, letting fullScroll reach its true bottom.
							svChat.post(new Runnable() {
								@Override
								public void run() {
									svChat.fullScroll(ScrollView.FOCUS_DOWN);
								}
							});
							break;
						case 4:

							// chat del a la app recibido
							lyoutRecibido = new LinearLayout(
									homePrincipalTaxista);
							// Built like the sent bubble but with the left-side background and the
							// received template's sizes; unlike the sent bubble, its layout params
							// set no right gravity.
							lpChatRecibido = new LinearLayout.LayoutParams(
									lyoutTempRecibido.getLayoutParams().width,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lpChatRecibido.setMargins(0, 0, 0, 5);
							lyoutRecibido.setLayoutParams(lpChatRecibido);
							lyoutRecibido.setGravity(Gravity.RIGHT);
							lyoutRecibido.setOrientation(LinearLayout.HORIZONTAL);
							lyoutRecibido
									.setBackground(getResources()
											.getDrawable(
													R.drawable.chat_img_bg_left));
							lyoutRecibido.setPaddingRelative(0,
									lyoutTempRecibido.getPaddingTop(),
									lyoutTempRecibido.getPaddingRight(),
									lyoutTempRecibido.getPaddingBottom());

							// mensaje del chat recibido
							lblMensajeRecibido = new TextView(
									homePrincipalTaxista);
							lpMensajeRecibido = new LinearLayout.LayoutParams(
									lblMsgTempRecibido.getLayoutParams().width,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lpMensajeRecibido.gravity = Gravity.CENTER_VERTICAL;
							lblMensajeRecibido
									.setLayoutParams(lpMensajeRecibido);
							lblMensajeRecibido.setText(msjMostrar.getMensaje());
							lyoutRecibido.addView(lblMensajeRecibido);

							// hora del chat recibido
							lblHoraRecibido = new TextView(homePrincipalTaxista);
							lpHoraRecibido = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lpHoraRecibido.gravity = Gravity.BOTTOM;
							lblHoraRecibido.setLayoutParams(lpHoraRecibido);
							lblHoraRecibido.setText(msjMostrar.getHora());
							lyoutRecibido.addView(lblHoraRecibido);

							// Agregar el layout de recibido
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

				} catch (Exception e) {
				}
			}
		});
	}

	// Metodo para mostrar el mensaje del operador al chat del Taxista
	public void chatOperador(MensajesChat mensajeChat) {
		// Mostrar mensaje
		mostrarChat(mensajeChat, mensajeChat.getTipo(), false);

	}

	/**
	 * Must be called before the fragment's view is created, since onCreateView and every later
	 * display use this host.
	 */
	public void setHomePrincipalTaxista(
			HomePrincipalTaxista homePrincipal) {
		homePrincipalTaxista = homePrincipal;
	}
}
