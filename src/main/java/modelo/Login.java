/*
 * Sign-in data. The two-argument constructor leaves tipo and modo at 0 and imei null; neither
 * constructor sets idRegistro, which stays null until setIdRegistro is called.
 */
package modelo;

public class Login {

	private String usuario;
	/**
	 * Held exactly as given; this class does no hashing.
	 */
	private String clave;
	private int tipo;
	private String imei;
	private int modo;
	private String idRegistro;

	public Login(String usuario, String clave) {
		this.usuario = usuario;
		this.clave = clave;
	}

	public Login(String usuario, String clave, int tipo, String imei, int modo) {
		this.usuario = usuario;
		this.clave = clave;
		this.tipo = tipo;
		this.imei = imei;
		this.modo = modo;
	}

	public String getUsuario() {
		return usuario;
	}

	public String getClave() {
		return clave;
	}

	public int getTipo() {
		return tipo;
	}

	public String getImei() {
		return imei;
	}

	public int getModo() {
		return modo;
	}

	public String getIdRegistro() {
		return idRegistro;
	}

	public void setIdRegistro(String idRegistro) {
		this.idRegistro = idRegistro;
	}
}
