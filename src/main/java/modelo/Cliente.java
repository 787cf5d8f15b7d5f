/*
 * Mutable holder for one client's data: fifteen private fields, each read and written through a
 * plain getter and setter, with no checks or conversion.
 */
package modelo;

public class Cliente {

	private int id;
	private String nombre;
	private String direccion;
	private String detalle;
	private String telefono;
	/**
	 * Coordinates are stored as text, as are the destination ones; callers must parse them, and a
	 * non-numeric string fails only at parse time.
	 */
	private String lat;
	private String lng;
	/**
	 * The numeric fields, km included, stay 0 until their setters are called.
	 */
	private int tipoVehiculo;
	private int cantMini;
	private String sector;
	private String estado;
	/**
	 * The date is kept as a raw string; no format is enforced.
	 */
	private String fecha;
	private String latDestino;
	private String lngDestino;
	/**
	 * Stored as a double, unlike the string coordinates, so it can take the result of
	 * CalcularDistancia.calcular directly.
	 */
	private double km;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public String getDetalle() {
		return detalle;
	}

	public void setDetalle(String detalle) {
		this.detalle = detalle;
	}

	public String getTelefono() {
		return telefono;
	}

	/**
	 * The setter is spelled setTelfono while the getter is getTelefono; callers must use these
	 * names as they stand.
	 */
	public void setTelfono(String telefono) {
		this.telefono = telefono;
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

	public int getTipoVehiculo() {
		return tipoVehiculo;
	}

	public void setTipoVehiculo(int tipoVehiculo) {
		this.tipoVehiculo = tipoVehiculo;
	}

	public int getCantMini() {
		return cantMini;
	}

	public void setCantMini(int cantMini) {
		this.cantMini = cantMini;
	}

	public String getSector() {
		return sector;
	}

	public void setSector(String sector) {
		this.sector = sector;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getLatDestino() {
		return latDestino;
	}

	public void setLatDestino(String latDestino) {
		this.latDestino = latDestino;
	}

	public String getLngDestino() {
		return lngDestino;
	}

	public void setLngDestino(String lngDestino) {
		this.lngDestino = lngDestino;
	}

	public double getKm() {
		return km;
	}

	public void setKm(double km) {
		this.km = km;
	}
}
