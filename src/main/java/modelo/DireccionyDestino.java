/*
 * Immutable pair of origin and destination coordinates: the constructor sets all four values once
 * and no setters exist.
 */
package modelo;

public class DireccionyDestino {

	private double latOrigen;
	private double lngOrigen;
	private double latDestino;
	private double lngDestino;

	public DireccionyDestino(double latOrigen, double lngOrigen, double latDestino, double lngDestino) {
		this.latOrigen = latOrigen;
		this.lngOrigen = lngOrigen;
		this.latDestino = latDestino;
		this.lngDestino = lngDestino;
	}

	/**
	 * This getter is spelled getLatorigen, with a lower-case o.
	 */
	public double getLatorigen() {
		return latOrigen;
	}

	public double getLngOrigen() {
		return lngOrigen;
	}

	public double getLatDestino() {
		return latDestino;
	}

	public double getLngDestino() {
		return lngDestino;
	}
}
