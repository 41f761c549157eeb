/*
 * Password recovery screen. The user picks a document type in a spinner and types an
 * identification number. onItemSelected turns the spinner position into a numeric code, which is
 * kept in codDocumento. A click on the send button reads that code at that moment. The click
 * checks that the number is not empty and that a connection exists, then passes the code and the
 * number to ServicioRecuperarPassword.
 */
package irt.softech.testigosilencioso.activities;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.Util.Utilidades;
import irt.softech.testigosilencioso.servicios.ServicioRecuperarPassword;

public class RecuperarPassword extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    Button btn_recuperar;
    private TextInputLayout layoutNumId;
    private TextInputEditText inputNumId;
    private Spinner spinner;
    /**
     * Code for the selected document type, written by onItemSelected and read when the send button
     * is clicked; it stays 0 until the spinner reports a selection.
     */
    int codDocumento;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recuperar_password);

        setToolbar();// Setting toolbar
        setTitle(R.string.recuperarClave);
        setUI();
        // Keeps the soft keyboard closed when the screen opens, even though it contains an input
        // field.
        hideKeyboard();
    }

    private void setToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void setUI(){

        spinner = findViewById(R.id.spinner_dto);
        spinner.setOnItemSelectedListener(this);
        customSpinner();
        layoutNumId = findViewById(R.id.layoutNumId);
        inputNumId = findViewById(R.id.inputNumId);
        btn_recuperar = findViewById(R.id.enviar_recuperar);
        btn_recuperar.setOnClickListener(this);
    }

    /**
     * The labels come from the lista_tipo_documento array. Their order must match the positions
     * handled in onItemSelected, or the wrong code is sent.
     */
    public void customSpinner(){
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.lista_tipo_documento, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setBackgroundResource(R.drawable.spinner_background);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Maps the spinner position to the code sent to the service. For example, position 3 gives
        // 21. A position above 7 matches no case and leaves the previous code in place.
        switch (position){
            case 0:
                codDocumento = 13;
                break;
            case 1:
                codDocumento = 12;
                break;
            case 2:
                codDocumento = 11;
                break;
            case 3:
                codDocumento = 21;
                break;
            case 4:
                codDocumento = 22;
                break;
            case 5:
                codDocumento = 31;
                break;
            case 6:
                codDocumento = 41;
                break;
            case 7:
                codDocumento = 42;
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View view) {
        // Validation runs before the connection check, so an empty field shows its error even when
        // offline. The service object is created only when both checks pass.
        if (view.getId() == R.id.enviar_recuperar){
            if (validarInfo()){
                if (Utilidades.comprobarConexion(this)){
                    ServicioRecuperarPassword servicioRecuperarPassword = new ServicioRecuperarPassword(this, codDocumento, inputNumId.getText().toString());
                    servicioRecuperarPassword.InvocarServicio();
                }
            }
        }
    }

    private boolean validarInfo(){
        // The only rule is a non-empty number. A failure puts the error on the layout; a success
        // clears any error left from an earlier attempt.
        if (TextUtils.isEmpty(inputNumId.getText())){
            Utilidades.textInputLayoutError(layoutNumId, inputNumId, getString(R.string.Documento));
            return false;
        }else {
            layoutNumId.setErrorEnabled(false);
        }
        return true;
    }

    public void hideKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
