/*
 * Takes a document number, checks that it is non-empty and that a connection is available, then
 * opens Dispositivos with that number and the logged-in user's stored id.
 */
package irt.softech.testigosilencioso.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.Util.Utilidades;

public class Consultas extends AppCompatActivity implements View.OnClickListener {
    TextInputLayout layoutDocumento;
    TextInputEditText InputDocumento;
    Button botonConsulta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulta);
        layoutDocumento = findViewById(R.id.layout_num_documento);
        InputDocumento = findViewById(R.id.num_documento);
        botonConsulta = findViewById(R.id.btn_consultar);
        botonConsulta.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the consult button is handled; clicks from any other view fall through the switch.
        switch (view.getId()) {
            case R.id.btn_consultar:
                // && short-circuits, so the connection check runs only after the input passes
                // validation.
                if (validateInput() && Utilidades.comprobarConexion(Consultas.this)) {
                    Intent intent = new Intent(Consultas.this, Dispositivos.class);
                    String documento = InputDocumento.getText().toString();
                    // Dispositivos sends both: the document looked up and the user who asks.
                    intent.putExtra("documento", documento);
                    intent.putExtra("userDocument", getSharedPreferences("userPreferences", MODE_PRIVATE).getString("numId", ""));
                    startActivity(intent);
                }
                break;

        }
    }


    /*
    validar campo ingresado del dato a consultar
     */
    public boolean validateInput() {
        // Only emptiness is checked, so whitespace-only text passes and is sent exactly as typed.
        if (TextUtils.isEmpty(InputDocumento.getText())) {
            Utilidades.textInputLayoutError(layoutDocumento, InputDocumento, getString(R.string.ingresar_documento_imei));
            return false;
        } else {
            return true;
        }
    }
}
