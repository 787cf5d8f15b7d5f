/*
 * Fetches an image on a background thread and sets it on the ImageView on the UI thread; only the
 * first URL passed to execute is used.
 */
package control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Descarga la imagen de la URL y la muestra en el ImageView
public class CargarImagen extends AsyncTask<String, Void, Bitmap> {

	private ImageView imageView;

	public CargarImagen(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url[0]).openConnection();
			// A non-200 reply, a network error or an undecodable body yields null.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = con.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			}
		} catch (Exception e) {}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// On null, the view keeps whatever image it already shows.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
