/*
 * Sign-up and account data. The empty constructor is filled through setters, as
 * RegistroActivityCliente does, and the three-argument one sets only id, usuario and clave.
 * RegistrarCliente URL-encodes usuario, nombre, apellido, telefono, email and clave, and
 * URLEncoder.encode throws on null, so all six must be set before that task runs.
 */
package modelo;

public class RegistroCliente {

	private int id;
	private String usuario;
	private String clave;
	/**
	 * Reachable only through its setter; neither constructor fills it.
	 */
	private String claveActual;
	private String nombre;
	private String apellido;
	private String telefono;
	private String email;

	public RegistroCliente() {}

	public RegistroCliente(int id, String usuario, String clave) {
		this.id = id;
		this.usuario = usuario;
		this.clave = clave;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

	public String getClaveActual() {
		return claveActual;
	}

	public void setClaveActual(String claveActual) {
		this.claveActual = claveActual;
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
}
