/*
 * Holds a route result: distance and duration as text, plus start and end locations as double
 * arrays.
 */
package modelo;

public class Ruta {
	
	private String distancia;
	private String duracion;
	private double[] locInicial;
	private double[] locFinal;
	
	/**
	 * The location arrays are kept by reference, so changes the caller later makes to those arrays
	 * show through the getters.
	 */
	public Ruta(String distancia, String duracion, double[] locInicial, double[] locFinal) {
		this.distancia = distancia;
		this.duracion = duracion;
		this.locInicial = locInicial;
		this.locFinal = locFinal;
	}
	
	public String getDistancia() {
		return distancia;
	}
	
	public void setDistancia(String distancia) {
		this.distancia = distancia;
	}
	
	public String getDuracion() {
		return duracion;
	}
	
	public void setDuracion(String duracion) {
		this.duracion = duracion;
	}
	
	public double[] getLocInicial() {
		return locInicial;
	}
	
	public void setLocInicial(double[] locInicial) {
		this.locInicial = locInicial;
	}
	
	public double[] getLocFinal() {
		return locFinal;
	}
	
	public void setLocFinal(double[] locFinal) {
		this.locFinal = locFinal;
	}
}
