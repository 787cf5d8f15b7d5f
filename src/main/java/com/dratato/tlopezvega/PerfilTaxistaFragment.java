/*
 * Shows the driver's profile. onCreateView inflates the perfil_taxista layout and loads circular
 * pictures of the driver and the vehicle from the app's internal "perfil" and "carro" folders. It
 * then reads the driver record as JSON from DataBase and copies its fields into the text views.
 * setHomePrincipalTaxista must be called before the view is created, because both the image
 * folders and the database are reached through that activity.
 */
package com.dratato.tlopezvega;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import control.CargarImagen;
import control.CircleImagen;

import java.io.File;

import modelo.DataBase;

import org.json.JSONObject;

public class PerfilTaxistaFragment extends Fragment {
	/**
	 * Static, so the most recently inflated view is shared by every instance of this fragment.
	 */
	private static View rootView;
	private HomePrincipalTaxista homePrincipalTaxista;
	private CargarImagen cargarImagenFoto, cargarImagenCarro;
	private DataBase db;
	private JSONObject jsonInfo;
	private ImageView imgFoto, imgCarro;
	private TextView txtUnidad, txtNombre, txtTipo, txtVehiculo, txtColor, txtAnio, txtFecha;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
    	rootView = inflater.inflate(R.layout.perfil_taxista, container, false);
    	
    	imgFoto = (ImageView) rootView.findViewById(R.id.imgFoto);
    	imgCarro = (ImageView) rootView.findViewById(R.id.imgCarro);
    	txtUnidad = (TextView) rootView.findViewById(R.id.txtUnidad);
    	
    	txtNombre = (TextView) rootView.findViewById(R.id.txtNombre);
    	txtTipo = (TextView) rootView.findViewById(R.id.txtTipo);
    	txtVehiculo = (TextView) rootView.findViewById(R.id.txtVehiculo);
    	txtColor = (TextView) rootView.findViewById(R.id.txtColor);
    	txtAnio = (TextView) rootView.findViewById(R.id.txtAnio);
    	txtFecha = (TextView) rootView.findViewById(R.id.txtFecha);
    	
    	cargarImagen(imgFoto, "perfil");
    	cargarImagen(imgCarro, "carro");
    	
    	// Every failure here is swallowed: if a key is missing, getString throws and the fields
    	// after it keep their layout text.
    	try{
    		db = new DataBase(this.homePrincipalTaxista);
    		db.abrir();
    		jsonInfo = db.getTaxista();
    		db.cerrar();
    		
    		txtUnidad.setText(jsonInfo.getString("unidad"));
    		txtNombre.setText(jsonInfo.getString("nombre"));
    		
    		// Codes 1 to 3 become a display label; any other value leaves txtTipo untouched.
    		switch (jsonInfo.getInt("tipo_vehiculo")) {
			case 1:
				txtTipo.setText("Carro");
				break;
			case 2:
				txtTipo.setText("Jeepeta");
				break;
			case 3:
				txtTipo.setText("Minibus");
				break;
			}
    		
    		txtVehiculo.setText(jsonInfo.getString("vehiculo"));
    		txtColor.setText(jsonInfo.getString("color"));
    		txtAnio.setText(jsonInfo.getString("anio"));
    		txtFecha.setText(jsonInfo.getString("pgo_hasta"));
    	}catch(Exception e){}
    	
    	return rootView;
    }
    
    
    private void cargarImagen(ImageView img, String carpeta) {
		try{
			File dir = new File(
					homePrincipalTaxista.getFilesDir()
							+ "/"+carpeta);
			String pathImagen="";

			// Se usa el último archivo de la carpeta
			if (dir.exists()) {
				if (dir.list() != null) {
					// Each iteration overwrites the path, and File.list gives no order guarantee,
					// so the winner is whichever entry the listing returns last.
					for (String temp : dir.list()) {
						pathImagen = homePrincipalTaxista.getFilesDir()+"/"+carpeta+"/"+ temp;
					}
				}
			}
			
			// When the folder is missing or empty, the path stays blank and no stored file is
			// decoded.
			Bitmap bitmap = BitmapFactory.decodeFile(pathImagen);
	        Bitmap roundBitmap =  CircleImagen.getCircleBitmap(bitmap);
	        img.setImageBitmap(roundBitmap);
	        
			
		}catch(Exception e){}
	}
    
    public void setHomePrincipalTaxista(HomePrincipalTaxista homePrincipalTaxista){
    	this.homePrincipalTaxista = homePrincipalTaxista;
    }
}
