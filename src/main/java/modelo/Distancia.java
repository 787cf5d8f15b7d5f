/*
 * Plain holder for the start and end latitude and longitude of a distance, each kept as a String
 * exactly as given, with a getter and a setter for each of the four values.
 */
package modelo;

public class Distancia {

	private String latDesde;
	private String lngDesde;
	private String latHasta;
	private String lngHasta;
	
	/**
	 * The first parameter fills latDesde; values are stored without checks, so parsing and
	 * validation fall to whoever reads them.
	 */
	public Distancia(String lantDesde, String lngDesde, String latHasta,
			String lngHasta) {
		this.latDesde = lantDesde;
		this.lngDesde = lngDesde;
		this.latHasta = latHasta;
		this.lngHasta = lngHasta;
	}

	public String getLatDesde() {
		return latDesde;
	}

	public void setLatDesde(String latDesde) {
		this.latDesde = latDesde;
	}

	public String getLngDesde() {
		return lngDesde;
	}

	public void setLngDesde(String lngDesde) {
		this.lngDesde = lngDesde;
	}

	public String getLatHasta() {
		return latHasta;
	}

	public void setLatHasta(String latHasta) {
		this.latHasta = latHasta;
	}

	public String getLngHasta() {
		return lngHasta;
	}

	public void setLngHasta(String lngHasta) {
		this.lngHasta = lngHasta;
	}
}
