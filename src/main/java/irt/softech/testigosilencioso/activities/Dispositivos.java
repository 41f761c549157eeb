/*
 * Looks up, through a web service, the devices registered to a document number and lists them in a
 * RecyclerView. onCreate sets up the toolbar and a layout manager, then getInfo reads the
 * "documento" and "userDocument" extras and starts ConsultarDispositivo with them in that order.
 * The task shows a modal progress dialog and, in the background, parses the JSON array into
 * dispositivoDTO objects along with the HTTP status. onPostExecute then either attaches the
 * adapter or shows an alert whose button closes the screen.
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
import irt.softech.testigosilencioso.adapters.adapterDispositivo;
import irt.softech.testigosilencioso.modelo.dispositivoDTO;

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

public class Dispositivos extends AppCompatActivity {
    RecyclerView mRecyclerView;
    /**
     * Created only after a successful load with at least one device.
     */
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    ProgressDialog barProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispositivos);
        setToolbar();
        mRecyclerView = findViewById(R.id.recyclerDispositivos);
        // Created here but attached to the RecyclerView only in onPostExecute, and only when
        // devices were found.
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

        // Without extras no task is started, so no progress dialog or alert appears and the list
        // stays empty.
        if (bundle != null) {
            String documento = bundle.getString("documento");
            // Both callers pass the stored "numId", which is "" when none is stored.
            String userDocument = bundle.getString("userDocument");
            ConsultarDispositivo consultarDispositivo = new ConsultarDispositivo();
            // Argument order matters: doInBackground reads index 0 as the person's document and
            // index 1 as the requesting user.
            consultarDispositivo.execute(documento, userDocument);
        }

    }

    public class ConsultarDispositivo extends AsyncTask<String, Integer, String> {
        private String TAG = ConsultarDispositivo.class.getSimpleName();
        HttpURLConnection urlConnection = null;
        BufferedReader rd = null;
        StringBuilder response = null;
        String line;
        String statusMessage;
        /**
         * HTTP status of the response; it stays 0 when no response is read and is set to 0 by
         * either catch block.
         */
        int code;
        /**
         * Reused as a scratch reference; each loop pass assigns a new object, so every entry in
         * the list is distinct.
         */
        dispositivoDTO dispositivoDTO;
        /**
         * Filled off the UI thread and read in onPostExecute once doInBackground has returned.
         */
        List<dispositivoDTO> listaDispositivos = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            barProgressDialog = new ProgressDialog(Dispositivos.this);
            barProgressDialog.setMessage(getString(R.string.consultando_dispositivo));
            barProgressDialog.setCancelable(false);
            barProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Both parameters are required. These reads sit before the try, so a missing argument
            // is not turned into code 0.
            String cedulaPersona = strings[0];
            String cedulaUsuario = strings[1];
            String mensaje = "";
            try {
                // String.valueOf turns a null into "null" before encoding, and URLEncoder escapes
                // spaces and symbols. For example, cedula "1234" with an empty user gives
                // "...?cedula=1234&usuario=".
                URL url = new URL("https://www.servicio.example/webserv/consulta_dispositivo.php?cedula="
                        + URLEncoder.encode(String.valueOf(cedulaPersona), "UTF-8")
                        + "&usuario=" + URLEncoder.encode(String.valueOf(cedulaUsuario), "UTF-8"));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Twenty-second connect and read limits; a timeout throws an IOException, which
                // sets code to 0.
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);
                urlConnection.connect();

                // Any exception sets code back to 0, which onPostExecute reports as service
                // unavailable.
                code = urlConnection.getResponseCode();
                statusMessage = urlConnection.getResponseMessage();
                if (code == HttpURLConnection.HTTP_OK) {

                    rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    response = new StringBuilder();

                    while ((line = rd.readLine()) != null) {
                        response.append(line).append('\n');
                    }

                    // A body that is not a JSON array throws here, and the catch below reports the
                    // service as unavailable.
                    JSONArray jsonArray = new JSONArray(response.toString());
                    if (jsonArray.length() > 0) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            dispositivoDTO = new dispositivoDTO();
                            // Every key is required: getString throws on a missing one, and the
                            // service is then reported unavailable.
                            dispositivoDTO.setTipoid(jsonObject.getString("tipoid"));
                            dispositivoDTO.setNumid(jsonObject.getString("numid"));
                            dispositivoDTO.setNombres(jsonObject.getString("nombres"));
                            dispositivoDTO.setApellidos(jsonObject.getString("apellidos"));
                            dispositivoDTO.setTel(jsonObject.getString("tel"));
                            dispositivoDTO.setTelEmergencia(jsonObject.getString("telcontacto"));
                            dispositivoDTO.setCorreo(jsonObject.getString("correo"));
                            dispositivoDTO.setDirmac(jsonObject.getString("dirmac"));
                            dispositivoDTO.setImei(jsonObject.getString("imei"));
                            dispositivoDTO.setSerial(jsonObject.getString("serial"));
                            dispositivoDTO.setMarca(jsonObject.getString("marca"));
                            dispositivoDTO.setModelo(jsonObject.getString("modelo"));
                            dispositivoDTO.setUsoproducto(jsonObject.getString("usoproducto"));
                            dispositivoDTO.setDepartamento(jsonObject.getString("nombredepartamento"));
                            dispositivoDTO.setMunicipio(jsonObject.getString("nombremunicipio"));
                            dispositivoDTO.setPoblado(jsonObject.getString("nombrepoblado"));
                            dispositivoDTO.setFechaRegistro(jsonObject.getString("fecharegistro"));
                            // The unique code is stored upper-cased, so "abc123" becomes "ABC123".
                            dispositivoDTO.setCodigoUnico(jsonObject.getString("marca_serial").toUpperCase());


                            listaDispositivos.add(dispositivoDTO);
                        }

                    } else {
                        // For cedulaPersona "1234" the alert reads "1234", a blank line, then the
                        // not-found text.
                        mensaje = cedulaPersona + "\n\n" + " No se encontraron dispositivos registrados";
                    }

                }

               Log.i(TAG, statusMessage);
            } catch (IOException e) {
                e.printStackTrace();
                code = 0;
            }catch(Exception e){
                e.printStackTrace();
                code = 0;
            }finally{
             // Disconnect runs after success and after either exception.
             if (urlConnection != null) {
                urlConnection.disconnect();
            }
            }
            // Returns "" unless a 200 response carried an empty array.
            return mensaje;
        }

        @Override
        protected void onPostExecute(String mensaje) {
            if(code == HttpURLConnection.HTTP_OK) {
                // An empty list means no devices are registered to the document.
                if (listaDispositivos.size() > 0) {
                    mAdapter = new adapterDispositivo(listaDispositivos, R.layout.lista_dispositivos, new adapterDispositivo.OnItemClickListener() {
                        @Override
                        public void onItemClick(dispositivoDTO dispositivoDTO, int i) {
                        }
                    });

                    // The layout manager is attached only here, so it is in use only when there is
                    // data to show.
                    mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                    mRecyclerView.setLayoutManager(mLayoutManager);
                    mRecyclerView.setAdapter(mAdapter);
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
            AlertDialog.Builder builder = new AlertDialog.Builder(Dispositivos.this);
            builder.setTitle(titulo);
            builder.setMessage(mensaje)
                    .setIcon(R.mipmap.icono_testigo)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.aceptar),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Accepting closes the activity and returns to whichever
                                    // screen started it.
                                    finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }



}
