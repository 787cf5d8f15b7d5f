/*
 * Taxi-driver login screen, built like the client one. On creation it reads both stored sessions
 * and opens the driver home only when a driver session exists without a client session. A
 * client-only session takes the empty branch, so the form is shown. attemptLogin requires only
 * non-empty fields, with no email format check, and sends a Login with 2 as its third argument
 * through Login_Logut attached via setTaxista. Login_Logut then calls loginError or entrar. The
 * other buttons open driver registration or return to Inicio.
 */
package com.dratato.tlopezvega;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;


import modelo.DataBase;
import modelo.Login;

import server.Login_Logut;

public class LoginActivityTaxista extends Activity {
	private TextView lblError;
	private AutoCompleteTextView txtUsuario;
	private EditText mPasswordView;
	private LinearLayout lyoutInicioLoading;
	private View mLoginFormView;
	private WebView wView;
	private LoginActivityTaxista main;
	private Button mEmailSignInButton, btnRegistrarme, btnModoCliente;
	protected Intent intentActivity;
	
	private Handler h;
	private DataBase db;
	private Login loginClte, loginTaxista;
	private String androidID;
	
	private Login_Logut login_logut;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_taxista);
		
		try {
			// Posted so the action bar is hidden after onCreate returns. A null action bar or any
			// other error is ignored.
			h = new Handler();
			h.post(new Runnable() {
				@Override
				public void run() {
					try {
						getActionBar().hide();
					} catch (Exception e) {}
				}
			});
		} catch (Exception e) {}
		
		main = this;
		
		// If any database step throws, the remaining sessions stay null and the form is shown.
		try {
			db = new DataBase(this);
			db.abrir();
			db.primeraConfiguracion();
			loginClte = db.usuarioLogeadoC();
			loginTaxista = db.taxistaLogeadoC();
			db.cerrar();
		} catch (Exception e) {}
		
		if (loginClte != null && loginTaxista == null) {
			
		} else if (loginClte == null && loginTaxista != null) {
			// finish() does not end onCreate, so the rest of the wiring still runs before the
			// screen closes.
			intentActivity = new Intent(main, HomePrincipalTaxista.class);
			intentActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentActivity);
			main.finish();
		}
		
		// The device identifier is read before the form is usable and is sent with each login.
		androidID = Settings.System.getString(getContentResolver(), "android_id");
		
		lblError = (TextView) findViewById(R.id.lblError);
		
		txtUsuario = (AutoCompleteTextView) findViewById(R.id.email);
		
		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// The layout's login action or a hardware Enter (IME_NULL) submits, and
						// returning true consumes the event.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attemptLogin();
							return true;
						}
						return false;
					}
				});

		
		mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
		mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				attemptLogin();
			}
		});
		
		btnRegistrarme = (Button) findViewById(R.id.btnRegistrarseTaxista);
		btnRegistrarme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing here removes this login from the back stack, so Back from registration
				// does not return to it.
				Intent intentActivity = new Intent(main, RegistroActivityTaxista.class);
				intentActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentActivity);
				main.finish();
			}
		});
		
		mLoginFormView = findViewById(R.id.login_form);
		
		wView = (WebView) findViewById(R.id.wView);
		String wViewParams = "<style>body{" +
				"background-color: #15191F; " +
				"text-align: center; " +
				"}</style><img src='loading_bg.gif' height='210px' width='300px' />";
		// The GIF path is resolved against the drawable resources through this base URL.
		wView.loadDataWithBaseURL("file:///android_res/drawable/", 
				wViewParams, "text/html", "utf-8", null);
		
		lyoutInicioLoading = (LinearLayout) findViewById(R.id.lyoutInicioLoading);
		
		btnModoCliente = (Button) findViewById(R.id.btnModoCliente);
		btnModoCliente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				modoCliente();
			}
		});
	}

	// Metodo que valida los datos de inicio de sesion
	private void attemptLogin() {
		// Restableciendo mensajes de error
		txtUsuario.setError(null);
		mPasswordView.setError(null);

		// Obteniendo los valores de los campos
		String unidad = txtUsuario.getText().toString();
		String clave = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Validando el campo de la clave
		if (TextUtils.isEmpty(clave)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		}
		
		// Validando el campo del usuario
	    if (TextUtils.isEmpty(unidad)) {
	        txtUsuario.setError(getString(R.string.error_field_required));
	        focusView = txtUsuario;
	        cancel = true;
	    }
		   
		if (cancel) {
			focusView.requestFocus();
		} else {	        
			// The form is hidden behind the loading panel until loginError restores it or entrar
			// leaves.
			mLoginFormView.setVisibility(View.INVISIBLE);
			lyoutInicioLoading.setVisibility(View.VISIBLE);
			login_logut = new Login_Logut(new Login(unidad, clave, 2, androidID, 1));
			login_logut.setTaxista(this);
			login_logut.execute();
		}
	}
	
	public void loginError(final String msj) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The message is framed with asterisks, so "x" appears as "* x *".
				lblError.setText("* " + msj + " *");
				lyoutInicioLoading.setVisibility(View.INVISIBLE);
				mLoginFormView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void entrar() {
		// Redireccionando a la siguiente actividad
		Intent intentActivity = new Intent(main, HomePrincipalTaxista.class);
		intentActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intentActivity);
		main.finish();
	}
	
	public void modoCliente() {
		// Returns to the client login. With CLEAR_TOP, an existing Inicio in the task is reused
		// instead of stacking a new one.
		Intent intentActivity = new Intent(main, Inicio.class);
		intentActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intentActivity);
		main.finish();
	}	
}
