/*
 * onCreate builds the screen once: it looks up the views, loads the loading animation into wView
 * and wires two buttons. Register runs validarCampos, swaps the form for the loading layout,
 * copies the fields into a RegistroCliente and starts a RegistrarCliente pointed back at this
 * activity. resultado later either restores the form with a message or leads to irInicio, which
 * Cancel calls at once.
 */
package com.dratato.tlopezvega;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modelo.RegistroCliente;

import server.RegistrarCliente;

/**
 * Passenger sign-up screen, checked like RegistroActivityTaxista. The request is sent through
 * RegistrarCliente, and resultado updates the screen with the outcome.
 */
public class RegistroActivityCliente extends Activity {
	private TextView lblResultado;
	private EditText txtNombre, txtApellido, txtEmail, txtTelefono, txtClave;
	private Button btnCancelar, btnRegistrarme;
	private LinearLayout lyoutLoading;
	private View formRegistro;
	private WebView wView;
	/**
	 * Refers to the activity from inside anonymous listeners and runnables, where this names the
	 * inner object; it is also handed to RegistrarCliente.
	 */
	private RegistroActivityCliente main;
	private Handler h;
	private RegistrarCliente registrarCliente;
	private Pattern pattern;
	/**
	 * Reassigned on every validarEmail call; they carry no state between calls.
	 */
	private Matcher matcher;
	private RegistroCliente registro;

	/**
	 * Local part: letters, digits, _, - or +, with optional dot-separated parts. Domain: one or
	 * more labels, then a final dot and two or more letters, so a value with no dot after the @
	 * fails.
	 */
	private final String pEmail = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
			+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registro_cliente);

		// Ocultar la barra superior con el nombre de la App
		try {
			// The hide is posted so it runs after onCreate returns; getActionBar returns null when
			// the theme has no action bar, and the inner catch absorbs the resulting exception.
			h = new Handler();
			h.post(new Runnable() {
				public void run() {
					try {
						getActionBar().hide();
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}

		main = this;

		wView = (WebView) findViewById(R.id.wView);
		// The base URL points into the app's drawable resources, so the relative src
		// loading_bg.gif resolves there.
		wView.loadDataWithBaseURL(
				"file:///android_res/drawable/",
				"<style>body{background-color: #15191F; text-align: center; }</style><img src='loading_bg.gif' height='210px' width='300px' />",
				"text/html", "utf-8", null);
		lyoutLoading = (LinearLayout) findViewById(R.id.lyoutInicioLoading);
		formRegistro = (View) findViewById(R.id.formRegisto);

		lblResultado = (TextView) findViewById(R.id.lblResultado);
		txtNombre = (EditText) findViewById(R.id.txtNombre);
		txtApellido = (EditText) findViewById(R.id.txtApellido);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtTelefono = (EditText) findViewById(R.id.txtTelefono);
		txtClave = (EditText) findViewById(R.id.txtClave);

		btnCancelar = (Button) findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				irInicio();
			}
		});

		btnRegistrarme = (Button) findViewById(R.id.btnRegistrarmeTr);
		btnRegistrarme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validarCampos returns true when something is invalid, hence the negation.
				if (!validarCampos()) {
					// The form is hidden before the request; only resultado with code 0 shows it
					// again.
					formRegistro.setVisibility(View.INVISIBLE);
					lyoutLoading.setVisibility(View.VISIBLE);

					// The e-mail is also the user name that signs in on Inicio.
					registro = new RegistroCliente();
					registro.setUsuario(txtEmail.getText().toString());
					registro.setNombre(txtNombre.getText().toString());
					registro.setApellido(txtApellido.getText().toString());
					registro.setTelefono(txtTelefono.getText().toString());
					registro.setEmail(txtEmail.getText().toString());
					registro.setClave(txtClave.getText().toString());

					// A fresh task is made per click because an AsyncTask instance can execute
					// only once. The activity must be set before execute, since doInBackground
					// calls resultado on it.
					registrarCliente = new RegistrarCliente(registro);
					registrarCliente.setRegistroActivityCliente(main);
					registrarCliente.execute();
				}
			}
		});
	}

	private void irInicio() {
		Intent intentActivity = new Intent(main, Inicio.class);
		// CLEAR_TOP with SINGLE_TOP returns to an existing Inicio and removes the activities above
		// it; finish drops this screen as well.
		intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intentActivity);
		finish();
	}

	/**
	 * Returns true when any field fails. The checks run from the last field up to the first, so
	 * focusView ends on the topmost invalid field.
	 */
	private boolean validarCampos() {
		boolean cancel = false;
		View focusView = null;

		// Old errors and the previous server message are cleared first, so only this run's
		// failures stay shown.
		txtNombre.setError(null);
		txtApellido.setError(null);
		txtTelefono.setError(null);
		txtEmail.setError(null);
		txtClave.setError(null);
		lblResultado.setText("");

		if (TextUtils.isEmpty(txtClave.getText().toString())) {
			txtClave.setError(getString(R.string.error_field_required));
			focusView = txtClave;
			cancel = true;
		}

		if (TextUtils.isEmpty(txtTelefono.getText().toString())) {
			txtTelefono.setError(getString(R.string.error_field_required));
			focusView = txtTelefono;
			cancel = true;
		}

		// An empty e-mail also fails the pattern, so this check makes the field required as well.
		if (!validarEmail(txtEmail.getText().toString())) {
			txtEmail.setError(getString(R.string.error_invalid_email));
			focusView = txtEmail;
			cancel = true;
		}

		if (TextUtils.isEmpty(txtApellido.getText().toString())) {
			txtApellido.setError(getString(R.string.error_field_required));
			focusView = txtApellido;
			cancel = true;
		}

		if (TextUtils.isEmpty(txtNombre.getText().toString())) {
			txtNombre.setError(getString(R.string.error_field_required));
			focusView = txtNombre;
			cancel = true;
		}

		if (cancel) {
			// Every failing check sets focusView, so it is non-null here.
			focusView.requestFocus();
		}
		return cancel;
	}

	private boolean validarEmail(final String email) {
		pattern = Pattern.compile(pEmail);
		matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * May be called from a background thread. Code 0 shows msj inline and restores the form; any
	 * other code shows msj in a dialog whose OK goes back to Inicio to sign in.
	 */
	public void resultado(final int cod, final String msj) {
		// Views may only be touched on the UI thread, and RegistrarCliente calls this from
		// doInBackground.
		runOnUiThread(new Runnable() {
			public void run() {
				if (cod == 0) {
					lblResultado.setText(msj);
					formRegistro.setVisibility(View.VISIBLE);
					lyoutLoading.setVisibility(View.INVISIBLE);
				} else {
					new AlertDialog.Builder(main)
							.setMessage(msj)
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									irInicio();
								}
							}).create().show();
				}
			}
		});
	}
}
