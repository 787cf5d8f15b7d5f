/*
 * Feeds address suggestions to an autocomplete field. The Filter's performFiltering calls buscar
 * off the UI thread. buscar asks the platform Geocoder first and turns to the Google geocoding web
 * service only when that throws or finds nothing, converting each JSON result with direccion.
 * publishResults then swaps the found list into direcciones, which getCount, getItem and getView
 * read on the UI thread.
 */
package adapter;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import server.ConexionHttp;

// Sugerencias de direcciones para lo escrito: Geocoder, y si no responde, el geocode de Google
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

	/**
	 * Upper bound for both sources: the Geocoder request and the JSON loop.
	 */
	private static final int MAX_RESULTADOS = 5;
	private Context context;
	private List<Address> direcciones = new ArrayList<Address>();

	public AutoCompleteAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return direcciones.size();
	}

	@Override
	public Object getItem(int position) {
		return direcciones.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Reuses a recycled row when one is given; the platform one-line dropdown layout has a
			// TextView as its root, which the cast below depends on.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		}
		((TextView) convertView).setText(direcciones.get(position).getAddressLine(0));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence texto) {
				FilterResults resultados = new FilterResults();
				// Blank or whitespace-only input leaves count at 0 and values null, so
				// publishResults treats it as no match.
				if (texto != null && texto.toString().trim().length() > 0) {
					List<Address> lista = buscar(texto.toString());
					resultados.values = lista;
					resultados.count = lista.size();
				}
				return resultados;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence texto, FilterResults resultados) {
				if (resultados != null && resultados.count > 0) {
					direcciones = (List<Address>) resultados.values;
					notifyDataSetChanged();
				} else {
					// With no match, the previous list stays in direcciones while the dropdown is
					// marked invalid.
					notifyDataSetInvalidated();
				}
			}

			@Override
			public CharSequence convertResultToString(Object resultado) {
				return ((Address) resultado).getAddressLine(0);
			}
		};
	}

	private List<Address> buscar(String texto) {
		List<Address> lista = new ArrayList<Address>();
		try {
			lista = new Geocoder(context, Locale.getDefault()).getFromLocationName(texto, MAX_RESULTADOS);
		} catch (Exception e) {}
		// getFromLocationName may return null or an empty list, or throw; each case falls through
		// to the web service with a fresh list.
		if (lista == null || lista.isEmpty()) {
			lista = new ArrayList<Address>();
			try {
				JSONArray resultados = new JSONObject(ConexionHttp.get("http://maps.googleapis.com/maps/api/geocode/json?address="
						+ URLEncoder.encode(texto, "UTF-8"))).getJSONArray("results");
				// Stops at the end of the array or after MAX_RESULTADOS entries; if direccion
				// throws, the addresses added so far are kept and the rest are dropped.
				for (int i = 0; i < resultados.length() && i < MAX_RESULTADOS; i++) {
					lista.add(direccion(resultados.getJSONObject(i)));
				}
			} catch (Exception e) {}
		}
		return lista;
	}

	private Address direccion(JSONObject resultado) throws Exception {
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, resultado.getString("formatted_address"));
		JSONObject ubicacion = resultado.getJSONObject("geometry").getJSONObject("location");
		address.setLatitude(ubicacion.getDouble("lat"));
		address.setLongitude(ubicacion.getDouble("lng"));
		JSONArray componentes = resultado.getJSONArray("address_components");
		for (int i = 0; i < componentes.length(); i++) {
			// Only the first listed type of each component is checked, so a component typed
			// "sublocality_level_1" starts with "sublocality" and its long_name becomes the
			// sublocality; a later matching component overwrites an earlier one.
			String tipo = componentes.getJSONObject(i).getJSONArray("types").getString(0);
			if (tipo.equals("locality")) {
				address.setLocality(componentes.getJSONObject(i).getString("long_name"));
			} else if (tipo.startsWith("sublocality")) {
				address.setSubLocality(componentes.getJSONObject(i).getString("long_name"));
			}
		}
		return address;
	}
}
