/*
 * Crops a bitmap to a centred circle inside a new square ARGB_8888 bitmap; the input bitmap is
 * only read.
 */
package control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class CircleImagen {

	// Recorta la imagen en un circulo del lado menor, centrado
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		int lado = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap salida = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(salida);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(lado / 2f, lado / 2f, lado / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// SRC_IN keeps source pixels only inside the circle drawn first. Example: a 200×100 input
		// gives lado 100 and is drawn at x −50, so its middle 100 columns fill the circle.
		canvas.drawBitmap(bitmap, (lado - bitmap.getWidth()) / 2f, (lado - bitmap.getHeight()) / 2f, paint);
		return salida;
	}
}
