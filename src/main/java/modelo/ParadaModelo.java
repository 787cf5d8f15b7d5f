/*
 * Carries a service id with a number of minutes and an amount; AsyncTaskParada reads the id and
 * the minutes to build its request.
 */
package modelo;

public class ParadaModelo {

	private double minutos;
	private double monto;
	private int idServicio;
	
	public ParadaModelo(int idServicio, double minutos, double monto) {
		this.idServicio = idServicio;
		this.minutos = minutos;
		this.monto = monto;
	}
	
	/**
	 * Leaves every field at zero so the values can be filled in later through the setters.
	 */
	public ParadaModelo() {}

	public double getMinutos() {
		return minutos;
	}
	
	public void setMinutos(double minutos) {
		this.minutos = minutos;
	}
	
	public double getMonto() {
		return monto;
	}
	
	public void setMonto(double monto) {
		this.monto = monto;
	}

	public int getIdServicio() {
		return idServicio;
	}

	public void setIdServicio(int idServicio) {
		this.idServicio = idServicio;
	}
}
