package control;

// Estado de la red, registrado por ReciveState en cada cambio de conectividad
public class EstadoConexion {

	private static boolean CONECTADO;

	public static void setCONECTADO(boolean conectado) {
		CONECTADO = conectado;
	}
}
