/*
 * Mutable holder for a driver's sign-up data: eleven private fields, each with a plain getter and
 * setter, all strings except the int unidad. The class does no validation, so whoever fills it
 * must enforce any length or format rules.
 */
package modelo;

public class RegistroTaxista {

	/**
	 * Defaults to 0 until setUnidad is called.
	 */
	private int unidad;
	private String nombre;
	private String apellido;
	private String telefono;
	private String email;
	/**
	 * Kept as entered; nothing here hashes or checks it.
	 */
	private String clave;
	private String matricula;
	private String modelo;
	private String color;
	/**
	 * The year is a string, so no numeric range is enforced.
	 */
	private String anio;
	private String vehiculo;

	public int getUnidad() {
		return unidad;
	}

	public void setUnidad(int unidad) {
		this.unidad = unidad;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getApellido() {
		return apellido;
	}

	public void setApellido(String apellido) {
		this.apellido = apellido;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

	public String getMatricula() {
		return matricula;
	}

	public void setMatricula(String matricula) {
		this.matricula = matricula;
	}

	public String getModelo() {
		return modelo;
	}

	public void setModelo(String modelo) {
		this.modelo = modelo;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getAnio() {
		return anio;
	}

	public void setAnio(String anio) {
		this.anio = anio;
	}

	public String getVehiculo() {
		return vehiculo;
	}

	public void setVehiculo(String vehiculo) {
		this.vehiculo = vehiculo;
	}
}
