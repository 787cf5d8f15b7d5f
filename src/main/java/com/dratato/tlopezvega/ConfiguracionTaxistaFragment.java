/*
 * Shows the taxi driver's sound, vibrate and alarm toggles and writes each change straight to the
 * local DataBase. onCreateView attaches the three listeners first and then loads the saved state.
 * Only toggles whose stored value is 0 are switched off; the others keep their layout state. The
 * activity passed to setHomePrincipalTaxista is the database context, so it should be set before
 * the view is created.
 */
package com.dratato.tlopezvega;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import modelo.DataBase;
import modelo.EstadoConfiguracion;

public class ConfiguracionTaxistaFragment extends Fragment {

    private DataBase db;
    private EstadoConfiguracion estadoConfiguracion;
    private HomePrincipalTaxista homePrincipalTaxista;
    private View rootView;

    private ToggleButton tgBtnSonido, tgBtnVibrar, tgBtnDespertador;

    public ConfiguracionTaxistaFragment(){
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.configuracion_taxista, container, false);
        tgBtnSonido = (ToggleButton) rootView.findViewById(R.id.tgBtnSonido);
        tgBtnSonido.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                // Failures are ignored without feedback; cerrar is inside the try, so it is
                // skipped if abrir or setSonido throws.
                try {
                    db = new DataBase(homePrincipalTaxista);
                    db.abrir();
                    db.setSonido(b);
                    db.cerrar();
                } catch (Exception ex) {}
            }
        });
        tgBtnVibrar = (ToggleButton) rootView.findViewById(R.id.tgBtnVibrar);
        tgBtnVibrar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                try {
                    db = new DataBase(homePrincipalTaxista);
                    db.abrir();
                    db.setVibrar(b);
                    db.cerrar();
                } catch (Exception ex) {}
            }
        });
        tgBtnDespertador = (ToggleButton) rootView.findViewById(R.id.tgBtnDespetador);
        tgBtnDespertador.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                try {
                    db = new DataBase(homePrincipalTaxista);
                    db.abrir();
                    db.setDespertador(b);
                    db.cerrar();
                } catch (Exception ex) {}
            }
        });
        // Loaded after the listeners are attached, so any setChecked below that changes a toggle's
        // state also fires its listener and writes that value back.
        try {
            db = new DataBase(homePrincipalTaxista);
            db.abrir();
            estadoConfiguracion = db.getEstadoConfiguracion();
            db.cerrar();
        }catch (Exception ex){}

        // A null state (failed load) leaves every toggle as the layout defines it; nothing here
        // ever sets a toggle to checked.
        if(estadoConfiguracion!=null){
            if(estadoConfiguracion.getSonido() == 0){
                tgBtnSonido.setChecked(false);
            }
            if(estadoConfiguracion.getVibrar() == 0){
                tgBtnVibrar.setChecked(false);
            }
            if(estadoConfiguracion.getDespertador() ==0){
                tgBtnDespertador.setChecked(false);
            }
        }

        return rootView;
    }

    public void setHomePrincipalTaxista(HomePrincipalTaxista homePrincipalTaxista) {
        this.homePrincipalTaxista = homePrincipalTaxista;
    }
}
