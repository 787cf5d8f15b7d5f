/*
 * Parses the four coordinate strings of a Distancia with Double.parseDouble, so a null or
 * non-numeric value throws instead of returning a distance.
 */
package control;

import modelo.Distancia;

public class CalcularDistancia {

	private static final double RADIO_TIERRA_KM = 6371.0;

	// Distancia en kilometros entre los dos puntos (formula de haversine)
	public static double calcular(Distancia distancia) {
		double lat1 = Math.toRadians(Double.parseDouble(distancia.getLatDesde()));
		double lat2 = Math.toRadians(Double.parseDouble(distancia.getLatHasta()));
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(Double.parseDouble(distancia.getLngHasta()) - Double.parseDouble(distancia.getLngDesde()));
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Example: two points one degree of latitude apart on the same meridian give a ≈ 7.6e-5
		// and about 111.2 km.
		return 2 * RADIO_TIERRA_KM * Math.asin(Math.sqrt(a));
	}
}
