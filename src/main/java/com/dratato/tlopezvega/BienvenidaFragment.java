/*
 * Fragment showing only the bienvenida layout, inflated unattached because the fragment manager
 * adds the view to the container.
 */
package com.dratato.tlopezvega;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BienvenidaFragment extends Fragment {

    /**
     * Needed so the framework can recreate the fragment.
     */
    public BienvenidaFragment(){
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bienvenida, container, false);
    }
}
