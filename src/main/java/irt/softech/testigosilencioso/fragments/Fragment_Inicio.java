/*
 * Home screen with three image buttons and three cards that form pairs with the same targets. One
 * pair swaps in the device registration fragment and one the query fragment, each by replacing
 * content_frame. The third pair starts the BuscarProducto activity. On API 23 and above it checks
 * READ_PHONE_STATE each time the view is created and, if it is missing, requests it through the
 * fragment. onRequestPermissionsResult only logs the outcome.
 */
package irt.softech.testigosilencioso.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.activities.BuscarProducto;

import java.util.ArrayList;
import java.util.List;

public class Fragment_Inicio extends Fragment implements  View.OnClickListener
{
    /**
     * Matched in onRequestPermissionsResult so only this fragment's own request is handled.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    ImageView ImgEnviar, ImgOtrosEquipos, ImgRegistro;
    CardView cardView1, cardView2, cardView3;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inicio, container, false);
        if(getActivity()!=null){
            getActivity().setTitle(R.string.app_name);
        }

        // Below API 23 (M), permissions are granted at install time, so there is nothing to check
        // at runtime.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            Log.d("Permisos", "No es necesario verificar permisos");
        } else {
            // Runs on every view creation, so coming back to this screen checks again and requests
            // again if the permission is still not granted.
            checkAndRequestPermissions(view);
        }

        ImgEnviar =view.findViewById(R.id.img_registro_dispositivo);
        ImgRegistro = view.findViewById(R.id.img_buscar);
        ImgOtrosEquipos = view.findViewById(R.id.img_registrar_otro_producto);

        cardView1=view.findViewById(R.id.card_view_1);
        cardView2=view.findViewById(R.id.card_view_2);
        cardView3=view.findViewById(R.id.card_view_3);

        ImgEnviar.setOnClickListener(this);
        ImgRegistro.setOnClickListener(this);
        ImgOtrosEquipos.setOnClickListener(this);

        cardView1.setOnClickListener(this);
        cardView2.setOnClickListener(this);
        cardView3.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Image and card pairs lead to the same place: img_buscar and card_view_2 open the query
        // screen, img_registro_dispositivo and card_view_1 open registration, and
        // img_registrar_otro_producto and card_view_3 open BuscarProducto.
        switch (v.getId()){
            case R.id.img_buscar:
                changeFragment(new Fragment_Consultas());
                break;
            case R.id.img_registro_dispositivo:
                changeFragment(new Fragment_Registro_Dispositivo());
                break;
            case R.id.img_registrar_otro_producto:
                // BuscarProducto is an activity, not a fragment, so it is started with an Intent
                // instead of changeFragment.
                Intent in = new Intent(getActivity(), BuscarProducto.class);
                v.getContext().startActivity(in);
                break;
            case R.id.card_view_1:
                changeFragment(new Fragment_Registro_Dispositivo());
                break;
            case R.id.card_view_2:
                changeFragment(new Fragment_Consultas());
                break;
            case R.id.card_view_3:
                Intent i = new Intent(getActivity(), BuscarProducto.class);
                v.getContext().startActivity(i);
                break;
        }
    }

    /**
     * replace removes the fragment in content_frame, including this one. Without addToBackStack,
     * Back does not return here through the fragment stack.
     */
    public void changeFragment(Fragment someFragment) {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, someFragment)
                .commit();
    }

    private void checkAndRequestPermissions(View view){
        // One permission is listed now. Adding more to the array needs no other change, because
        // the loop and the request handle them the same way.
        String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};
        List<String> permissionsNeeded = new ArrayList<String>();

        // Collects only the permissions not yet granted, so the system dialog asks for just those.
        for (String permiso:PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(view.getContext(), permiso) != PackageManager.PERMISSION_GRANTED) {
                // Permiso denegado. Agrega el permiso a la lista
                permissionsNeeded.add(permiso);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            // Solicitar los permisos
            // Asked through the fragment, so the answer reaches its onRequestPermissionsResult.
            requestPermissions(permissionsNeeded.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        } else {
            // Todos los permisos ya están concedidos
            Log.d("Permisos", "Los permisos ya estan otorgados");
        }
    }


    // Registra en el log la respuesta del usuario a la solicitud de permisos
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Verifica las respuestas de los permisos
            for (int i = 0; i < permissions.length; i++) {
                // grantResults matches permissions index by index. If the request is interrupted,
                // both arrays are empty and nothing is logged.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // Permiso concedido
                    Log.d("Permisos", "Permiso concedido: " + permissions[i]);
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // Permiso denegado
                    Log.d("Permisos", "Permiso denegado: " + permissions[i]);
                }
            }
        }
    }
}
