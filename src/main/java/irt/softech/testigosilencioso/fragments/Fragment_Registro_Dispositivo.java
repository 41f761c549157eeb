/*
 * Collects the phone's identity and its place and kind of use, and submits them to register the
 * device. onCreateView makes one Volley queue, then setUI fills the MAC, brand and model, starts
 * the operator and department downloads and wires the listeners. checkDeviceVersion runs after
 * setUI, because it writes into the IMEI and serial fields that setUI looks up. Department,
 * municipality and town spinners form a chain in which each selection downloads the next level, so
 * the chosen codes end in codOperador, codPoblado and codTipoUso. The register button validates
 * the form, reads the user id from shared preferences and hands the values to
 * ServicioRegistroDispositivos.
 */
package irt.softech.testigosilencioso.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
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
import irt.softech.testigosilencioso.servicios.ServicioRegistroDispositivos;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Registro_Dispositivo extends Fragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Request code passed with the READ_PHONE_STATE permission request in getDeviceIMEI.
     */
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 999;

    /**
     * Opened in onCreateView only when the fragment is attached to an activity, and read for the
     * stored user id under "numId".
     */
    private SharedPreferences preferences;

    //TextViews referencia
    TextView inputDirMac;
    /**
     * Left editable so the user can type the IMEI by hand, unless checkDeviceVersion read it and
     * locked the field.
     */
    EditText inputImei;
    ImageView imgObtenerImei;
    TextView inputMarca;
    TextView inputModelo;
    TextView inputSerial;
    TextView txtSerial;
    TextView textPolitica;
    CheckBox checkPolitica;
    Button btnRegistrar;
    Spinner spinnerOperador;
    Spinner spinnerDepartamentos;
    Spinner spinnerCiudades;
    Spinner spinnerPoblados;
    Spinner spinnerUsoProducto;

    // Variables necesarias para guardar la información sumitida en el registro.
    String mac, imei, marca, modelo, serial, tipoDeUso;
    String codigoDep,departamento, codigoMun, codigo, codPoblado, codOperador;
    /**
     * seleccion keeps the raw position of the usage spinner, where 0 means nothing chosen and
     * fails validation; codTipoUso is the code sent on registration.
     */
    int codTipoUso, seleccion;

    //ArrayList
    ArrayList<String> listaOperadores, listaCodigosOp, listaPoblados, listaCodPoblados, listaMunicipios, listaCodigosMun, listadepartamento, listaCodigosDep;

    /**
     * Mirrors the policy checkbox after each click and must be true before registering.
     */
    boolean estadoPolitica = false;

    /**
     * One queue serves every catalogue request of this form and is stopped with its view.
     */
    RequestQueue requestQueue;

    /**
     * Builds the form in a fixed order: preferences and title, keyboard hidden, queue created
     * before setUI starts any download, then device data that needs the fields setUI found.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_registro_dispositivo, container, false);

        if (getActivity() != null) {
            preferences = getActivity().getSharedPreferences("userPreferences", Context.MODE_PRIVATE);

            getActivity().setTitle(R.string.btn_1);
        }
        hideKeyboard();

        requestQueue = Volley.newRequestQueue(view.getContext());
        setUI(view);
        checkDeviceVersion(view);

        return view;
    }

    /**
     * Stops the queue with the view, so requests still waiting are not processed once the spinners
     * belong to a discarded layout; a new queue is made in each onCreateView.
     */
    @Override
    public void onDestroyView() {
        requestQueue.stop();
        super.onDestroyView();
    }

    /**
     * Returns an empty string when no id was stored, which onClick treats as a missing user.
     */
    public String getNumID() {
        return preferences.getString("numId", "");
    }

    /**
     * Sets the mode on the activity window, so it applies to the whole screen and not just this
     * form.
     */
    public void hideKeyboard() {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Fills the IMEI only on API levels up to P and only when the phone permission is already
     * granted; otherwise the field stays editable and empty. The serial is written into a field
     * that setUI hid, so it is sent on registration without being shown.
     */
    public void checkDeviceVersion(View view) {
        //Armo el IMEI para el móvil
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                imei = getDeviceIMEI(view);
                inputImei.setText(imei);
                inputImei.setFocusable(false);
                inputImei.setCursorVisible(false);

                // Build.getSerial exists from O on, so older phones send an empty serial.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serial = Build.getSerial();
                    inputSerial.setText(serial);
                }
            }
        }
    }

    /**
     * Looks up every view, fills the fields read from the device and wires the listeners. The
     * operator and location spinners, and their lists, are set up only when a connection is
     * available, so offline the operator and town codes stay empty and validarInfo rejects the
     * form.
     */
    public void setUI(View view) {

        // Declaración colocando en el TextView la dirección MAC de la tarjeta wireless.
        inputDirMac = view.findViewById(R.id.etx_direccion_MAC);
        // Empty when no wlan0 interface or hardware address is found; validarInfo then stops the
        // registration.
        mac = getMacAddress();
        inputDirMac.setText(mac);

        inputImei = view.findViewById(R.id.etx_imei);
        imgObtenerImei = view.findViewById(R.id.img_buscar);
        imgObtenerImei.setOnClickListener(this);

        //ingreso la Marca del teléfono al TextView correspondiente
        marca = android.os.Build.BRAND;
        inputMarca = view.findViewById(R.id.etx_marca);
        inputMarca.setText(marca);

        //ingreso el Modelo del teléfono al TextView correspondiente
        modelo = android.os.Build.MODEL;
        inputModelo = view.findViewById(R.id.etx_modelo);
        inputModelo.setText(modelo);

        //oculto los campos del serial
        inputSerial = view.findViewById(R.id.etx_serial);
        // The serial and its label are hidden in every case, even when checkDeviceVersion later
        // fills the serial.
        inputSerial.setVisibility(View.GONE);
        txtSerial = view.findViewById(R.id.txt_serial);
        txtSerial.setVisibility(View.GONE);

        //recojo la información de los operadores y la publico en un spinner
        spinnerOperador = view.findViewById(R.id.spinnerOperador);

        if (Utilidades.comprobarConexion(view.getContext())) {

            //instancia para la llamada a cargar spinner operadores
            listaOperadores = new ArrayList<>();
            listaCodigosOp = new ArrayList<>();

            cargarOperadores(view);

            //instancia listener para recuperar el código del operador seleccionado
            spinnerOperador.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The operator names and codes are parallel lists, so the selected position
                    // picks the code of the shown name.
                    codOperador = listaCodigosOp.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            //creo el spinner para los departamentos y realizo la petición al WebService para la carga
            spinnerDepartamentos = view.findViewById(R.id.departamento);

            //creo el spinner para las ciudades
            spinnerCiudades = view.findViewById(R.id.ciudades);

            //creo el spinner para los poblados
            spinnerPoblados = view.findViewById(R.id.poblados);

            //Instancio los ArrayList y llamo la función que carga el spinner departamentos
            listadepartamento = new ArrayList<>();
            listaCodigosDep = new ArrayList<>();
            listaMunicipios = new ArrayList<>();
            listaCodigosMun = new ArrayList<>();
            listaPoblados = new ArrayList<>();
            listaCodPoblados = new ArrayList<>();

            // The departments arrive asynchronously; selecting one in the listener below is what
            // starts the municipality download.
            LoadSpinnerDepartamentos(view);

            //recojo la información de Departamento y permito crear el listado de Municipios
            spinnerDepartamentos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // The view here is the selected row, passed on only for its context; the
                    // position indexes the code list filled alongside the names.
                    cargarCiudades(view, listaCodigosDep.get(position));
                    codigoDep = listaCodigosDep.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        //creo el spinner para el Uso del producto.
        spinnerUsoProducto = view.findViewById(R.id.spinnerUso);
        // Create an ArrayAdapter using the string array and a default spinner layout.
        loadSpinnerUsoProducto(view);

        // coloca link en el texto que permite acceder a las politicas de privacidad en la web.
        textPolitica = view.findViewById(R.id.politicaTestigo);
        textPolitica.setOnClickListener(this);

        //establecer Listener en cada uno de los botones
        checkPolitica = view.findViewById(R.id.checkBoxPolitica);
        checkPolitica.setOnClickListener(this);

        btnRegistrar = view.findViewById(R.id.registrar);
        btnRegistrar.setOnClickListener(this);
    }

    /**
     * The choices come from the uso_producto resource array, and this fragment is the listener, so
     * selections land in onItemSelected below.
     */
    public void loadSpinnerUsoProducto(View view) {
        // Create an ArrayAdapter using the string array and a default spinner layout.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(view.getContext(),
                R.array.uso_producto, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Listener spinner uso del producto
        spinnerUsoProducto.setOnItemSelectedListener(this);
        // Apply the adapter to the spinner.
        spinnerUsoProducto.setAdapter(adapter);
    }

    /**
     * Shared by the spinners that use this fragment as listener; only the usage spinner is
     * handled.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        switch (parent.getId()) {
            //Código usado para identificar los item seleccionados y sus códigos
            case R.id.spinnerUso:

                int i = spinnerUsoProducto.getSelectedItemPosition();
                tipoDeUso = spinnerUsoProducto.getItemAtPosition(i).toString();
                // Position 0 counts as no selection, so validarInfo rejects the form until another
                // entry is picked.
                seleccion = spinnerUsoProducto.getSelectedItemPosition();
                // codTipoUso starts as the position and the switch below assigns the same numbers
                // for 1 to 5, so the code always equals the position; choosing the third entry
                // (position 2) gives codTipoUso 2.
                codTipoUso = spinnerUsoProducto.getSelectedItemPosition();

                switch (position) {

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
     * Handles the policy link, the policy checkbox, the IMEI helper image and the register button,
     * each told apart by view id.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.politicaTestigo:
                //Redirige por medio de un Intent a la página de políticas de privacidad
                Utilidades.AbrirVinculo(view.getContext(), "http://company-site.example/politicas-de-privacidad/");
                break;

            case R.id.checkBoxPolitica:

                // Reads the state after the click has toggled it, so estadoPolitica always matches
                // what the user sees.
                if (checkPolitica.isChecked()) {
                    estadoPolitica = true;
                } else {
                    estadoPolitica = false;
                }
                break;

            case R.id.img_buscar:
                getImei();
                break;

            case R.id.registrar:
                // Registration needs a connection, a valid form and a stored user id, checked in
                // that order; each failure stops with a message except the missing connection,
                // which ends silently here.
                if (Utilidades.comprobarConexion(view.getContext())) {
                    if (validarInfo()) {
                        String numID = getNumID();
                        if (!TextUtils.isEmpty(numID)) {
                            // Values are read from the fields rather than from the mac and imei
                            // variables, so a hand-typed IMEI is the one submitted.
                            ServicioRegistroDispositivos servicioReg = new ServicioRegistroDispositivos(getContext(), numID,
                                    inputDirMac.getText().toString(),
                                    inputImei.getText().toString(),
                                    inputSerial.getText().toString(),
                                    inputMarca.getText().toString(),
                                    inputModelo.getText().toString(),
                                    codPoblado,
                                    codTipoUso,
                                    codOperador
                            );
                            servicioReg.InvocarServicio();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.id_vacio), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks in a fixed order and stops at the first problem, showing one toast for it; the IMEI
     * field also gets an inline error.
     */
    private boolean validarInfo() {

        if (TextUtils.isEmpty(inputDirMac.getText())) {
            Toast.makeText(getContext(), getString(R.string.validar_Mac), Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(inputImei.getText())) {
            Toast.makeText(getContext(), getString(R.string.validar_Imei), Toast.LENGTH_SHORT).show();
            inputImei.setError(getString(R.string.Imei_vacio));
            return false;
        } else if (inputImei.length() < 15) {
            // Any IMEI shorter than 15 characters is rejected, so 14 digits fails here while 15 or
            // more pass.
            Toast.makeText(getContext(), getString(R.string.imei_incompleto), Toast.LENGTH_SHORT).show();
            inputImei.setError(getString(R.string.imei_incompleto));
            return false;
        } else if (TextUtils.isEmpty(inputMarca.getText())) {
            Toast.makeText(getContext(), getString(R.string.validar_Marca), Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(inputModelo.getText())) {
            Toast.makeText(getContext(), getString(R.string.validar_Modelo), Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(codOperador)) {
            // Empty when the operators were never loaded, as when the form opened offline.
            Toast.makeText(getContext(), getString(R.string.validar_operador), Toast.LENGTH_SHORT).show();
            return false;
        } else if (seleccion == 0) {
            Toast.makeText(getContext(), getString(R.string.validar_uso_dispositivo), Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(codPoblado)) {
            // Empty until a town of the chosen municipality has been loaded and selected.
            Toast.makeText(getContext(), getString(R.string.validar_ubicacion), Toast.LENGTH_SHORT).show();
            return false;
        } else if (!estadoPolitica) {
            Toast.makeText(getContext(), getString(R.string.AceptarPolitica), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Walks the network interfaces looking for the one named wlan0 and formats its hardware
     * address; an absent interface, a missing address or any exception all give an empty string.
     */
    public String getMacAddress() {

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;

                // Only the first interface named wlan0 is used; a null address returns at once
                // without looking further.
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                // Each byte becomes two uppercase hex digits and a colon, so six bytes give 18
                // characters before the trailing colon is removed, leaving 17.
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                // Guards against an empty address array, where no colon was appended to remove.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }

        } catch (Exception ignored) {
        }
        // Reached when wlan0 was not found or an exception was swallowed.
        return "";
    }

    // recupera el IMEI con un método de contexto, solicitando el permiso si no está concedido
    @SuppressLint("HardwareIds")
    public String getDeviceIMEI(View view) {

        // Returns null when the telephony service is unavailable; otherwise returns what
        // getDeviceId reports. The permission request is only made on M and later, where runtime
        // permissions exist.
        String deviceUniqueIdentifier = null;
        TelephonyManager tm = (TelephonyManager) view.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm) {

            if (ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSIONS_REQUEST_READ_PHONE_STATE);
                }
            }
            // The permission request is asynchronous, so this call does not wait for the user's
            // answer.
            deviceUniqueIdentifier = tm.getDeviceId();
        }

        return deviceUniqueIdentifier;
    }

    //muestra un diálogo que lleva a la configuración de la aplicación para activar el permiso del teléfono
    public void activarPermisos(View view) {

        // Shows a dialog whose only button opens the system details screen of this app, where the
        // phone permission can be switched on; the dialog offers no cancel button.
        final AlertDialog.Builder permisos = new AlertDialog.Builder(view.getContext());
        permisos.setMessage("Para obtener el IMEI se debe activar el Permiso de acceso a la informaci\u00f3n de este dispositivo \n\n   Permisos - Telefono")
                .setTitle("Permiso Importante");
        permisos.setPositiveButton("ACTIVAR EN LA CONFGURACI\u00d3N", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //Open the specific App Info page:
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI selects this app's own details page instead of the general
                // application list.
                intent.setData(Uri.parse("package:" + view.getContext().getPackageName()));
                startActivity(intent);

            }
        });
        permisos.show();
    }

    /**
     * Downloads the department list and fills the department spinner; any response or network
     * error leaves the spinner empty and shows a toast.
     */
    private void LoadSpinnerDepartamentos(View view) {

        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://backend.example/webserv/departamentos.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A JSON parse error leaves the spinner without an adapter and, as a
                            // network error does, tells the user the service is unavailable.
                            JSONArray jsonArray = new JSONArray(response);

                            // Each object gives a name and a code, added at the same index of the
                            // two lists so the spinner position maps to the code.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                departamento = jsonObject.getString("nombreDepartamento");
                                codigo = jsonObject.getString("codDepartamento");

                                listadepartamento.add(departamento);
                                listaCodigosDep.add(codigo);
                            }

                            //creo el adaptador que rellena el spinner
                            ArrayAdapter<String> spinnerDepartamento = new ArrayAdapter<>(view.getContext(),
                                    android.R.layout.simple_spinner_dropdown_item, listadepartamento);

                            // With the adapter set, the spinner selects its first entry and the
                            // listener from setUI loads that department's municipalities.
                            spinnerDepartamentos.setAdapter(spinnerDepartamento);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(view.getContext(), R.string.Servicio_no_disponible, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Both failure paths end the same way, with the spinner left as it was.
                        error.printStackTrace();
                        Toast.makeText(view.getContext(), R.string.Servicio_no_disponible, Toast.LENGTH_SHORT).show();
                    }
                });

        requestQueue.add(stringRequest);
    }

    /**
     * Downloads the municipalities of one department and fills the city spinner; selecting a city
     * then loads its towns.
     */
    private void cargarCiudades(View view, String codDepartamento) {

        // The department code is appended to the query string as given.
        String URLCiudades = "https://backend.example/webserv/municipio.php?departamento=" + codDepartamento;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, URLCiudades,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                // The displayed entry starts with the code, which the city
                                // listener later cuts back out of the text.
                                String ciudad = jsonObject.getString("codmunicipio");
                                String municipio = jsonObject.getString("nombremunicipio");

                                listaMunicipios.add(ciudad + " - " + municipio);
                                listaCodigosMun.add(ciudad);

                            }

                            //creo el adaptador que rellena el spinner
                            ArrayAdapter<String> spinCiudad = new ArrayAdapter<>(view.getContext(),
                                    android.R.layout.simple_spinner_dropdown_item, listaMunicipios);

                            spinnerCiudades.setAdapter(spinCiudad);

                            // The listener is set again on each load, replacing the previous one.
                            spinnerCiudades.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    int i = spinnerCiudades.getSelectedItemPosition();
                                    String tetxtCiudad = spinnerCiudades.getItemAtPosition(i).toString();

                                    // Takes the first five characters of the displayed entry, so
                                    // "12345 - Name" gives "12345"; this relies on codes being
                                    // five characters long.
                                    codigoMun = tetxtCiudad.substring(0, 5);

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
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Toast.makeText(view.getContext(), R.string.Servicio_no_disponible, Toast.LENGTH_SHORT).show();
                    }
                });

        // The request is only queued here, after cancelling those of an earlier department. The
        // field below is replaced before the response arrives, and the handler fills whichever
        // list the field holds at that moment, so options from the previous department are not
        // carried over.
        requestQueue.cancelAll("ciudades");
        requestQueue.cancelAll("poblados");
        stringRequest.setTag("ciudades");
        requestQueue.add(stringRequest);

        //limpio el ArrayList para evitar se acumulen datos, con su reutilización con la consulta de nuevas ciudades
        listaMunicipios = new ArrayList<>();
        // Clears the chosen town, so a town of the previous department cannot be submitted before
        // a new one is selected.
        codPoblado = null;

    }

    /**
     * Downloads the towns of one municipality and fills the town spinner, whose selection sets
     * codPoblado.
     */
    private void cargarPoblados(View view, String codCiudad) {

        // The municipality code cut from the city entry is appended as given.
        String URLPob = "https://backend.example/webserv/poblado.php?ciudad=" + codCiudad;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, URLPob,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                String idpoblado = jsonObject.getString("codcentropoblado");
                                String nompoblado = jsonObject.getString("nombrepoblado");

                                listaPoblados.add(idpoblado + " - " + nompoblado);
                                listaCodPoblados.add(idpoblado);
                            }

                            //creo el adaptador que rellena el spinner
                            ArrayAdapter<String> spinPoblado = new ArrayAdapter<>(view.getContext(),
                                    android.R.layout.simple_spinner_dropdown_item, listaPoblados);

                            spinnerPoblados.setAdapter(spinPoblado);

                            // Replaces any listener from an earlier load.
                            spinnerPoblados.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    int i = spinnerPoblados.getSelectedItemPosition();
                                    String poblado = spinnerPoblados.getItemAtPosition(i).toString();

                                    // Takes the first eight characters of the displayed entry, so
                                    // "12345678 - Name" gives "12345678"; this relies on town
                                    // codes being eight characters long.
                                    codPoblado = poblado.substring(0, 8);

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
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Toast.makeText(view.getContext(), R.string.Servicio_no_disponible, Toast.LENGTH_SHORT).show();
                    }
                });

        // Only the newest town request stays queued, so a slow answer for an earlier city does not
        // fill the spinner afterwards.
        requestQueue.cancelAll("poblados");
        stringRequest.setTag("poblados");
        requestQueue.add(stringRequest);

        //limpio el ArrayList para evitar se acumulen datos, con su reutilización
        listaPoblados = new ArrayList<>();
        // No town is chosen until the new list arrives and an entry is selected.
        codPoblado = null;
    }

    /**
     * Downloads the operator list once and fills the operator spinner, whose listener in setUI
     * maps the position to the operator code.
     */
    private void cargarOperadores(View view) {

        // Volley delivers the listeners on the main thread, so the spinners can be updated
        // directly.

        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://backend.example/webserv/operador.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);

                            // Names and codes go to parallel lists at the same index.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                String idOperador = jsonObject.getString("id_operador");
                                String nombreOp = jsonObject.getString("nombre_operador");

                                listaOperadores.add(nombreOp);
                                listaCodigosOp.add(idOperador);

                            }

                            //creo el adaptador que rellena el spinner
                            ArrayAdapter<String> spinOperador = new ArrayAdapter<>(view.getContext(),
                                    android.R.layout.simple_spinner_dropdown_item, listaOperadores);
                            // Setting the adapter selects the first operator, so codOperador gets
                            // a value without the user touching the spinner.
                            spinnerOperador.setAdapter(spinOperador);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(view.getContext(), R.string.Servicio_no_disponible, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        Toast.makeText(view.getContext(), R.string.Servicio_no_disponible, Toast.LENGTH_SHORT).show();
                    }
                });

        // Not tagged, so the city and town cancellations leave this request alone.
        requestQueue.add(stringRequest);

    }

    // Método para abrir la aplicación para ir al teclado numérico.
    private void getImei() {

        // Opens the dialer with a code prefilled instead of reading the IMEI, so the user can look
        // it up and type it.
        Intent imei = new Intent();
        imei.setAction(Intent.ACTION_DIAL);
        // Uri.encode escapes the '#' characters, which would otherwise start a URI fragment and
        // cut the number short.
        imei.setData(Uri.parse("tel:" + Uri.encode("*#06#")));
        startActivity(imei);

    }
}
