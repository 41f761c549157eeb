/*
 * Lists the products registered to one document number. onCreate sets up the RecyclerView, and
 * getInfo starts ConsultarProductos with the "documento" and "userDocument" extras. The task sends
 * both as GET query parameters and turns each element of the JSON reply into a productoDTO. It
 * then fills the list, or shows an alert whose accept button closes this screen. If the intent
 * carries no extras, no request is made and the screen stays empty.
 */
package irt.softech.testigosilencioso.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.adapters.adapterProducto;
import irt.softech.testigosilencioso.modelo.productoDTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Productos extends AppCompatActivity{

    RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;


    ProgressDialog barProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos);

        setToolbar();
        mRecyclerView = findViewById(R.id.recyclerProductos);
        // Built now but only attached to the RecyclerView once products arrive, in onPostExecute.
        mLayoutManager = new LinearLayoutManager(getApplicationContext());

        getInfo();

    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }


    public void getInfo() {

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            String documento = bundle.getString("documento");
            String usuario = bundle.getString("userDocument");
            // Passed to doInBackground in this order: the document first, then the user. A missing
            // key gives null, which String.valueOf later turns into the text "null" in the URL.
            new ConsultarProductos().execute(documento, usuario);
        }
    }

    /**
     * Performs one lookup. It fills listaProductos and code in the background, and onPostExecute
     * uses them to choose between the list and an alert.
     */
    public class ConsultarProductos extends AsyncTask<String, Integer, String> {


        private String TAG = ConsultarProductos.class.getSimpleName();

        HttpURLConnection urlConnection = null;
        BufferedReader rd = null;
        String line;
        StringBuilder response = null;

        /**
         * Filled only by doInBackground and read in onPostExecute, which runs after it has
         * finished.
         */
        List<productoDTO> listaProductos = new ArrayList<>();
        productoDTO productoDTO;


        /**
         * Set back to 0 when the request or the reading of its reply fails, which leads to the
         * service-unavailable alert.
         */
        int code;
        String statusMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            barProgressDialog = new ProgressDialog(Productos.this);
            barProgressDialog.setMessage(getString(R.string.consultando_dispositivo));
            barProgressDialog.setCancelable(false);
            barProgressDialog.show();

        }

        @Override
        protected String doInBackground(String... strings) {

            String result = "";
            String nroDocumento = strings[0];
            String usuario = strings[1];

            try {

                // Both values are URL-encoded as UTF-8, so spaces or '&' in them cannot break the
                // query string.
                URL url = new URL("https://www.service.example/webserv/consultar_producto.php"
                        + "?cedula=" + URLEncoder.encode(String.valueOf(nroDocumento), "UTF-8")
                        + "&usuario=" + URLEncoder.encode(String.valueOf(usuario), "UTF-8"));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Both the connect and the read timeout are 20000 ms, or 20 seconds each.
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);
                urlConnection.connect();

                code = urlConnection.getResponseCode();
                statusMessage = urlConnection.getResponseMessage();

                if (code == HttpURLConnection.HTTP_OK) {

                    rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    response = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        // A newline is added after each line. JSON parsing ignores it, and it
                        // keeps line breaks from joining tokens together.
                        response.append(line).append('\n');
                    }


                    JSONArray jsonArray = new JSONArray(response.toString());

                    // An empty array is a valid answer. result carries the document and the
                    // message, for example "123" gives "123\n\n No se encontraron productos
                    // registrados".
                    if (jsonArray.length() > 0) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            productoDTO = new productoDTO();
                            // getString throws when a key is missing. The generic handler then
                            // sets code to 0, so no partial list is shown.
                            productoDTO.setTipoid(object.getString("tipoid"));
                            productoDTO.setNumid(object.getString("numid"));
                            productoDTO.setNombres(object.getString("nombres"));
                            productoDTO.setApellidos(object.getString("apellidos"));
                            productoDTO.setTel(object.getString("tel"));
                            productoDTO.setTelEmergencia(object.getString("telcontacto"));
                            productoDTO.setCorreo(object.getString("correo"));
                            productoDTO.setDescripcion(object.getString("descripcion_producto"));
                            productoDTO.setSerial(object.getString("serial"));
                            productoDTO.setMarca(object.getString("marca"));
                            productoDTO.setModelo(object.getString("modelo"));
                            productoDTO.setMac(object.getString("mac"));
                            productoDTO.setCodigoBarras(object.getString("codbaras"));
                            productoDTO.setNumFactura(object.getString("numfactura"));
                            productoDTO.setUsoproducto(object.getString("usoproducto"));
                            productoDTO.setDepartamento(object.getString("nombredepartamento"));
                            productoDTO.setMunicipio(object.getString("nombremunicipio"));
                            productoDTO.setPoblado(object.getString("nombrepoblado"));
                            productoDTO.setFechaRegistro(object.getString("fecharegistro"));
                            // Upper-cased, so the stored code is the same whatever letter case the
                            // server uses.
                            productoDTO.setCodigoUnico(object.getString("marca_serial").toUpperCase());
                            listaProductos.add(productoDTO);

                        }

                    } else {
                        result = nroDocumento + "\n\n No se encontraron productos registrados";
                    }

                }
                // Logged for any status. For a status other than 200, nothing is parsed and code
                // alone leads to the service-unavailable alert.
                Log.i(TAG, statusMessage);

            } catch (IOException e) {
                e.printStackTrace();
                code = 0;

            } catch (Exception e) {
                e.printStackTrace();
                code = 0;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }


            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (code == HttpURLConnection.HTTP_OK) {

                // A 200 with no products shows result, the no-products message.
                if (listaProductos.size() > 0) {

                    // The click listener does nothing, so tapping a row has no effect.
                    mAdapter = new adapterProducto(listaProductos, R.layout.lista_productos, new adapterProducto.OnItemClickListener() {
                        @Override
                        public void onItemClick(productoDTO productoDTO, int position) {

                        }
                    });

                    mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    // The layout manager is attached only here, so before products arrive the
                    // RecyclerView shows nothing.
                    mRecyclerView.setLayoutManager(mLayoutManager);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    ventana("Información", result);
                }

            } else {
                // Covers both a status other than 200 and a failed request or parse, since code
                // was set to 0 in those cases.
                ventana("Alerta", getString(R.string.Servicio_no_disponible));
            }

            // Dismissed on every path, including behind an alert that is still open.
            barProgressDialog.dismiss();

        }


        /**
         * The dialog cannot be cancelled, and accepting it finishes the activity. So every alert,
         * whether "no products" or "service unavailable", ends this screen.
         */
        void ventana(String titulo, String mensaje) {

            AlertDialog.Builder dialogo = new AlertDialog.Builder(Productos.this);
            dialogo.setTitle(titulo);
            dialogo.setMessage(mensaje).
                    setIcon(R.mipmap.icono_testigo)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();

                        }
                    });

            AlertDialog theAlertDialog = dialogo.create();
            theAlertDialog.show();

        }
    }
}
