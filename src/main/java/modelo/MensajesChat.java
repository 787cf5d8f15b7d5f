/*
 * Immutable chat message: the constructor fixes its type code, text and time string, which are
 * only read afterwards.
 */
package modelo;

public class MensajesChat {

	private int tipo;
	private String mensaje;
	private String hora;

	public MensajesChat(int tipo, String mensaje, String hora) {
		this.tipo = tipo;
		this.mensaje = mensaje;
		this.hora = hora;
	}

	public int getTipo() {
		return tipo;
	}

	public String getMensaje() {
		return mensaje;
	}

	public String getHora() {
		return hora;
	}
}
