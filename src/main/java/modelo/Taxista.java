/*
 * Mutable holder for one driver and vehicle: thirteen private fields with plain accessors and no
 * logic.
 */
package modelo;

public class Taxista {

	/**
	 * Identifiers are strings, unidad and idTaxista included, so compare them with equals rather
	 * than ==.
	 */
	private String idServicio;
	private String unidad;
	private String nombre;
	private String vehiculo;
	private String color;
	/**
	 * Position held as doubles, unlike the string coordinates of Cliente; both are 0.0 until set.
	 */
	private double lat;
	private double lng;
	private String telefono;
	/**
	 * Two separate image URLs, one for the photo and one for the car, stored unchecked.
	 */
	private String urlFoto;
	private String urlCarro;
	private String idTaxista;
	/**
	 * Both status codes are 0 until their setters run.
	 */
	private int estado;
	private int estadoPosicion;

	public String getIdServicio() {
		return idServicio;
	}

	public void setIdServicio(String idServicio) {
		this.idServicio = idServicio;
	}

	public String getUnidad() {
		return unidad;
	}

	public void setUnidad(String unidad) {
		this.unidad = unidad;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getVehiculo() {
		return vehiculo;
	}

	public void setVehiculo(String vehiculo) {
		this.vehiculo = vehiculo;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getUrlFoto() {
		return urlFoto;
	}

	public void setUrlFoto(String urlFoto) {
		this.urlFoto = urlFoto;
	}

	public String getUrlCarro() {
		return urlCarro;
	}

	public void setUrlCarro(String urlCarro) {
		this.urlCarro = urlCarro;
	}

	public String getIdTaxista() {
		return idTaxista;
	}

	public void setIdTaxista(String idTaxista) {
		this.idTaxista = idTaxista;
	}


	public void setEstado(int estado) {
		this.estado = estado;
	}

	public int getEstadoPosicion() {
		return estadoPosicion;
	}

	public void setEstadoPosicion(int estadoPosicion) {
		this.estadoPosicion = estadoPosicion;
	}
}
