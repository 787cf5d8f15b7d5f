/*
 * Collects the fields of a request as Strings: address, sector, number, reference, note, pickup
 * coordinates, vehicle type, cantidadMini, and destination coordinates and address. direccion is
 * set only by the constructor, and no and nota have no setter, so they stay null here.
 */
package modelo;

public class Solicitud {
	
	private String direccion;
	private String sector;
	private String no;
	private String ref;
	private String nota;
	private String lat;
	private String lng;
	private String tipoVehiculo;
	private String cantidadMini;
	private String latDestino;
	private String lngDestino;
	private String direccionDestino;
	
	/**
	 * Starts tipoVehiculo at "1" and cantidadMini at "0", so those two fields are not null unless
	 * a setter passes null.
	 */
	public Solicitud(String direccion, String ref) {
		this.direccion = direccion;
		this.ref = ref;
		tipoVehiculo = "1";
		cantidadMini = "0";
	}

	public String getDireccion() {
		return direccion;
	}

	public String getSector() {
		return sector;
	}

	public String getNo() {
		return no;
	}
	public void setRef(String ref) {
		this.ref = ref;
	}
	
	public String getRef() {
		return ref;
	}

	public String getNota() {
		return nota;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public void setSector(String sector) {
		this.sector = sector;
	}

	public String getTipoVehiculo() {
		return tipoVehiculo;
	}

	public void setTipoVehiculo(String tipoVehiculo) {
		this.tipoVehiculo = tipoVehiculo;
	}

	public String getCantidadMini() {
		return cantidadMini;
	}

	public void setCantidadMini(String cantidadMini) {
		this.cantidadMini = cantidadMini;
	}

	public String getLatDestino() {
		// A missing destination latitude is replaced by "0.0" on first read and stored, so this
		// and later reads return a number-like text instead of null.
		if(latDestino==null) {latDestino="0.0";}
		return latDestino;
	}

	public void setLatDestino(String latDestino) {
		this.latDestino = latDestino;
	}

	public String getLngDestino() {
		// Same default as the latitude: null becomes "0.0" and is kept.
		if(lngDestino==null) {lngDestino="0.0";}
		return lngDestino;
	}

	public void setLngDestino(String lngDestino) {
		this.lngDestino = lngDestino;
	}

	public String getDireccionDestino() {
		return direccionDestino;
	}

	public void setDireccionDestino(String direccionDestino) {
		this.direccionDestino = direccionDestino;
	}
}
