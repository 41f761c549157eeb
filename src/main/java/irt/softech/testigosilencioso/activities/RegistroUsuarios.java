/*
 * User registration screen. It collects personal data, a document type, a location and a password,
 * then passes them to ServicioRegistroUsuarios. The location comes from three chained spinners
 * filled by Volley requests on one shared queue. Choosing a department calls cargarCiudades,
 * choosing a municipality calls cargarPoblados, and choosing a settlement sets codPoblado. Each
 * new load clears codPoblado. When register is clicked, the code checks the connection, then
 * validarInfo, then controlPassword, and only then invokes the service with the collected values.
 */
package irt.softech.testigosilencioso.activities;

import android.app.DatePickerDialog;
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
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.Util.Utilidades;
import irt.softech.testigosilencioso.servicios.ServicioRegistroUsuarios;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistroUsuarios extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    TextInputLayout  LayoutTelCont, LayoutApellidos, LayoutDir, LayoutFechaNac, layoutClave, layoutConfirmar, LayoutNombres, LayoutCorreo, LayoutNumID, LayoutTel;
    TextInputEditText InputFechaNac, InputTelCont, InputApellidos, InputCorreo, InputDir, InputNombres, InputNumID, InputTel, inputClave, inputConfirmar;
    CheckBox checkPolitica;
    Spinner spinnerTipoDoc, spinnerDepartamentos,spinnerCiudades,spinnerPoblados;
    Button btnRegistrar;
    /**
     * Set by onItemSelected for the document spinner with the same position-to-code table as the
     * recovery screen; it stays 0 until a selection is reported.
     */
    int codDocumento;
    TextView textPolitica;
    DatePickerDialog datePickerDialog;
    /**
     * The date picker uses this to write the birth date as year-month-day; it is also the text
     * sent to the service.
     */
    public final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    boolean estadoPolitica = false;
    /**
     * codPoblado is the only location value sent at registration; codigoDep and codigoMun record
     * the latest department and municipality choices.
     */
    String departamento, codigo, codPoblado, codigoMun, codigoDep;
    /**
     * Each name list is filled in the same loop as its code list, so index i of one matches index
     * i of the other; the department listener relies on this.
     */
    ArrayList<String> Listadepartamento, ListaCodigosDep, ListaMunicipios, ListaCodigosMun,ListaPoblados,ListaCodPoblados;
    /**
     * One queue serves every location request of this screen and is stopped when it is destroyed.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_usuarios);

        setToolbar();
        hideKeyboard();

        // The queue must exist before setUI, because setUI can start the department request at
        // once.
        requestQueue = Volley.newRequestQueue(this);
        setUI();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue before the activity is torn down so queued location requests are no
        // longer dispatched for a screen that is gone.
        requestQueue.stop();
        super.onDestroy();
    }

    private void setToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void hideKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void setUI(){
        spinnerTipoDoc = findViewById(R.id.spinner_documento);
        loadSpinnerDocumento();

        LayoutNumID = findViewById(R.id.layout_identificacion);
        InputNumID = findViewById(R.id.etx_num_id);

        LayoutNombres = findViewById(R.id.layout_nombres);
        InputNombres = findViewById(R.id.etx_nombres);

        LayoutApellidos = findViewById(R.id.layout_apellidos);
        InputApellidos = findViewById(R.id.etx_apellidos);

        LayoutFechaNac = findViewById(R.id.layout_fecha_nto);
        InputFechaNac = findViewById(R.id.etx_fecha_nto);
        InputFechaNac.setOnClickListener(this);

        LayoutTel = findViewById(R.id.layout_telefono);
        InputTel = findViewById(R.id.etx_telefono);

        LayoutTelCont = findViewById(R.id.layout_telefono_contacto);
        InputTelCont = findViewById(R.id.etx_telefono_contacto);

        //Departamentos, municipios y poblados
        Listadepartamento = new ArrayList<>();
        ListaCodigosDep = new ArrayList<>();

        ListaMunicipios = new ArrayList<>();
        ListaCodigosMun = new ArrayList<>();

        ListaPoblados = new ArrayList<>();
        ListaCodPoblados = new ArrayList<>();

        spinnerDepartamentos = findViewById(R.id.departamento);
        spinnerCiudades = findViewById(R.id.ciudades);
        spinnerPoblados = findViewById(R.id.poblados);

        // Without a connection the location spinners are never loaded or wired, so codPoblado
        // stays empty and validarInfo rejects registration.
        if (Utilidades.comprobarConexion(this)){
            LoadSpinnerDepartamentos();
            spinnerDepartamentos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the code list, which lines up with the names shown
                    // because both lists were filled together.
                    cargarCiudades(ListaCodigosDep.get(position));
                    codigoDep = ListaCodigosDep.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        LayoutDir = findViewById(R.id.layout_direccion);
        InputDir = findViewById(R.id.etx_direccion);

        LayoutCorreo = findViewById(R.id.layout_email);
        InputCorreo = findViewById(R.id.etx_correo);

        layoutClave = findViewById(R.id.layout_clave);
        inputClave = findViewById(R.id.clave);
        layoutConfirmar = findViewById(R.id.layot_confirmar_clave);
        inputConfirmar = findViewById(R.id.confirmar_clave);

        checkPolitica = findViewById(R.id.checkBoxPolitica);
        checkPolitica.setOnClickListener(this);

        textPolitica = findViewById(R.id.politicaTestigo);
        textPolitica.setOnClickListener(this);

        btnRegistrar = findViewById(R.id.registrar);
        btnRegistrar.setOnClickListener(this);
    }

    public void loadSpinnerDocumento(){
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.lista_tipo_documento, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTipoDoc.setOnItemSelectedListener(this);
        spinnerTipoDoc.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.etx_fecha_nto:
                setDate();
                break;
            case R.id.registrar:
                // Checks run in this order, so controlPassword only ever sees a password that is 6
                // to 12 characters long and equals its confirmation.
                if (Utilidades.comprobarConexion(this)){
                        if (validarInfo()){
                            if (controlPassword(inputConfirmar.getText().toString())){
                                // codPoblado is set only by the settlement spinner's listener, and
                                // validarInfo has checked that it is set.
                                ServicioRegistroUsuarios servicioRegistroUsuarios = new ServicioRegistroUsuarios(this, codDocumento, InputNumID.getText().toString(), InputNombres.getText().toString(), InputApellidos.getText().toString(), InputFechaNac.getText().toString(), InputTel.getText().toString(), InputTelCont.getText().toString(), InputDir.getText().toString(), InputCorreo.getText().toString(), codPoblado, inputConfirmar.getText().toString());
                                servicioRegistroUsuarios.InvocarServicio();

                            }
                        }
                }
                break;
            case R.id.politicaTestigo:
                Utilidades.AbrirVinculo(this, "http://politicas.example/politicas-de-privacidad/");
                break;
            case R.id.checkBoxPolitica:
                // validarInfo reads the checkbox itself, which keeps its state when the screen is
                // recreated.
                if (checkPolitica.isChecked()){
                    estadoPolitica = true;
                }else {
                    estadoPolitica = false;
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the document spinner uses this activity as its listener; the location spinners have
        // their own anonymous listeners, so no other id needs a case here.
        switch (parent.getId()){
            case R.id.spinner_documento:
                // For example, position 0 gives code 13 and position 7 gives 42; other positions
                // keep the previous code.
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
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Checks the fields in screen order and returns false at the first failure, after showing
     * either a field error or a toast. Each text field that passes clears its own error, so stale
     * messages disappear on the next try.
     */
    private boolean validarInfo(){
        if (TextUtils.isEmpty(InputNumID.getText())){
            Utilidades.textInputLayoutError(LayoutNumID, InputNumID, getString(R.string.Documento));
            return false;
        }else {
            LayoutNumID.setErrorEnabled(false);
        }
        if (TextUtils.isEmpty(InputNombres.getText())){
            Utilidades.textInputLayoutError(LayoutNombres, InputNombres, getString(R.string.Nombres));
            return false;
        }else {
            LayoutNombres.setErrorEnabled(false);
        }
        if (TextUtils.isEmpty(InputApellidos.getText())){
            Utilidades.textInputLayoutError(LayoutApellidos, InputApellidos, getString(R.string.Apellidos));
            return false;
        }else {
            LayoutApellidos.setErrorEnabled(false);
        }
        if (TextUtils.isEmpty(InputFechaNac.getText())){
            Utilidades.textInputLayoutError(LayoutFechaNac, InputFechaNac, getString(R.string.Fecha_Nac));
            return false;
        }else {
            LayoutFechaNac.setErrorEnabled(false);
        }
        if (TextUtils.isEmpty(InputTel.getText())){
            Utilidades.textInputLayoutError(LayoutTel, InputTel, getString(R.string.Telefono));
            return false;
        }else {
            LayoutTel.setErrorEnabled(false);
        }
        if (TextUtils.isEmpty(InputTelCont.getText())){
            Utilidades.textInputLayoutError(LayoutTelCont, InputTelCont, getString(R.string.Telefono_contacto));
            return false;
        }else {
            LayoutTelCont.setErrorEnabled(false);
        }
        // The main and contact phone numbers must differ; equal text is rejected with a toast.
        if (InputTel.getText().toString().equals(InputTelCont.getText().toString())){
            Toast.makeText(this, getString(R.string.validar_numeros), Toast.LENGTH_LONG).show();
            return false;
        }
        // Empty until a settlement of the chosen municipality has been loaded and selected.
        if (TextUtils.isEmpty(codPoblado)){
            Toast.makeText(this, getString(R.string.validar_ubicacion), Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(InputDir.getText())){
            Utilidades.textInputLayoutError(LayoutDir, InputDir, getString(R.string.Direccion));
            return false;
        }else {
            LayoutDir.setErrorEnabled(false);
        }
        if (TextUtils.isEmpty(InputCorreo.getText())){
            Utilidades.textInputLayoutError(LayoutCorreo, InputCorreo, getString(R.string.Correo));
            return false;
        }else {
            LayoutCorreo.setErrorEnabled(false);
        }
        if (!(Utilidades.isValidEmail(InputCorreo.getText().toString()))){
            Utilidades.textInputLayoutError(LayoutCorreo, InputCorreo, getString(R.string.CorreoNoValido));
            return false;
        }else {
            LayoutCorreo.setErrorEnabled(false);
        }
        // The length range is inclusive: 5 characters are rejected, 6 and 12 are accepted, 13 is
        // rejected.
        if (inputClave.getText().length() < 6 || inputClave.getText().length() > 12){
            Toast.makeText(this, getString(R.string.PasswordLimite), Toast.LENGTH_SHORT).show();
            return false;
        }
        // On a mismatch the error text goes on the confirmation layout, and both fields are
        // emptied so the user types the password twice again.
        if (!inputClave.getText().toString().equals(inputConfirmar.getText().toString())){
            Utilidades.textInputLayoutError(layoutConfirmar, inputClave, getString(R.string.PasswordNoCoincide));
            inputClave.setText("");
            inputConfirmar.setText("");
            return false;
        }else {
            layoutConfirmar.setErrorEnabled(false);
        }

        // The password may not equal the identification number.
        if (InputNumID.getText().toString().equals(inputClave.getText().toString()) || InputNumID.getText().toString().equals(inputConfirmar.getText().toString())){
            Toast.makeText(this, getString(R.string.clave_invalida), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!checkPolitica.isChecked()){
            Toast.makeText(this, getString(R.string.AceptarPolitica), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void setDate(){
        // The dialog opens on the current date.
        Calendar calendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                Calendar fecha = Calendar.getInstance();
                // DatePicker and Calendar both count months from zero, so the value passes through
                // unchanged. The format then writes month 0 as "01". The current time of day set
                // by getInstance is dropped by the format.
                fecha.set(year, month, dayOfMonth);
                InputFechaNac.setText(DATE_FORMAT.format(fecha.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Fetches departments with Volley and fills the name and code lists side by side. Parse and
     * network errors leave the spinner empty and tell the user the service is unavailable.
     */
    private void LoadSpinnerDepartamentos(){


        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://www.servicio-registro.example/webserv/departamentos.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONArray jsonArray;
                try {
                    jsonArray =  new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        //String con id y nombre
                        departamento =  jsonObject.getString("nombreDepartamento");
                        codigo = jsonObject.getString("codDepartamento");


                        Listadepartamento.add(departamento);
                        ListaCodigosDep.add(codigo);
                    }
                    //Cargar datos en el Sprinner
                    spinnerDepartamentos.setAdapter(new ArrayAdapter(RegistroUsuarios.this,android.R.layout.simple_spinner_dropdown_item,Listadepartamento));

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(RegistroUsuarios.this, getString(R.string.Servicio_no_disponible), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(RegistroUsuarios.this, getString(R.string.Servicio_no_disponible), Toast.LENGTH_SHORT).show();
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Requests the municipalities of one department. The spinner is filled with "code - name"
     * labels, and a listener is attached that loads settlements for the chosen municipality.
     */
    private void cargarCiudades(String codigoDepartamento){
        String url = "https://www.servicio-registro.example/webserv/municipio.php?departamento=" + codigoDepartamento;
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(response);
                    for (int i = 0; jsonArray.length()>i;i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String cod_ciudad = jsonObject.getString("codmunicipio");
                        String nombre_ciudad = jsonObject.getString("nombremunicipio");

                        // The code leads the label so the selection listener can cut it back out
                        // of the text.
                        ListaMunicipios.add(cod_ciudad+" - "+nombre_ciudad);
                        ListaCodigosMun.add(cod_ciudad);
                    }
                    spinnerCiudades.setAdapter(new ArrayAdapter(RegistroUsuarios.this, android.R.layout.simple_spinner_dropdown_item, ListaMunicipios));
                    // The listener is attached after the adapter is set. Each selection, including
                    // the first one the spinner reports, starts a settlement load.
                    spinnerCiudades.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            int posicion = spinnerCiudades.getSelectedItemPosition();
                            String cadena = spinnerCiudades.getItemAtPosition(posicion).toString();
                            // Takes the first five characters as the municipality code, e.g.
                            // "12345 - Name" gives "12345". This assumes every code is exactly
                            // five characters long.
                            codigoMun = cadena.substring(0,5);
                            cargarPoblados(codigoMun);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(RegistroUsuarios.this, getString(R.string.Servicio_no_disponible), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(RegistroUsuarios.this, getString(R.string.Servicio_no_disponible), Toast.LENGTH_SHORT).show();
            }
        });
        // Requests of an earlier department are cancelled, so only this one fills the lists.
        requestQueue.cancelAll("ciudades");
        requestQueue.cancelAll("poblados");
        // The tag lets the next department change cancel this request.
        stringRequest.setTag("ciudades");
        requestQueue.add(stringRequest);
        // The list is replaced after the request is queued but before its answer arrives. Volley
        // delivers the answer later on the main thread, and the handler reads the field at that
        // time. So the answer fills this fresh list instead of adding to the previous department's
        // entries.
        ListaMunicipios = new ArrayList<String>();
        // Clearing the settlement code means a settlement from the previous department cannot pass
        // validarInfo until a new one is selected.
        codPoblado = null;

    }

    /**
     * Requests the settlements of one municipality. The spinner is filled with "code - name"
     * labels, and a listener is attached that stores the chosen settlement code in codPoblado.
     */
    private void cargarPoblados(String codCiudad){
        String url = "https://www.servicio-registro.example/webserv/poblado.php?ciudad=" + codCiudad;
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(response);
                    for (int i = 0; jsonArray.length()>i;i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String cod_poblado = jsonObject.getString("codcentropoblado");
                        String nombre_poblado = jsonObject.getString("nombrepoblado");

                        ListaPoblados.add(cod_poblado+" - "+nombre_poblado);
                        ListaCodPoblados.add(cod_poblado);
                    }
                    spinnerPoblados.setAdapter(new ArrayAdapter(RegistroUsuarios.this, android.R.layout.simple_spinner_dropdown_item, ListaPoblados));
                    spinnerPoblados.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            int posicion = spinnerPoblados.getSelectedItemPosition();
                            String cadena = spinnerPoblados.getItemAtPosition(posicion).toString();
                            // Takes the first eight characters as the settlement code, e.g.
                            // "12345678 - Name" gives "12345678". This assumes fixed
                            // eight-character codes.
                            codPoblado = cadena.substring(0,8);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(RegistroUsuarios.this, getString(R.string.Servicio_no_disponible), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(RegistroUsuarios.this, getString(R.string.Servicio_no_disponible), Toast.LENGTH_SHORT).show();
            }
        });
        // Cancels a pending request for an earlier municipality so its late answer cannot fill the
        // list.
        requestQueue.cancelAll("poblados");
        stringRequest.setTag("poblados");
        requestQueue.add(stringRequest);
        // Replaced for the same reason as the municipality list in cargarCiudades. The answer
        // arrives later and fills the new list.
        ListaPoblados = new ArrayList<String>();
        // A settlement chosen under the previous municipality no longer counts once a new
        // municipality is picked.
        codPoblado = null;

    }

    /**
     * Accepts the password only if it has at least one uppercase letter, one lowercase letter and
     * one digit, and shows a toast otherwise. The byte counters are enough because validarInfo
     * caps the length at 12 before this runs.
     */
    public boolean controlPassword(String clave) {
        final int L = clave.length();
        byte May = 0;
        byte Min = 0;
        byte Num = 0;

        for (int a = 0; a < L; a++) {

            String caracter = String.valueOf(clave.charAt(a));
            // mayusculas
            if (caracter.matches("[A-Z]")) {
                May++;
            }
            // minusculas
            else if (caracter.matches("[a-z]")) {
                Min++;
            }
            // numero
            else if (caracter.matches("[0-9]")) {
                Num++;
            }
        }
        // For example, "Clave123" gives May 1, Min 4 and Num 3, so it returns true. "clave123" has
        // May 0, so it returns false and shows the restriction message.
        if (May > 0 && Min > 0 && Num > 0) {
            return true;
        } else {
            Toast.makeText(this, getString(R.string.restriccion), Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
