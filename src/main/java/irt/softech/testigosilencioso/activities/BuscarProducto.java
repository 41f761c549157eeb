/*
 * Loads the product catalogue from a web service in the background and shows it as a list that
 * filters as the user types. onCreate checks connectivity and starts ConsultarProductos, whose
 * onPreExecute shows a modal progress dialog. doInBackground fetches and parses the catalogue into
 * the task's list and status code. onPostExecute reads those on the UI thread, then either binds
 * the list and its listeners or shows a dialog that closes the screen. Tapping a row hides the
 * search box and list and opens the registration fragment with the row's text as its "producto"
 * argument.
 */
package irt.softech.testigosilencioso.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.Util.Utilidades;
import irt.softech.testigosilencioso.fragments.Fragment_Registro_Producto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuscarProducto extends AppCompatActivity implements AdapterView.OnItemClickListener{
    /**
     * Shared with ConsultarProductos: created in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog barProgressDialog;
    SearchView searchView;
    ListView listView;
    /**
     * Holds the text of the last tapped row, in the form "codigo - descripcion" built in
     * doInBackground.
     */
    String producto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar_producto);
        setTitle(R.string.buscar_producto);
        setToolbar();

        searchView = findViewById(R.id.search_view);
        searchView.setQueryHint("Ej: Bicicleta, Televisor");
        listView = findViewById(R.id.lista_productos);

        // When the check returns false no request is sent, and the list and search box stay empty.
        if(Utilidades.comprobarConexion(BuscarProducto.this)) {
            new ConsultarProductos().execute();
        }

    }


    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The cast holds because the adapter inflates android.R.layout.simple_list_item_1, whose
        // root view is a TextView.
        TextView textView = (TextView) view;
        producto = textView.getText().toString();
        enviarInfo(producto);
        Toast.makeText(this, producto, Toast.LENGTH_SHORT).show();
        // Hiding both views leaves the screen to the fragment added in enviarInfo; nothing in this
        // class makes them visible again.
        searchView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    public void enviarInfo(String producto){
        FragmentManager fragmentManager = getSupportFragmentManager();
        Bundle argumentos = new Bundle();
        argumentos.putString("producto",producto);
        Fragment_Registro_Producto fragment = new Fragment_Registro_Producto();
        fragment.setArguments(argumentos);
        // Each tap replaces whatever fragment is in R.id.contenedor and pushes a back-stack entry.
        fragmentManager.beginTransaction().replace(R.id.contenedor, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        // super pops the fragment back stack when it has an entry, but finish then closes the
        // activity anyway. As a result, Back always leaves this screen, even from the registration
        // fragment.
        super.onBackPressed();
        finish();
    }


    /**
     * Runs with no parameters. Its fields carry results from the background thread to
     * onPostExecute, which runs only after doInBackground returns.
     */
    public class ConsultarProductos extends AsyncTask<String, Integer, String> {

        private String TAG = ConsultarProductos.class.getSimpleName();
        HttpURLConnection urlConnection = null;
        BufferedReader rd = null;
        StringBuilder response = null;
        String line;
        String statusMessage;
        /**
         * HTTP status of the response; it stays 0 when no response is read and is reset to 0 by
         * either catch block.
         */
        int code;
        /**
         * Filled off the UI thread and read only in onPostExecute; it stays empty on errors and on
         * an empty array.
         */
        ArrayList<String> list = new ArrayList<>();
        ArrayAdapter<String> adapter;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            barProgressDialog = new ProgressDialog(BuscarProducto.this);
            barProgressDialog.setMessage(getString(R.string.consultando_productos));
            // A dialog that cannot be cancelled blocks the screen until onPostExecute dismisses
            // it.
            barProgressDialog.setCancelable(false);
            barProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String mensaje = "";
            try {
                URL url = new URL("https://www.servicio.example/webserv/producto.php");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Forty-second connect and read limits; a timeout throws an IOException, which
                // sets code to 0.
                urlConnection.setConnectTimeout(40000);
                urlConnection.setReadTimeout(40000);
                urlConnection.connect();

                // Any exception sets code back to 0, and onPostExecute reports that as service
                // unavailable.
                code = urlConnection.getResponseCode();
                statusMessage = urlConnection.getResponseMessage();

                if (code == HttpURLConnection.HTTP_OK) {
                        rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        response = new StringBuilder();
                        while ((line = rd.readLine()) != null) {
                            // The appended newline does not affect JSON parsing of the body.
                            response.append(line).append('\n');
                        }

                        // A body that is not a JSON array throws and is caught below, which sets
                        // code to 0.
                        JSONArray jsonArray = new JSONArray(response.toString());
                        // An empty array ("[]") leaves the list empty and sets the message that
                        // onPostExecute shows.
                        if (jsonArray.length() > 0) {
                            for(int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObjectList = jsonArray.getJSONObject(i);
                                // getString throws on a missing key, which ends the loop and sets
                                // code to 0, so no partial list is shown.
                                String codigoProducto = jsonObjectList.getString("codigoProducto");
                                String descripcionProducto = jsonObjectList.getString("descripcionProducto");
                                // For codigoProducto "12" and descripcionProducto "Bicicleta" the
                                // row reads "12 - Bicicleta", and that whole string is what
                                // onItemClick later passes on.
                                list.add(codigoProducto + " - " + descripcionProducto);
                            }
                        } else {
                            mensaje = "No se encontraron productos";
                        }
                }

               Log.i(TAG, statusMessage);
            } catch (IOException e) {
                e.printStackTrace();
                code = 0;
            }catch(Exception e){
                e.printStackTrace();
                code = 0;
            }finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Returns "" unless a 200 response carried an empty array.
            return mensaje;
        }

        @Override
        protected void onPostExecute(String mensaje) {
            // A 200 with no rows shows mensaje, the no-products message.
            if (code == HttpURLConnection.HTTP_OK) {
                if (list.size() > 0) {
                    adapter = new ArrayAdapter<>(BuscarProducto.this, android.R.layout.simple_list_item_1, list);
                    listView.setAdapter(adapter);
                    // Filtering goes through ArrayAdapter's own filter on every change of the
                    // query text. Returning false from submit leaves the SearchView's default
                    // handling in place.
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            adapter.getFilter().filter(newText);
                            return false;
                        }
                    });
                    // The item listener is set only once data is bound, so rows cannot be tapped
                    // before the list is loaded.
                    listView.setOnItemClickListener(BuscarProducto.this);
                } else {
                    ventana("Información", mensaje);
                }
            }else{
                // Covers any status other than 200, such as 404 or 500, as well as code 0 after an
                // exception.
                ventana("Alerta", getString(R.string.Servicio_no_disponible));
            }
            // Dismissal comes after the alert is shown; the alert stays up until the user accepts
            // it.
            barProgressDialog.dismiss();
        }

        void ventana(String titulo, String mensaje){
            AlertDialog.Builder builder = new AlertDialog.Builder(BuscarProducto.this);
            builder.setTitle(titulo);
            builder.setMessage(mensaje)
                    .setIcon(R.mipmap.icono_testigo)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.aceptar),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Accepting either alert closes the activity, since no usable
                                    // list was loaded.
                                    finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }
}
