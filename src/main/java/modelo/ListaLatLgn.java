/*
 * Wraps a list of map coordinates; the list is stored and returned by reference, not copied.
 */
package modelo;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class ListaLatLgn {

	private List<LatLng> listado;

	public ListaLatLgn(List<LatLng> listado) {
		this.listado = listado;
	}

	public List<LatLng> getListado() {
		return listado;
	}

	public void setListado(List<LatLng> listado) {
		this.listado = listado;
	}
}
