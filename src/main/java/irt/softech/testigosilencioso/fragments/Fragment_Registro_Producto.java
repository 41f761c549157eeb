/*
 * Builds a product registration form: onCreateView inflates the layout, wires inputs and spinners
 * in setUI, fills the product label from the fragment arguments and hides the soft keyboard.
 * Location is picked through three chained spinners fed by web requests on one Volley queue:
 * departments load first, each department selection loads its cities, and each city selection
 * loads its populated centres, whose code ends up in codPoblado. The use spinner sets seleccion
 * and codTipoUso through onItemSelected. Pressing register checks for a stored user id and a
 * connection, runs validarInfo, then hands the field texts, product code, codPoblado and
 * codTipoUso to ServicioRegistroProductos.
 */
package irt.softech.testigosilencioso.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import irt.softech.testigosilencioso.servicios.ServicioRegistroProductos;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the register button and the purchase date field, and
 * its own item listener only for the use spinner; the department, city and centre spinners get
 * their own anonymous listeners.
 */
public class Fragment_Registro_Producto extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener{

        Spinner spinnerDepartamentos, spinnerCiudades, spinnerPoblados, spinnerUsoProducto;
        /**
         * Display texts for the three location spinners; position i of each list is position i of
         * its spinner.
         */
        ArrayList<String> listadepartamento, listaMunicipios, listaPoblados;
        /**
         * Codes filled in the same loops as the display lists, so index i holds the code for the
         * entry shown at spinner position i; only listaCodigosDep is read back, by the department
         * listener.
         */
        ArrayList<String> listaCodigosDep, listaCodigosMun, listaCodPoblados;

        TextView txtProducto;
        private SharedPreferences preferences;

        /**
         * departamento and codigo are only scratch values for the department parsing loop;
         * codPoblado and codigoProducto are what the register button sends.
         */
        String departamento, codigoDep, codigo, codPoblado, tipoDeUso, codigoProducto, codigoMun;
        /**
         * Both hold the use spinner position: seleccion decides whether a use was chosen,
         * codTipoUso is the value sent.
         */
        int codTipoUso, seleccion;

        DatePickerDialog datePickerDialog;
        /**
         * Months come out zero-padded to two digits, so the purchase date always reads as year,
         * month and day joined by dashes.
         */
        public final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        TextInputLayout layoutSerial, layoutMarca, layoutModelo, layoutNumFactura, layoutFechaCompra, layoutValor, layoutNitP,
                layoutNomPro, layoutRegImp, layoutMac, layoutCodBarras;
        TextInputEditText inputSerial, inputMarca, inputModelo, inputFechaCompra, inputNumFactura, inputValor, inputNitP,
                inputNomPro, inputRegImp, inputMac, inputCodBarras;

        Button btnRegistrar;

        /**
         * One queue serves every location request of this form and is stopped with its view.
         */
        RequestQueue requestQueue;

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

            // The view is inflated unattached; returning it lets the fragment manager add it to
            // the container.
            View v = inflater.inflate(R.layout.fragment_registro_producto, container, false);

            if (getActivity() != null){
                getActivity().setTitle(R.string.btn_3);
                // Set only while attached to an activity; getNumID reads these preferences when
                // register is pressed.
                preferences = getActivity().getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
            }

            // The queue must exist before setUI, since setUI starts the department request on it.
            requestQueue = Volley.newRequestQueue(v.getContext());
            // setUI has to run before recibirProducto, because txtProducto is only assigned inside
            // setUI.
            setUI(v);
            recibirProducto();
            hideKeyboard();

            return v;
        }

        @Override
        public void onDestroyView() {
            // Stopping the queue here keeps it from dispatching further location requests once
            // their spinners and view are gone.
            requestQueue.stop();
            super.onDestroyView();
        }

        /**
         * The product label shows the "producto" argument; its first eight characters later become
         * codigoProducto, so without arguments no product code can be derived.
         */
        public void recibirProducto(){
            Bundle bundle = getArguments();
            if (bundle!=null){
                String producto = bundle.getString("producto");
                txtProducto.setText(producto);
            }
        }

        /**
         * Returns the id saved under "numId", or an empty string when none was stored, which
         * onClick treats as no user in session.
         */
        public String getNumID(){
            return preferences.getString("numId","");
        }

        /**
         * Sets the whole activity window to keep the soft keyboard hidden, not just this
         * fragment's fields.
         */
        public void hideKeyboard(){
            if (getActivity()!=null){
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }

        /**
         * Creates the location lists, binds every view, starts the department request when
         * connected, and registers the listeners for the use spinner, the date field and the
         * register button.
         */
        public void setUI(final View v){

            listadepartamento = new ArrayList<String>();
            listaCodigosDep = new ArrayList<String>();

            listaMunicipios = new ArrayList<String>();
            listaCodigosMun = new ArrayList<String>();

            listaPoblados = new ArrayList<String>();
            listaCodPoblados = new ArrayList<String>();

            spinnerDepartamentos = v.findViewById(R.id.departamento);
            spinnerCiudades = v.findViewById(R.id.ciudades);
            spinnerPoblados = v.findViewById(R.id.poblados);

            // Without a connection no department request is made, the location spinners stay
            // empty, codPoblado is never set, and validarInfo will refuse to submit.
            if (Utilidades.comprobarConexion(v.getContext())){

                LoadSpinnerDepartamentos(v);
                // The listener is attached before the adapter exists; it only fires once the
                // department response has filled the spinner.
                spinnerDepartamentos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {

                        // The department code for position i comes from the parallel list, so the
                        // city request uses the code, not the displayed name.
                        cargarCiudades(view,listaCodigosDep.get(i));
                        codigoDep = listaCodigosDep.get(i);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            txtProducto = v.findViewById(R.id.producto);
            layoutSerial = v.findViewById(R.id.layout_serial);
            inputSerial = v.findViewById(R.id.etx_serial);

            layoutMarca = v.findViewById(R.id.layout_marca);
            inputMarca = v.findViewById(R.id.etx_marca);

            layoutModelo = v.findViewById(R.id.layout_modelo);
            inputModelo = v.findViewById(R.id.etx_modelo);

            layoutMac = v.findViewById(R.id.layout_mac);
            inputMac = v.findViewById(R.id.etx_mac);

            layoutNumFactura = v.findViewById(R.id.layout_numFactura);
            inputNumFactura = v.findViewById(R.id.etx_numFactura);

            layoutFechaCompra = v.findViewById(R.id.layout_fechaCompra);
            inputFechaCompra = v.findViewById(R.id.etx_fechaCompra);
            // Clicks on the purchase date field reach onClick, which opens the date picker instead
            // of relying on typing.
            inputFechaCompra.setOnClickListener(this);

            layoutValor = v.findViewById(R.id.layout_valorCompra);
            inputValor = v.findViewById(R.id.etx_valorCompra);

            layoutNitP = v.findViewById(R.id.layout_nitProveedor);
            inputNitP = v.findViewById(R.id.etx_nitProveedor);

            layoutNomPro = v.findViewById(R.id.layout_nombreProveedor);
            inputNomPro = v.findViewById(R.id.etx_nombreProveedor);

            layoutCodBarras = v.findViewById(R.id.layout_codigoBarras);
            inputCodBarras = v.findViewById(R.id.etx_codigoBarras);

            layoutRegImp = v.findViewById(R.id.layout_registroImportancion);
            inputRegImp = v.findViewById(R.id.etx_registroImportancion);

            spinnerUsoProducto = v.findViewById(R.id.spinnerUso);
            loadSpinnerUsoProducto(v);

            btnRegistrar = v.findViewById(R.id.registrar);
            btnRegistrar.setOnClickListener(this);

        }

        /**
         * Fills the use spinner from the uso_producto string array; its position 0 is treated by
         * validarInfo as no use chosen.
         */
        public void loadSpinnerUsoProducto(View view){
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    view.getContext(), R.array.uso_producto, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerUsoProducto.setOnItemSelectedListener(this);
            spinnerUsoProducto.setAdapter(adapter);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.registrar:

                    // The product text is the one set from the fragment arguments in
                    // recibirProducto.
                    String producto = txtProducto.getText().toString();

                    if (producto.length()>0){
                        // Takes the first eight characters as the product code, so "ABCDEFGH -
                        // Name" gives "ABCDEFGH"; an empty label leaves codigoProducto as it was.
                        codigoProducto = producto.substring(0,8);
                    }
                    String numID = getNumID();

                    // Without a user in session nothing is sent.
                    if (TextUtils.isEmpty(numID)){
                        Toast.makeText(getContext(), getString(R.string.id_vacio), Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Without a connection the click does nothing and shows no message.
                    if (Utilidades.comprobarConexion(view.getContext())){

                     // codPoblado and codTipoUso are passed exactly as the spinner callbacks last
                     // left them, once validarInfo has checked that both are set.
                     if (validarInfo()){
                         // Arguments are positional, so their order must match the
                         // ServicioRegistroProductos constructor exactly.
                         ServicioRegistroProductos nuevoRegistro = new ServicioRegistroProductos(getContext(), numID,
                                 inputSerial.getText().toString(), inputMarca.getText().toString(), inputModelo.getText().toString(),
                                 inputCodBarras.getText().toString(), inputNumFactura.getText().toString(),
                                 inputFechaCompra.getText().toString(), inputValor.getText().toString(), inputNitP.getText().toString(),
                                 inputNomPro.getText().toString(), inputRegImp.getText().toString(),codigoProducto,
                                 inputMac.getText().toString(),codPoblado,codTipoUso);
                         // Sending the registration, and reporting its result, is left to
                         // ServicioRegistroProductos.
                         nuevoRegistro.InvocarServicio();
                     }
                    }
                    break;
                // Clicks on the purchase date field open the date picker, which writes the chosen
                // date back into that same field.
                case R.id.etx_fechaCompra:
                    setDate(view, inputFechaCompra);
                    break;
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                // Only the use spinner routes here; the other spinners have their own listeners,
                // so any other id is ignored.
                switch (parent.getId()){
                    case R.id.spinnerUso:

                        int posicion = spinnerUsoProducto.getSelectedItemPosition();
                        tipoDeUso = spinnerUsoProducto.getItemAtPosition(posicion).toString();
                        seleccion = spinnerUsoProducto.getSelectedItemPosition();

                        // codTipoUso is the selected position; the switch below assigns the same
                        // number for positions 1 to 5, so e.g. the third entry (position 2) sends
                        // 2, and position 0 sends 0 but fails validarInfo through seleccion.
                        codTipoUso = spinnerUsoProducto.getSelectedItemPosition();

                        switch (position){
                            case 1:
                                codTipoUso = 1;
                                break;
                            case 2:
                                codTipoUso = 2;
                                break;
                            case 3:
                                codTipoUso = 3;
                                break;
                            case 4:
                                codTipoUso = 4;
                                break;
                            case 5:
                                codTipoUso = 5;
                                break;
                        }
                       break;
                }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }


        /**
         * Opens a date picker that starts on today's date and writes the chosen day into the given
         * field as text in DATE_FORMAT.
         */
        public void setDate(View view, final TextInputEditText textInputEditText){
            final Calendar newCalendar = Calendar.getInstance();
            datePickerDialog = new DatePickerDialog(view.getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        // DatePicker months and Calendar months are both zero-based, so
                        // monthOfYear is passed through without adjustment.
                        newDate.set(year, monthOfYear, dayOfMonth);
                        textInputEditText.setText(DATE_FORMAT.format(newDate.getTime()));
                    }

                }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
        }

        /*Consumo del servicio para llenar el spinner de los departamentos*/
        private void LoadSpinnerDepartamentos(final View v){

            // Responses arrive later on the main thread, so the lists and spinners are only
            // touched there.
            String url = "https://www.registro-servicio.example/webserv/departamentos.php";

            // Expects a JSON array whose objects carry nombreDepartamento and codDepartamento; a
            // parse error or failed request only shows the service-unavailable toast, leaving the
            // spinner without entries.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JSONArray json = null;
                    try {
                        json = new JSONArray(response);
                        //Recorremos todo el array de Json
                        for (int i = 0; i < json.length(); i++){
                            //Se crea el objeto json que contendra la posicion i del array
                            JSONObject jsonObject = json.getJSONObject(i);
                            departamento = jsonObject.getString("nombreDepartamento");
                            codigo = jsonObject.getString("codDepartamento");

                            listadepartamento.add(departamento);
                            listaCodigosDep.add(codigo);

                        }
                        // The adapter is set after the loop, so the spinner shows the complete
                        // list in one step, names at the same positions as their codes.
                        spinnerDepartamentos.setAdapter(new ArrayAdapter<String>(v.getContext(), android.R.layout.simple_spinner_dropdown_item, listadepartamento));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(v.getContext(), R.string.Servicio_no_disponible, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Toast.makeText(v.getContext(), R.string.Servicio_no_disponible, Toast.LENGTH_SHORT).show();
                }
            });
            requestQueue.add(stringRequest);
        }

        /*Consumo del servicio para llenar el spinner de las ciudades*/
        private void cargarCiudades(final View view, String codigoDepartamento){

            // The department code is appended as a query parameter; the reply is a JSON array of
            // codmunicipio and nombremunicipio pairs.
            String url = "https://www.registro-servicio.example/webserv/municipio.php?departamento="+codigoDepartamento;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response) {

                    JSONArray json = null;

                    try {
                        json = new JSONArray(response);
                        //Recorremos todo el array de Json
                        for (int i = 0; i < json.length(); i++){
                            //Se crea el objeto json que contendra la posicion i del array
                            JSONObject jsonObject = json.getJSONObject(i);

                            String codMun = jsonObject.getString("codmunicipio");
                            String nomciudad = jsonObject.getString("nombremunicipio");

                            // Each entry shows as "code - name", which is why the city listener
                            // can read the code back from the start of the text.
                            listaMunicipios.add(codMun+" - "+nomciudad);
                            listaCodigosMun.add(codMun);

                        }
                        spinnerCiudades.setAdapter(new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_dropdown_item, listaMunicipios));
                        // The city listener is set again with each response; choosing a city
                        // requests its populated centres.
                        spinnerCiudades.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {

                                int posicion = spinnerCiudades.getSelectedItemPosition();
                                String ciudad = spinnerCiudades.getItemAtPosition(posicion).toString();
                                // Takes the first five characters of the shown text as the city
                                // code, so "ABCDE - Name" gives "ABCDE"; the code is read from the
                                // display text, not from listaCodigosMun.
                                codigoMun = ciudad.substring(0,5);

                                cargarPoblados(view, codigoMun);
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(view.getContext(), R.string.Servicio_no_disponible, Toast.LENGTH_SHORT).show();
                    }
                }
            },new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Toast.makeText(view.getContext(), R.string.Servicio_no_disponible, Toast.LENGTH_SHORT).show();
                }
            });
            // Requests of an earlier department are cancelled, so only this one fills the lists.
            requestQueue.cancelAll("ciudades");
            requestQueue.cancelAll("poblados");
            stringRequest.setTag("ciudades");
            requestQueue.add(stringRequest);
            // The new list is assigned after queueing, yet before the response runs later on the
            // main thread; the handler reads the field at that point, so the adapter gets only
            // this department's cities.
            listaMunicipios = new ArrayList<String>();
            // Clearing codPoblado here stops a centre of the previous department from being
            // submitted with the new one.
            codPoblado = null;
        }

        /*Consumo del servicio para llenar el spinner de los poblados*/
        private void cargarPoblados(final View view, String codigoCiudad){

            // The city code is appended as a query parameter; the reply is a JSON array of
            // codcentropoblado and nombrepoblado pairs.
            String url = "https://www.registro-servicio.example/webserv/poblado.php?ciudad="+codigoCiudad;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response) {

                    JSONArray json = null;

                    try {
                        json = new JSONArray(response);
                        //Recorremos todo el array de Json
                        for (int i = 0; i < json.length(); i++){
                            //Se crea el objeto json que contendra la posicion i del array
                            JSONObject jsonObject = json.getJSONObject(i);

                            String codigoPoblado = jsonObject.getString("codcentropoblado");
                            String nombrePoblado = jsonObject.getString("nombrepoblado");

                            // Entries use the same "code - name" form as the cities, and the
                            // centre listener cuts the code back out of it.
                            listaPoblados.add(codigoPoblado+" - "+nombrePoblado);
                            listaCodPoblados.add(codigoPoblado);
                        }
                        spinnerPoblados.setAdapter(new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_dropdown_item, listaPoblados));
                        spinnerPoblados.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                                int posicion = spinnerPoblados.getSelectedItemPosition();
                                String poblado = spinnerPoblados.getItemAtPosition(posicion).toString();
                                // For "ABCDEFGH - Name" this gives "ABCDEFGH". codPoblado stays
                                // null from each new load until a centre is selected.
                                codPoblado = poblado.substring(0,8);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(view.getContext(), R.string.Servicio_no_disponible, Toast.LENGTH_SHORT).show();
                    }
                }
            },new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Toast.makeText(view.getContext(), R.string.Servicio_no_disponible, Toast.LENGTH_SHORT).show();
                }
            });
            // Only the centre request is replaced here; the city request and list are left as they
            // are.
            requestQueue.cancelAll("poblados");
            stringRequest.setTag("poblados");
            requestQueue.add(stringRequest);
            // As with the cities, the response fills this fresh list because it runs after this
            // method returns, so centres of an earlier city are not shown.
            listaPoblados = new ArrayList<String>();
            codPoblado = null;
        }

        /**
         * Checks the required inputs in a fixed order and stops at the first failure, marking that
         * field's layout or showing a toast; every field passed on the way has its error cleared.
         * MAC, barcode, supplier NIT, supplier name and import registry are not checked and may be
         * empty.
         */
        private boolean validarInfo(){

            // codigoProducto is checked first, so a missing product is reported before any field
            // error.
            if (TextUtils.isEmpty(codigoProducto)){
                Toast.makeText(getContext(), getString(R.string.seleccion_producto), Toast.LENGTH_SHORT).show();
                return false;
            }else if (TextUtils.isEmpty(inputSerial.getText().toString())){
                Utilidades.textInputLayoutError(layoutSerial, inputSerial, getString(R.string.validarSerialP));
                return false;
            }else {
                layoutSerial.setErrorEnabled(false);
            }

            if (TextUtils.isEmpty(inputMarca.getText().toString())){
                Utilidades.textInputLayoutError(layoutMarca, inputMarca, getString(R.string.validarMarcaP));
                return false;
            }else {
                layoutMarca.setErrorEnabled(false);
            }

            if (TextUtils.isEmpty(inputModelo.getText().toString())){
                Utilidades.textInputLayoutError(layoutModelo, inputModelo, getString(R.string.validarModeloP));
                return false;
            }else {
                layoutModelo.setErrorEnabled(false);
            }

            if (TextUtils.isEmpty(inputNumFactura.getText().toString())){
                Utilidades.textInputLayoutError(layoutNumFactura, inputNumFactura, getString(R.string.validarNumeroFacturaP));
                return false;
            }else {
                layoutNumFactura.setErrorEnabled(false);
            }

            if (TextUtils.isEmpty(inputFechaCompra.getText().toString())){
                Utilidades.textInputLayoutError(layoutFechaCompra, inputFechaCompra, getString(R.string.validarFechaCompraP));
                return false;
            }else {
                layoutFechaCompra.setErrorEnabled(false);
            }

            if (TextUtils.isEmpty(inputValor.getText().toString())){
                Utilidades.textInputLayoutError(layoutValor, inputValor, getString(R.string.validarValorP));
                return false;
            }else {
                layoutValor.setErrorEnabled(false);
            }

            // Position 0 of the use spinner counts as no choice, so at least one other entry must
            // be picked.
            if (seleccion == 0 ) {
                Toast.makeText(getContext(), getString(R.string.validar_uso_producto), Toast.LENGTH_LONG).show();
                return false;
            }
            // Empty until a centre of the chosen city has been loaded and selected.
            if (TextUtils.isEmpty(codPoblado)) {
                Toast.makeText(getContext(), getString(R.string.validar_ubicacion), Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
}
