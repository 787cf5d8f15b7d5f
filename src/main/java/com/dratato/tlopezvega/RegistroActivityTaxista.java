/*
 * Registers a new taxi driver. onCreate wires the form, hides the action bar and prepares an
 * animated loading screen. Pressing register runs validarCampos; only when it reports no error
 * does the code swap the form for the loading view, fill a RegistroTaxista from the fields and
 * hand it to RegistrarTaxista together with this activity. resultado switches to the UI thread and
 * either restores the form with a message (code 0) or shows a dialog leading to the driver login
 * screen.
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

import modelo.DataBase;
import modelo.Login;
import modelo.RegistroTaxista;

import server.RegistrarTaxista;

public class RegistroActivityTaxista extends Activity {
	private DataBase db;
	private TextView lblResultado;
	private EditText txtNombre, txtApellido, txtUnidad, txtEmail, txtTelefono,
			txtClave, txtVehiculo, txtModelo, txtColor, txtAnio, txtMatricula;
	private Button btnCancelar, btnRegistrarme;
	private Login loginClte;
	private LinearLayout lyoutLoading;
	private View formRegistro;
	private WebView wView;
	/**
	 * Holds this activity so anonymous listeners, where this means the listener, can pass it as a
	 * Context.
	 */
	private RegistroActivityTaxista main;
	protected Intent intentActivity;
	private Handler h;
	private RegistrarTaxista registrarTaxista;
	private Pattern pattern;
	private Matcher matcher;
	private RegistroTaxista registro;

	private final String pEmail = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
			+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registro_taxista);

		// Ocultar la barra superior con el nombre de la App
		try {
			h = new Handler();
			// Posted rather than called directly so the hide runs after onCreate returns; any
			// failure, such as a theme with no action bar, is ignored.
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
		// The base URL points at the drawable resources so the relative loading_bg.gif source
		// resolves there.
		wView.loadDataWithBaseURL(
				"file:///android_res/drawable/",
				"<style>body{background-color: #15191F; text-align: center; }</style><img src='loading_bg.gif' height='210px' width='300px' />",
				"text/html", "utf-8", null);
		lyoutLoading = (LinearLayout) findViewById(R.id.lyoutInicioLoading);
		formRegistro = (View) findViewById(R.id.formRegisto);

		lblResultado = (TextView) findViewById(R.id.lblResultado);
		txtNombre = (EditText) findViewById(R.id.txtNombre);
		txtApellido = (EditText) findViewById(R.id.txtApellido);
		txtUnidad = (EditText) findViewById(R.id.txtUnidad);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtTelefono = (EditText) findViewById(R.id.txtTelefono);
		txtClave = (EditText) findViewById(R.id.txtClave);
		txtVehiculo = (EditText) findViewById(R.id.txtVehiculo);
		txtModelo = (EditText) findViewById(R.id.txtModelo);
		txtColor = (EditText) findViewById(R.id.txtColor);
		txtAnio = (EditText) findViewById(R.id.txtAnio);
		txtMatricula = (EditText) findViewById(R.id.txtMatricula);

		btnCancelar = (Button) findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentActivity = new Intent(main, Inicio.class);
				// CLEAR_TOP removes activities above an existing Inicio, and SINGLE_TOP reuses
				// that instance instead of creating a new one.
				intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentActivity);
				finish();
			}
		});

		btnRegistrarme = (Button) findViewById(R.id.btnRegistrarmeTr);
		btnRegistrarme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validarCampos returns true when an error was found, so registration proceeds
				// only on a false result.
				if (!validarCampos()) {
					formRegistro.setVisibility(View.INVISIBLE);
					lyoutLoading.setVisibility(View.VISIBLE);
					
					registro = new RegistroTaxista();
					// Integer.parseInt throws NumberFormatException for text that is not a whole
					// number or exceeds the int range; validation only checks that this field is
					// non-empty.
					registro.setUnidad(Integer.parseInt(txtUnidad.getText()
							.toString()));
					registro.setNombre(txtNombre.getText().toString());
					registro.setApellido(txtApellido.getText().toString());
					registro.setTelefono(txtTelefono.getText().toString());
					registro.setEmail(txtEmail.getText().toString());
					registro.setClave(txtClave.getText().toString());
					registro.setMatricula(txtMatricula.getText().toString());
					registro.setModelo(txtModelo.getText().toString());
					registro.setColor(txtColor.getText().toString());
					registro.setAnio(txtAnio.getText().toString());
					registro.setVehiculo(txtVehiculo.getText().toString());

					registrarTaxista = new RegistrarTaxista(registro);
					registrarTaxista.setRegistroActivityTaxista(main);
					registrarTaxista.execute();
				}
			}
		});
	}

	/**
	 * Returns true when any field fails. Checks run from the bottom of the form upward and each
	 * failure overwrites focusView, so focus lands on the topmost bad field: with an invalid email
	 * and an empty matricula, txtEmail gets focus.
	 */
	private boolean validarCampos() {
		boolean cancel = false;
		View focusView = null;

		// Reset errors.
		txtNombre.setError(null);
		txtApellido.setError(null);
		txtTelefono.setError(null);
		txtEmail.setError(null);

		String nombre = txtNombre.getText().toString();
		String apellido = txtApellido.getText().toString();
		String usuario = txtUnidad.getText().toString();
		String telefono = txtTelefono.getText().toString();
		String email = txtEmail.getText().toString();
		String clave = txtClave.getText().toString();
		String vehiculo = txtVehiculo.getText().toString();
		String modelo = txtModelo.getText().toString();
		String color = txtColor.getText().toString();
		String anio = txtAnio.getText().toString();
		String matricula = txtMatricula.getText().toString();

		lblResultado.setText("");

		if (TextUtils.isEmpty(matricula)) {
			txtMatricula.setError(getString(R.string.error_field_required));
			focusView = txtMatricula;
			cancel = true;
		}

		if (TextUtils.isEmpty(anio)) {
			txtAnio.setError(getString(R.string.error_field_required));
			focusView = txtAnio;
			cancel = true;
		}

		if (TextUtils.isEmpty(color)) {
			txtColor.setError(getString(R.string.error_field_required));
			focusView = txtColor;
			cancel = true;
		}

		if (TextUtils.isEmpty(modelo)) {
			txtModelo.setError(getString(R.string.error_field_required));
			focusView = txtModelo;
			cancel = true;
		}

		if (TextUtils.isEmpty(vehiculo)) {
			txtVehiculo.setError(getString(R.string.error_field_required));
			focusView = txtVehiculo;
			cancel = true;
		}

		if (TextUtils.isEmpty(clave)) {
			txtClave.setError(getString(R.string.error_field_required));
			focusView = txtClave;
			cancel = true;
		}

		if (TextUtils.isEmpty(telefono)) {
			txtTelefono.setError(getString(R.string.error_field_required));
			focusView = txtTelefono;
			cancel = true;
		}

		// Email is checked by pattern rather than emptiness, so an empty address also fails with
		// the invalid-email message.
		if (!validarEmail(email)) {
			txtEmail.setError(getString(R.string.error_invalid_email));
			focusView = txtEmail;
			cancel = true;
		}

		if (TextUtils.isEmpty(usuario)) {
			txtUnidad.setError(getString(R.string.error_field_required));
			focusView = txtUnidad;
			cancel = true;
		}

		if (TextUtils.isEmpty(apellido)) {
			txtApellido.setError(getString(R.string.error_field_required));
			focusView = txtApellido;
			cancel = true;
		}

		if (TextUtils.isEmpty(nombre)) {
			txtNombre.setError(getString(R.string.error_field_required));
			focusView = txtNombre;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt the registration and focus
			// the first form field with an error.
			focusView.requestFocus();
		}

		return cancel;
	}

	private boolean validarEmail(final String email) {

		// The pattern is recompiled on each call and kept in the pattern and matcher fields;
		// matches requires the whole string to fit, not just a part of it.
		pattern = Pattern.compile(pEmail);
		matcher = pattern.matcher(email);
		return matcher.matches();

	}

	/**
	 * Can be called from any thread, since the UI work is posted with runOnUiThread. Code 0 means
	 * failure: the message goes to lblResultado and the form replaces the loading view so the user
	 * can correct it.
	 */
	public void resultado(int cod, String msj) {

		// Final copies let the anonymous Runnable capture the arguments.
		final int cod2 = cod;
		final String msj2 = msj;

		runOnUiThread(new Runnable() {
			public void run() {
				if (cod2 == 0) {
					lblResultado.setText(msj2);
					formRegistro.setVisibility(View.VISIBLE);
					lyoutLoading.setVisibility(View.INVISIBLE);
				} else {
					// Any nonzero code shows the message in a dialog whose OK button opens the
					// driver login screen with CLEAR_TOP and SINGLE_TOP; this activity does not
					// call finish there.
					AlertDialog dialog = new AlertDialog.Builder(main)
							.setMessage(msj2)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intentActivity = new Intent(main,
													LoginActivityTaxista.class);
											intentActivity
													.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
															| Intent.FLAG_ACTIVITY_SINGLE_TOP);
											startActivity(intentActivity);
										}
									}).create();
					dialog.show();

				}
			}
		});
	}
}
