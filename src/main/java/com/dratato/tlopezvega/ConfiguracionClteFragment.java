/*
 * Shows the client's profile form and its sound and vibrate toggles, and sends profile changes to
 * the server only after the user re-enters the current password. onCreateView fills the fields and
 * toggles from the local DataBase, and each toggle writes its new state straight back. The save
 * button runs validarCampos, then enviarDatos opens a verification dialog. That dialog's accept
 * button checks the MD5 of the typed password against the stored hash and starts
 * ActualizarRegistro with this fragment. resultado then runs on the UI thread and, on code 1,
 * saves the record locally. The host activity given to setHomePrincipalCliente is the context for
 * the database, toasts and dialog, so it should be set before the view is created.
 */
package com.dratato.tlopezvega;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import control.EncriptCode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modelo.DataBase;
import modelo.EstadoConfiguracion;
import modelo.RegistroCliente;

import server.ActualizarRegistro;

public class ConfiguracionClteFragment extends Fragment {

    private TextView lblResultado, lblClaveErronea, lblRecuperarClave;
    private EditText txtNombre, txtApellido, txtTelefono, txtEmail, txtClave, txtClaveActual;
    private Button btnGuardar, btnAceptar, btnCancelar;
    private ToggleButton ckSonido, ckVibrar;
    private DataBase db;
    private EstadoConfiguracion estadoConfiguracion;
    private HomePrincipalCliente homePrincipalCliente;
    private Dialog dialogVerificacion;
    private ActualizarRegistro actualizarRegistro;
    private RegistroCliente registroCliente;
    private View xmlVerificacion;
    /**
     * Kept from onCreateView so enviarDatos can inflate the verification layout later.
     */
    protected LayoutInflater padre;
    protected ViewGroup viewGroupPadre;
    /**
     * Static, so every instance of this fragment shares it, and each onCreateView call replaces
     * it.
     */
    private static View rootView;
    /**
     * Holds this fragment so the anonymous listeners can hand it to ActualizarRegistro.
     */
    private ConfiguracionClteFragment main;
    private Pattern pattern;
    private Matcher matcher;
    private final String pEmail = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private ViewGroup parent;


    public ConfiguracionClteFragment(){
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        padre = inflater;
        viewGroupPadre = container;
        main = this;
        rootView = inflater.inflate(R.layout.configuracion_cliente, container, false);
        lblResultado = (TextView) rootView.findViewById(R.id.lblResultado);
        txtNombre = (EditText) rootView.findViewById(R.id.txtNombre);
        txtNombre.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int id, final KeyEvent keyEvent) {
                // Both the custom login action and IME_NULL (Enter from a hardware keyboard) only
                // run validation here and consume the event; they never send anything.
                if(id == R.id.login || id == EditorInfo.IME_NULL){
                    validarCampos();
                    return true;
                }
                return false;
            }
        });
        txtApellido = (EditText) rootView.findViewById(R.id.txtApellido);
        txtApellido.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int id, final KeyEvent keyEvent) {
                if(id == R.id.login || id == EditorInfo.IME_NULL){
                    validarCampos();
                    return true;
                }
                return false;
            }
        });
        txtTelefono = (EditText) rootView.findViewById(R.id.txtTelefono);
        txtTelefono.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int id, final KeyEvent keyEvent) {
                if(id == R.id.login || id == EditorInfo.IME_NULL){
                    validarCampos();
                    return true;
                }
                return false;
            }
        });
        txtEmail = (EditText) rootView.findViewById(R.id.txtEmail);
        txtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int id, final KeyEvent keyEvent) {
                if(id == R.id.login || id == EditorInfo.IME_NULL){
                    validarCampos();
                    return true;
                }
                return false;
            }
        });
        txtClave = (EditText) rootView.findViewById(R.id.txtClave);
        // Any failure here silently skips the remaining fills, so later fields stay empty.
        try{
            db = new DataBase(homePrincipalCliente);
            db.abrir();
            estadoConfiguracion = db.getEstadoConfiguracion();
            registroCliente = db.getUsuario(0);
            txtNombre.setText(registroCliente.getNombre());
            txtApellido.setText(registroCliente.getApellido());
            txtTelefono.setText(registroCliente.getTelefono());
            txtEmail.setText(registroCliente.getEmail());
        } catch (Exception ex){
        } finally {
            // Closing has its own try, so a failure while closing is also ignored.
            try{
                db.cerrar();
            }catch (Exception e){}
        }

        // If loading failed, estadoConfiguracion is null, the first getSonido call throws, and the
        // catch below skips wiring both toggles and the save button.
        try{
            ckSonido = (ToggleButton) rootView.findViewById(R.id.tgBtnSonar);
            // A stored 1 means on; any other value means off.
            if(estadoConfiguracion.getSonido()==1)
                ckSonido.setChecked(true);
            else
                ckSonido.setChecked(false);
            // The listener is attached after the initial setChecked, so loading the saved state
            // does not write to the database or show a toast.
            ckSonido.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                    // Each change opens a new connection, writes the flag and closes it; the toast
                    // appears even if the write failed.
                    try{
                        db = new DataBase(homePrincipalCliente);
                        db.abrir();
                        db.setSonido(b);
                    }catch (Exception e){}
                    finally {
                        db.cerrar();
                    }
                    if(b)
                        Toast.makeText(homePrincipalCliente,"Sonido activado",Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(homePrincipalCliente,"Sonido Desactivado",Toast.LENGTH_SHORT).show();
                }
            });
            ckVibrar = (ToggleButton) rootView.findViewById(R.id.tgBtnVibrar);
            if(estadoConfiguracion.getVibrar()==1)
                ckVibrar.setChecked(true);
            else
                ckVibrar.setChecked(false);
            ckVibrar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                    try{
                        db = new DataBase(homePrincipalCliente);
                        db.abrir();
                        db.setVibrar(b);
                    }catch (Exception e){}
                    finally {
                        db.cerrar();
                    }
                    if(b)
                        Toast.makeText(homePrincipalCliente,"Vibrar activado",Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(homePrincipalCliente,"Vibrar Desactivado",Toast.LENGTH_SHORT).show();
                }
            });

            btnGuardar = (Button) rootView.findViewById(R.id.btnGuardar);
            btnGuardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // validarCampos returns true when a field is invalid, so data is sent only
                    // when it returns false.
                    if(!validarCampos()){
                        enviarDatos();
                    }
                }
            });
        } catch (Exception ex){

        }
        return rootView;
    }

    public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente) {
        this.homePrincipalCliente = homePrincipalCliente;
    }

    protected void enviarDatos(){
        // Builds the dialog only when none is open; the dismiss listener sets it back to null, so
        // each later save builds a new dialog.
        if(dialogVerificacion==null){
            try {
                // Detaches a previously inflated layout from any parent before a new one is
                // inflated.
                if (xmlVerificacion != null) {
                    parent = (ViewGroup) xmlVerificacion.getParent();
                    if (parent != null)
                        parent.removeView(xmlVerificacion);
                }
                // The parent is passed only for layout parameters; with false, the view is not
                // attached, and setContentView places it later.
                xmlVerificacion = padre.inflate(R.layout.verificacion_de_clave, viewGroupPadre, false);
            } catch (Exception ex) {

            }
            txtClaveActual = (EditText) xmlVerificacion.findViewById(R.id.txtClaveActual);
            txtClaveActual.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
                    // Typing in the password field hides the wrong-password message.
                    // lblClaveErronea is read when the listener fires, and it is assigned before
                    // the dialog is shown.
                    if(lblClaveErronea.getVisibility() == View.VISIBLE)
                        lblClaveErronea.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
                }

                @Override
                public void afterTextChanged(final Editable editable) {

                }
            });
            lblClaveErronea = (TextView) xmlVerificacion.findViewById(R.id.lblClaverErronea);
            lblRecuperarClave = (TextView) xmlVerificacion.findViewById(R.id.lblOlvidarClave);
            btnCancelar = (Button) xmlVerificacion.findViewById(R.id.btnCancelar);
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    dialogVerificacion.dismiss();
                }
            });
            btnAceptar = (Button) xmlVerificacion.findViewById(R.id.btnAceptar);
            btnAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    // The stored password is a hash, so the typed text is hashed with MD5 before
                    // the comparison.
                    if(registroCliente.getClave().equals(EncriptCode.MD5(txtClaveActual.getText().toString()))){ //La clave ingresada es correcta.
                        dialogVerificacion.dismiss();
                        registroCliente.setNombre(txtNombre.getText().toString());
                        registroCliente.setApellido(txtApellido.getText().toString());
                        registroCliente.setTelefono(txtTelefono.getText().toString());
                        registroCliente.setEmail(txtEmail.getText().toString());
                        // The plain current password is kept so resultado can rebuild the hash if
                        // the update fails or no new password is given.
                        registroCliente.setClaveActual(txtClaveActual.getText().toString());
                        // Spaces are removed before the empty check, so "  " counts as no new
                        // password and clave becomes "", which resultado later replaces with the
                        // hash of the current password.
                        if(!txtClave.getText().toString().replace(" ","").equals("")){
                            registroCliente.setClave(EncriptCode.MD5(txtClave.getText().toString()));
                        }else {
                            registroCliente.setClave("");
                        }
                        // The task gets the updated record and this fragment to report back to.
                        actualizarRegistro = new ActualizarRegistro(registroCliente);
                        actualizarRegistro.setConfiguracionClteFragment(main);
                        actualizarRegistro.execute();
                    }else {
                        // Stays in the dialog and shows the error; the dialog cannot be cancelled,
                        // so it closes only through Cancelar or a correct password.
                        if(lblClaveErronea.getVisibility() == View.INVISIBLE)
                            lblClaveErronea.setVisibility(View.VISIBLE);
                        lblClaveErronea.setText("Clave incorrecta.");
                    }
                }
            });
            dialogVerificacion = new Dialog(homePrincipalCliente,R.style.alert_solicitud);
            dialogVerificacion.setContentView(xmlVerificacion);
            dialogVerificacion.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialogVerificacion.getWindow().getAttributes().windowAnimations =
                    R.style.DialogAnimation;
            // Clearing the reference here is what allows enviarDatos to create the dialog again.
            dialogVerificacion.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialogInterface) {
                    dialogVerificacion = null;
                }
            });
            dialogVerificacion.setCancelable(false);
            dialogVerificacion.show();
        }
    }

    /**
     * Returns true when any field fails. The checks run from the bottom field up, so focusView
     * ends on the topmost failing field; for example, with nombre empty and an invalid email,
     * focus goes to txtNombre.
     */
    private boolean validarCampos() {
        boolean cancel = false;
        View focusView = null;

        // Clears errors from earlier attempts so only the current ones are shown.
        txtNombre.setError(null);
        txtApellido.setError(null);
        txtTelefono.setError(null);
        txtEmail.setError(null);

        final String nombre = txtNombre.getText().toString();
        final String apellido = txtApellido.getText().toString();
        final String telefono = txtTelefono.getText().toString();
        final String email = txtEmail.getText().toString();
        lblResultado.setText("");

        if (!validarEmail(email)) {
            txtEmail.setError(getString(R.string.error_invalid_email));
            focusView = txtEmail;
            cancel = true;
        }

        // TextUtils.isEmpty only checks for zero length, so a value of spaces passes.
        if (TextUtils.isEmpty(telefono)) {
            txtTelefono.setError(getString(R.string.error_field_required));
            focusView = txtTelefono;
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
            focusView.requestFocus();
        }
        return cancel;
    }

    /**
     * Compiles the pattern on every call and requires the whole string to match, not just a part
     * of it.
     */
    private boolean validarEmail(String email) {
        pattern = Pattern.compile(pEmail);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Posts to the UI thread so it can be called from the thread that runs the update task.
     */
    public void resultado(final int cod, final String msj){
        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lblResultado.setText(msj);
                // If no new password was set ("") or the server code is not 1, clave goes back to
                // the hash of the current password. For example, with cod 0 and new password
                // "abc", MD5("abc") is replaced by MD5 of the current password.
                if(registroCliente.getClave().equals("") || cod != 1){
                    registroCliente.setClave(EncriptCode.MD5(registroCliente.getClaveActual()));
                }
                // Only code 1 stores the updated record in the local database; errors in that step
                // are ignored.
                if(cod == 1){
                    try{
                        db = new DataBase(homePrincipalCliente);
                        db.abrir();
                        db.login(registroCliente);
                    }catch (Exception e){}
                    finally {
                        try{
                            db.cerrar();
                        }catch (Exception e){}
                    }
                }
            }
        });

    }
}
