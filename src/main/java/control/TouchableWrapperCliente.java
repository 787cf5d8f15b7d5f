/*
 * FrameLayout that sees each touch on its way to the views inside it. On press it marks the map as
 * pressed in HomePrincipalCliente and sets that screen's current-address label to a placeholder
 * text. On release or cancel it clears the pressed flag. Every event is still passed on to the
 * normal dispatch, so children keep receiving their touches.
 */
package control;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.dratato.tlopezvega.HomePrincipalCliente;
import com.google.android.gms.maps.model.LatLng;

public class TouchableWrapperCliente extends FrameLayout {
	 
    private HomePrincipalCliente homePrincipal;
    private LatLng latLngNew;
    private LatLng latLngOld;

    public TouchableWrapperCliente(Context context) {
        super(context);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
         
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            HomePrincipalCliente.setMapPresionado(true);
			HomePrincipalCliente.getLblDireccionActual().setText("Actualizando...");
			break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        	HomePrincipalCliente.setMapPresionado(false);
        	break;

        }
        return super.dispatchTouchEvent(event);
    }
 
    public void setHomePrincipal(HomePrincipalCliente homePrincipal) {
        this.homePrincipal = homePrincipal;
    }

}
