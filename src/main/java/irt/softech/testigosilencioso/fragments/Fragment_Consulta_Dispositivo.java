/*
 * Lets the user type a document number and opens the Dispositivos activity to look it up.
 * onCreateView sets the title, opens the "userPreferences" store and wires the button. onClick
 * reads the stored user id, checks that the field is not empty and that
 * Utilidades.comprobarConexion reports a connection, and only then starts the activity with both
 * values as extras.
 */
package irt.softech.testigosilencioso.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.Util.Utilidades;
import irt.softech.testigosilencioso.activities.Dispositivos;

public class Fragment_Consulta_Dispositivo extends Fragment implements  View.OnClickListener {
    Button botonConsulta;
    TextInputLayout layoutDocumento;
    TextInputEditText InputDocumento;
    /**
     * Assigned in onCreateView only when an activity is attached. getInfoUser reads it, so it
     * depends on onCreateView having run first.
     */
    private SharedPreferences preferences;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consulta_dispositivo, container, false);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.btn_2);
            preferences = getActivity().getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
        }
        layoutDocumento = view.findViewById(R.id.layout_num_documento);
        InputDocumento = view.findViewById(R.id.num_documento);
        botonConsulta = view.findViewById(R.id.btn_consultar);
        botonConsulta.setOnClickListener(this);
        return view;
    }

    public String getInfoUser() {
        // Falls back to an empty string when no numId has been saved.
        return preferences.getString("numId", "");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_consultar) {
            String infoUser = getInfoUser();
            // && short-circuits, so with an empty field the connection check is skipped and only
            // the field error shows.
            if (validateInput() && Utilidades.comprobarConexion(view.getContext())) {
                Intent intent = new Intent(getContext(),Dispositivos.class);
                // The target activity must read back the keys "documento" and "userDocument".
                intent.putExtra("documento", InputDocumento.getText().toString());
                intent.putExtra("userDocument", infoUser);
                startActivity(intent);
            }
        }
    }



    public boolean validateInput() {
        // isEmpty is true for null or zero-length text. A field holding only spaces passes and is
        // sent as typed.
        if (TextUtils.isEmpty(InputDocumento.getText())) {
            Utilidades.textInputLayoutError(layoutDocumento, InputDocumento, getString(R.string.ingresar_documento_imei));
            return false;
        }
        return true;
    }

}
