package server;

import android.os.AsyncTask;

import com.dratato.tlopezvega.RegistroActivityTaxista;

import control.Parametros;

import modelo.RegistroTaxista;

import org.json.JSONObject;

public class RegistrarTaxista extends AsyncTask<Void, Void, Void> {

	private final String url;
	private RegistroActivityTaxista registroActivityTaxista;
	private RegistroTaxista registro;
	private String msj;
	private int cod;

	public RegistrarTaxista(RegistroTaxista registro) {
		this.url = Parametros.getDireccion() + "/app/registro_taxista.php";
		this.cod = 0;
		this.registro = registro;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String respuesta = ConexionHttp.post(url, "unidad=" + registro.getUnidad() +
					"&nombre=" + registro.getNombre() +
					"&apellido=" + registro.getApellido() +
					"&telefono=" + registro.getTelefono() +
					"&email=" + registro.getEmail() +
					"&clave=" + registro.getClave() +
					"&matricula=" + registro.getMatricula() +
					"&modelo=" + registro.getModelo() +
					"&color=" + registro.getColor() +
					"&anio=" + registro.getAnio() +
					"&vehiculo=" + registro.getVehiculo());
			if (respuesta != null) {
				JSONObject json = new JSONObject(respuesta);
				cod = json.getInt("resp");
				msj = json.getString("msj");
			}
		} catch (Exception e) {
			msj = "Se ha producido un error, por favor trate nuevamente en varios minutos.";
		}
		registroActivityTaxista.resultado(cod, msj);
		return null;
	}

	public void setRegistroActivityTaxista(RegistroActivityTaxista registroActivityTaxista) {
		this.registroActivityTaxista = registroActivityTaxista;
	}
}
