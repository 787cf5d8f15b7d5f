/*
 * FrameLayout created from a Context alone; the driver home screen, HomePrincipalTaxista, is
 * attached afterwards through setHomePrincipal and kept in homePrincipal.
 */
package control;

import android.content.Context;
import android.widget.FrameLayout;

import com.dratato.tlopezvega.HomePrincipalTaxista;

// Contenedor del mapa del taxista (gemelo de TouchableWrapperCliente)
public class TouchableWrapper extends FrameLayout {

    private HomePrincipalTaxista homePrincipal;

    public TouchableWrapper(Context context) {
        super(context);
    }

    public void setHomePrincipal(HomePrincipalTaxista homePrincipal) {
        this.homePrincipal = homePrincipal;
    }
}
