/*
 * Shows a taxi driver's service history. When the view is created it reads the logged-in driver
 * from the local DataBase, shows a loading dialog and starts a HistoricoTaxista request built from
 * that driver's getIdRegistro value. mostrarHistorial later takes a JSONObject, dismisses the
 * dialog on the UI thread, fills the summary labels and the five-star rating, and builds one card
 * per entry of its "servicios" array inside lyoutHistorial. setHomePrincipalTaxista must be called
 * before onCreateView, because that activity is the Context for the database, the dialog and every
 * generated view. getDialog and cancelarHistorial let the activity close the dialog and cancel the
 * request.
 */
package com.dratato.tlopezvega;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import modelo.DataBase;
import modelo.Login;

import org.json.JSONArray;
import org.json.JSONObject;

import server.HistoricoTaxista;

public class HistorialTaxistaFragment extends Fragment {
    private DataBase db;
    private Login loginTaxista;
    private HomePrincipalTaxista homePrincipalTaxista;
    private HistoricoTaxista historicoTaxista;
    private JSONArray jsonArray;
    /**
     * Loading dialog shown while the history is fetched; the dismiss listener below sets it back
     * to null, so after dismissal getDialog returns null.
     */
    private ProgressDialog cargando;
    private TextView lblPositivos, lblNegativos, lblMonto;
    private LinearLayout lyoutHistorial, lyoutTemp, lyoutTarifaTemp, lyoutEstrellaTemp, relativeLayoutTemp;
    /**
     * Fresh params are created for each generated label, so changing one label's margins does not
     * move another label.
     */
    private LinearLayout.LayoutParams paramsTemporales;
    /**
     * The next four fields hold layout params read from placeholder layouts in the inflated XML;
     * every generated card reuses the same instances.
     */
    private ViewGroup.LayoutParams paramTemp;
    private ViewGroup.LayoutParams paramRelativeTemp;
    private ViewGroup.LayoutParams paramTarifaTemp;
    private ViewGroup.LayoutParams paramEstrellaTemp;
    /**
     * Per-service view arrays, sized to the "servicios" length; mostrarHistorial replaces them on
     * each call, and slot i belongs to the i-th card.
     */
    private LinearLayout [] registro, lyoutTarifario, lyoutEstrellas, relativeEncabezado;
    private TextView [] lblDireccionTitulo, lblDirecciones, lblTarifasTitulo, lblTarifas, lblModoTitulo, lblModo, lblFecha;
    private String fecha;
    private ImageView estrella1, estrella2, estrella3, estrella4, estrella5;
    /**
     * Holds only the five star images of the card being built; it is replaced for each service
     * entry.
     */
    private ImageView [] imgEstrellas;
    private View rootView;



    /**
     * Callers must inject the host activity first; with a null activity the database and dialog
     * setup below fail.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.historial_taxista, container, false);

        lblPositivos = (TextView) rootView.findViewById(R.id.lblPositivos);
        lblNegativos = (TextView) rootView.findViewById(R.id.lblNegativos);
        lblMonto = (TextView) rootView.findViewById(R.id.lblMonto);
        estrella1 = (ImageView) rootView.findViewById(R.id.estrella11);
        estrella2 = (ImageView) rootView.findViewById(R.id.estrella21);
        estrella3 = (ImageView) rootView.findViewById(R.id.estrella31);
        estrella4 = (ImageView) rootView.findViewById(R.id.estrella41);
        estrella5 = (ImageView) rootView.findViewById(R.id.estrella51);

        // A failure here is swallowed and leaves loginTaxista null; the request further down then
        // throws inside its own try, and the dialog is dismissed.
        try{
            db = new DataBase(homePrincipalTaxista);
            db.abrir();
            db.primeraConfiguracion();
            loginTaxista = db.taxistaLogeadoC();
        }catch(Exception e){

        }finally {
            // The close sits in its own try because db is still null if the DataBase constructor
            // threw, and the finally still runs in that case.
            try{db.cerrar();}catch(Exception e){}
        }

        cargando = new ProgressDialog(homePrincipalTaxista);
        cargando.setMessage("Cargando...");
        cargando.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the reference marks the dialog as gone, so getDialog returns null and
                // later dismiss calls raise exceptions that the callers catch.
                cargando = null;

            }
        });
        // The dialog cannot be cancelled by the user; mostrarHistorial dismisses it, and Back is
        // handed to the activity, which dismisses it and cancels the load.
        cargando.setCancelable(false);
        cargando.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogo, int tecla, KeyEvent evento) {
                // Reacting only to ACTION_UP means one back press calls onBackPressed once, not
                // once for the down event and again for the up event.
                if (tecla == KeyEvent.KEYCODE_BACK && evento.getAction() == KeyEvent.ACTION_UP) homePrincipalTaxista.onBackPressed();
                return false;
            }
        });
        cargando.show();

        lyoutHistorial = (LinearLayout)rootView.findViewById(R.id.lyoutHistorial);
        lyoutTemp = (LinearLayout)rootView.findViewById(R.id.lyoutTemp);
        // The placeholders' params are read before lyoutHistorial is emptied, so generated cards
        // can copy their sizing from the XML.
        paramTemp = lyoutTemp.getLayoutParams();

        relativeLayoutTemp = (LinearLayout)rootView.findViewById(R.id.relativeTemp);
        paramRelativeTemp = relativeLayoutTemp.getLayoutParams();

        lyoutTarifaTemp = (LinearLayout)rootView.findViewById(R.id.lyoutTarifaTemp);
        paramTarifaTemp = lyoutTarifaTemp.getLayoutParams();

        lyoutEstrellaTemp = (LinearLayout)rootView.findViewById(R.id.lyoutEstrellaTemp);
        paramEstrellaTemp = lyoutEstrellaTemp.getLayoutParams();

        // Clears whatever the layout held, so the card list starts empty before any results
        // arrive.
        lyoutHistorial.removeAllViews();

        try {
            // If loginTaxista is null this throws before historicoTaxista is assigned; the catch
            // then only closes the dialog, and no request runs.
            historicoTaxista = new HistoricoTaxista(loginTaxista.getIdRegistro());
            // Hands the fragment to the request so that results can reach this fragment.
            historicoTaxista.setHistorialTaxistaFragment(this);
            historicoTaxista.execute();
        }catch (Exception e){
            cargando.dismiss();

        }

        return rootView;
    }
    /**
     * The work is posted to the activity's UI thread, so this method may be called from a
     * background thread. Each part sits in its own try, so a bad summary field does not stop the
     * service cards from being built.
     */
    public void mostrarHistorial(final JSONObject json){

       try{
           homePrincipalTaxista.runOnUiThread(new Runnable() {
               @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
               public void run() {
                    try {
                        // Wrapped because cargando may already be null, for example after Back
                        // dismissed it.
                        cargando.dismiss();
                    }catch(Exception e){

                    }
                   try{
                       // A missing "positivos", "negativos" or "monto" key throws and skips
                       // everything after it in this block, including the rating stars.
                       lblPositivos.setText(json.getString("positivos"));
                       lblNegativos.setText(json.getString("negativos"));
                       lblMonto.setText(json.getString("monto"));
                       // A ranking of N turns the first N stars into start_ico. Ranking 3 fills
                       // estrella1 to estrella3 and leaves 4 and 5 as they were in the layout.
                       // Values outside 1 to 5 match no case and change no star.
                       switch (json.getInt("ranking")){
                           case 1:
                               estrella1.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               break;

                           case 2:
                               estrella1.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               estrella2.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               break;
                           case 3:
                               estrella1.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               estrella2.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               estrella3.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               break;
                           case 4:
                               estrella1.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               estrella2.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               estrella3.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               estrella4.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               break;
                           case 5:
                               estrella1.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               estrella2.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               estrella3.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               estrella4.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               estrella5.setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               break;
                       }

                   }catch(Exception e){}

                   try
                   {
                       // optJSONArray returns null when "servicios" is missing or is not an array;
                       // length() then throws, and the catch below logs it. An empty array adds no
                       // cards.
                       jsonArray = json.optJSONArray("servicios");
                       if(jsonArray.length() > 0){
                           registro = new LinearLayout[jsonArray.length()];
                           relativeEncabezado = new LinearLayout[jsonArray.length()];
                           lyoutTarifario = new LinearLayout[jsonArray.length()];
                           lyoutEstrellas = new LinearLayout[jsonArray.length()];
                           lblDireccionTitulo = new TextView[jsonArray.length()];
                           lblFecha = new TextView[jsonArray.length()];
                           lblDirecciones = new TextView[jsonArray.length()];
                           lblTarifasTitulo = new TextView[jsonArray.length()];
                           lblTarifas = new TextView[jsonArray.length()];
                           lblModoTitulo = new TextView[jsonArray.length()];
                           lblModo = new TextView[jsonArray.length()];


                           // Each pass builds one card and adds it to lyoutHistorial only at its
                           // end. If entry i lacks "fecha", "Inicial", "monto" or "ranking", the
                           // loop stops there: cards 0 to i-1 stay on screen and card i is
                           // dropped.
                           for(int i = 0; i < jsonArray.length(); i++){
                               registro[i] = new LinearLayout(homePrincipalTaxista);
                               // View.setBackground exists only from API 16, which is why run()
                               // carries the JELLY_BEAN TargetApi annotation.
                               registro[i].setBackground(getResources().getDrawable(R.drawable.styles_cuadro_registros));
                               registro[i].setLayoutParams(paramTemp);
                               registro[i].setGravity(Gravity.CENTER_HORIZONTAL);
                               registro[i].setOrientation(LinearLayout.VERTICAL);

                               // The header row places the bold "Direccion:" title and the italic
                               // date side by side.
                               relativeEncabezado[i] = new LinearLayout(homePrincipalTaxista);
                               relativeEncabezado[i].setGravity(Gravity.CENTER_HORIZONTAL);
                               relativeEncabezado[i].setLayoutParams(paramRelativeTemp);
                               relativeEncabezado[i].setOrientation(LinearLayout.HORIZONTAL);

                               paramsTemporales = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                               // Margins passed to setMargins are in pixels, not
                               // density-independent units.
                               paramsTemporales.setMargins(17, 0, 17, 0);
                               lblDireccionTitulo[i] = new TextView(homePrincipalTaxista);
                               lblDireccionTitulo[i].setLayoutParams(paramsTemporales);
                               lblDireccionTitulo[i].setText("Direccion:");
                               lblDireccionTitulo[i].setTypeface(null, Typeface.BOLD);
                               relativeEncabezado[i].addView(lblDireccionTitulo[i]);


                               paramsTemporales = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                               fecha = jsonArray.getJSONObject(i).getString("fecha");
                               lblFecha[i] = new TextView(homePrincipalTaxista);
                               lblFecha[i].setTypeface(null, Typeface.ITALIC);
                               lblFecha[i].setTextSize((float) 12.0);
                               lblFecha[i].setLayoutParams(paramsTemporales);
                               lblFecha[i].setText(jsonArray.getJSONObject(i).getString("fecha"));
                               relativeEncabezado[i].addView(lblFecha[i]);
                               registro[i].addView(relativeEncabezado[i]);

                               paramsTemporales = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                               paramsTemporales.setMargins(10, 0, 10, 0);
                               lblDirecciones[i] = new TextView(homePrincipalTaxista);
                               lblDirecciones[i].setLayoutParams(paramsTemporales);
                               // The card's address line shows only the entry's "Inicial" value.
                               lblDirecciones[i].setText(jsonArray.getJSONObject(i).getString("Inicial"));
                               registro[i].addView(lblDirecciones[i]);

                               // A horizontal row holds the fare label and value, then the
                               // payment-mode label and value.
                               lyoutTarifario[i] = new LinearLayout(homePrincipalTaxista);
                               lyoutTarifario[i].setLayoutParams(paramTarifaTemp);
                               lyoutTarifario[i].setGravity(Gravity.CENTER);
                               lyoutTarifario[i].setOrientation(LinearLayout.HORIZONTAL);

                               lblTarifasTitulo[i] = new TextView(homePrincipalTaxista);
                               lblTarifasTitulo[i].setText("Tarifa RD$: ");
                               lblTarifasTitulo[i].setTypeface(null, Typeface.BOLD);
                               paramsTemporales = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                               paramsTemporales.setMargins(0, 0, 5, 0);
                               lblTarifasTitulo[i].setLayoutParams(paramsTemporales);
                               lyoutTarifario[i].addView(lblTarifasTitulo[i]);

                               paramsTemporales = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                               lblTarifas[i] = new TextView(homePrincipalTaxista);
                               lblTarifas[i].setLayoutParams(paramsTemporales);
                               lblTarifas[i].setText(jsonArray.getJSONObject(i).getString("monto"));
                               lyoutTarifario[i].addView(lblTarifas[i]);

                               lblModoTitulo[i] = new TextView(homePrincipalTaxista);
                               paramsTemporales = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                               paramsTemporales.setMargins(25, 0, 5, 0);
                               lblModoTitulo[i].setLayoutParams(paramsTemporales);
                               lblModoTitulo[i].setText("Modo:");
                               lblModoTitulo[i].setTypeface(null, Typeface.BOLD);
                               lyoutTarifario[i].addView(lblModoTitulo[i]);

                               lblModo[i] = new TextView(homePrincipalTaxista);
                               paramsTemporales = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                               lblModo[i].setLayoutParams(paramsTemporales);
                               // The mode text is always "Efectivo", whatever the entry contains.
                               lblModo[i].setText("Efectivo");
                               lyoutTarifario[i].addView(lblModo[i]);
                               registro[i].addView(lyoutTarifario[i]);

                               lyoutEstrellas[i] = new LinearLayout(homePrincipalTaxista);
                               lyoutEstrellas[i].setLayoutParams(paramEstrellaTemp);
                               lyoutEstrellas[i].setOrientation(LinearLayout.HORIZONTAL);
                               lyoutEstrellas[i].setGravity(Gravity.CENTER_HORIZONTAL);

                               // All five stars start as star_bk_ico and share estrella1's layout
                               // params, so the card stars match the summary stars in size.
                               imgEstrellas = new ImageView[5];
                               for(int x = 0; x < 5; x++){
                                   imgEstrellas[x] = new ImageView(homePrincipalTaxista);
                                   imgEstrellas[x].setLayoutParams(estrella1.getLayoutParams());
                                   imgEstrellas[x].setImageDrawable(getResources().getDrawable(R.drawable.star_bk_ico));
                                   lyoutEstrellas[i].addView(imgEstrellas[x]);
                               }

                               // Fills the first ranking stars; ranking 2 turns indices 0 and 1
                               // into start_ico. A ranking above 5 indexes past the array and
                               // throws, ending the loop with this card not yet added, while a
                               // ranking of 0 or below leaves all five dark.
                               for(int a = 0; a < jsonArray.getJSONObject(i).getInt("ranking"); a++){
                                   imgEstrellas[a].setImageDrawable(getResources().getDrawable(R.drawable.start_ico));
                               }
                               registro[i].addView(lyoutEstrellas[i]);
                               lyoutHistorial.addView(registro[i]);

                           }
                       }

                   }catch(Exception e){
                       // Logs the failure and leaves any cards already added in place.
                       Log.e("eee",""+e.getMessage());
                   }
               }
           });
       }catch(Exception e){}
    }
    /**
     * Returns the live loading dialog, or null once it has been dismissed.
     */
    public ProgressDialog getDialog(){
        return cargando;
    }

    /**
     * Exceptions are ignored, which covers the case where no request was ever created because the
     * driver could not be read.
     */
    public void cancelarHistorial(){
        try {
            historicoTaxista.cancel(true);
        }catch(Exception e){

        }

    }
    /**
     * Must be called before the fragment's view is created, because onCreateView and
     * mostrarHistorial use this activity as their Context and UI thread, and the dialog's back
     * handling calls it.
     */
    public void setHomePrincipalTaxista(HomePrincipalTaxista homePrincipalTaxista){
        this.homePrincipalTaxista = homePrincipalTaxista;

    }

}
