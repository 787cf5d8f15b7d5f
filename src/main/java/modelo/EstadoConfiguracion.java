/*
 * Holds four integer setting values, sonido, vibrar, disponibilidad and despertador, each with a
 * getter and a setter.
 */
package modelo;

public class EstadoConfiguracion {
	
	private int sonido;
	private int vibrar;
	private int disponibilidad;
	private int despertador;
	
	/**
	 * Only sonido and vibrar are set here; disponibilidad and despertador start at 0 until their
	 * setters are called.
	 */
	public EstadoConfiguracion(int sonido, int vibrar) {
		this.sonido = sonido;
		this.vibrar = vibrar;
	}

	public int getSonido() {
		return sonido;
	}

	public void setSonido(int sonido) {
		this.sonido = sonido;
	}

	public int getVibrar() {
		return vibrar;
	}

	public void setVibrar(int vibrar) {
		this.vibrar = vibrar;
	}

	public int getDisponibilidad() {
		return disponibilidad;
	}

	public void setDisponibilidad(int disponibilidad) {
		this.disponibilidad = disponibilidad;
	}

	public int getDespertador() {
		return despertador;
	}

	public void setDespertador(int despertador) {
		this.despertador = despertador;
	}

}
