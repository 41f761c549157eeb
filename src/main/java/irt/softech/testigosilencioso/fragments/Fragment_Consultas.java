/*
 * Shows the look-up screen's two tabs and puts the matching look-up fragment into
 * contenedor_consultas through the child fragment manager. The device look-up appears first. Each
 * tab selection builds a new fragment, so anything typed in the other tab is dropped. Position 0
 * picks devices and every other position picks products.
 */
package irt.softech.testigosilencioso.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import irt.softech.testigosilencioso.R;

/**
 * "Consultar" screen: one tab looks up devices, the other looks up products.
 */
public class Fragment_Consultas extends Fragment implements TabLayout.OnTabSelectedListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consultas, container, false);
        TabLayout tabs = view.findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(this);
        changeFragment(new Fragment_Consulta_Dispositivo());
        return view;
    }

    /**
     * commit() runs the replace later, after onCreateView has returned the view that holds the
     * container. Unselect and reselect do nothing, so tapping the current tab keeps what it shows.
     */
    private void changeFragment(Fragment fragment) {
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.contenedor_consultas, fragment)
                .commit();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab.getPosition() == 0) {
            changeFragment(new Fragment_Consulta_Dispositivo());
        } else {
            changeFragment(new Fragment_Consulta_Producto());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
