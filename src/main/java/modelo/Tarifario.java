/*
 * Fare entry whose fecha and monto are fixed by the constructor with no setters, while km,
 * recorrido and incluido are optional and stay null until their setters run.
 */
package modelo;

public class Tarifario {

	private String fecha;
	/**
	 * The amount is a string, so it must be parsed before any arithmetic.
	 */
	private String monto;
	private String km;
	private String recorrido;
	private String incluido;

	public Tarifario(String fecha, String monto) {
		this.fecha = fecha;
		this.monto = monto;
	}

	public String getFecha() {
		return fecha;
	}

	public String getMonto() {
		return monto;
	}

	public String getKm() {
		return km;
	}

	public void setKm(String km) {
		this.km = km;
	}

	public String getRecorrido() {
		return recorrido;
	}

	public void setRecorrido(String recorrido) {
		this.recorrido = recorrido;
	}

	public String getIncluido() {
		return incluido;
	}

	public void setIncluido(String incluido) {
		this.incluido = incluido;
	}
}
