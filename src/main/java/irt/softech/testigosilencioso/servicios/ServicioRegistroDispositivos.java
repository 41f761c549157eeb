package irt.softech.testigosilencioso.servicios;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import irt.softech.testigosilencioso.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one device's identifiers, brand, model, place and usage code to the registration web
 * service as JSON, then shows the server's reply.
 */
public class ServicioRegistroDispositivos {
    private Context context;
    private ProgressDialog progressDialog;
    private String NumID,DirMac,Imei,Serial,Marca,Modelo,codPoblado,Operador;
    private int codUso;

    public ServicioRegistroDispositivos(Context context, String NumID, String DirMac, String Imei,
                                        String Serial, String Marca, String Modelo,
                                        String codPoblado, int codUso,String Operador) {
        this.context = context;
        this.NumID = NumID;
        this.DirMac = DirMac;
        this.Imei = Imei;
        this.Serial = Serial;
        this.Marca = Marca;
        this.Modelo = Modelo;
        this.codPoblado = codPoblado;
        this.codUso = codUso;
        this.Operador = Operador;
    }

    /**
     * Call this on the UI thread, because the task's pre and post steps show dialogs.
     */
    public void InvocarServicio() {
        new RegistroEquipo().execute();
    }

    /**
     * Shows a modal notice that only its single button can close. The button only closes it.
     */
    private void ventana(String titulo, String mensaje){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titulo);
        builder.setMessage(mensaje).setIcon(R.mipmap.icono_testigo).setCancelable(false)
                .setPositiveButton(context.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alerta = builder.create();
        alerta.show();
    }

        public class RegistroEquipo extends AsyncTask<String, Integer, String> {
            private String TAG = RegistroEquipo.class.getSimpleName();
            HttpURLConnection urlConnection;
            int responseCode;
            /**
             * Each task creates its own builder, so replies don't accumulate between invocations.
             */
            StringBuilder response = new StringBuilder();
            OutputStreamWriter outputStreamWriter;
            BufferedReader bufferedReader;
            String inputLine;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog can't be cancelled, so the user waits until onPostExecute dismisses
                // it.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.registrando));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(String... params) {
                String respuesta = "";

                try {
                    URL url = new URL("https://www.servicios-app.example/webserv/registro_dispositivo.php");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    //Definir el método de envio de los datos HTTP
                    urlConnection.setRequestMethod("POST");
                    //Definir el lenguaje a utilizar UTF-8
                    urlConnection.setRequestProperty("Accept-Language", "UTF-8");
                    //Definir el formato de la información a enviar al webService
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    //Indicar que voy a escribir datos en la conexión
                    urlConnection.setDoOutput(true);
                    // Values are in milliseconds: up to 40 s to connect and 40 s for each read.
                    urlConnection.setConnectTimeout(40000);
                    urlConnection.setReadTimeout(40000);
                    //Se abre la conexión

                    urlConnection.connect();
                    //Instancio un Objeto de tipo JSON con los datos a enviar
                    JSONObject json = new JSONObject();
                    // org.json removes a key whose value is null, so a null field is left out of
                    // the body rather than sent as null. usoproducto is an int and is always
                    // present.
                    json.put("numid", NumID);
                    json.put("dirmac", DirMac);
                    json.put("imei", Imei);
                    json.put("serial", Serial);
                    json.put("marca", Marca);
                    json.put("modelo", Modelo);
                    json.put("usoproducto", codUso);
                    json.put("codciudad", codPoblado);
                    json.put("operador", Operador);


                    //Prepara el flujo de salida de los datos por el metodo de post
                    outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                    //Escribimos la instancia del objeto almacenado en el flujo de datos JSON
                    outputStreamWriter.write(json.toString());
                    // The writer uses the platform default charset, which is UTF-8 on Android and
                    // matches the Content-Type header. The flush pushes the JSON out before
                    // getResponseCode sends the request and waits.
                    outputStreamWriter.flush();
                    outputStreamWriter.close();

                    // Set back to 0 by any exception, and that shows the service-unavailable
                    // alert.
                    responseCode = urlConnection.getResponseCode();
                    // Mostrar mensaje de solicitud
                    Log.i(TAG, "\n Solicitud 'POST' a la URL " + url);
                    // Mostrar codigo y respuesta
                    Log.i(TAG, "\n Codigó de Respuesta \t" + responseCode + " " + urlConnection.getResponseMessage());
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        //Obtener el flujo de entrada devuelvo por el servicio web y se lo pasamos al InputStreamReader
                        bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        //Mientras exista algo disponible para leer en inputLine se guara
                        while ((inputLine = bufferedReader.readLine()) != null) {
                            //Se va adjuntando cada línea leída a response
                            response.append(inputLine);
                        }
                        //Se cierra el buffer abierto para la lectura de la respuesta del servicio web
                        bufferedReader.close();
                        // Mostrame lo que recibimos
                        Log.i(TAG, "\n Respuesta \t" + response.toString());
                        // The reply must be a single JSON object with a "respuesta" field. If the
                        // key is missing, a JSONException reports the service unavailable.
                        JSONObject jo = new JSONObject(response.toString());
                        respuesta = jo.getString("respuesta");

                    } else {
                        // Non-200 replies are only logged. The user sees the generic unavailable
                        // message, never the server body.
                        Log.i(TAG, urlConnection.getResponseMessage());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    responseCode = 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseCode = 0;
                } finally {
                    // Releases the connection and its streams on every path.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                return respuesta;
            }

            @Override
            protected void onPostExecute(String respuesta) {
                // This branches on the HTTP code alone, which a reply that can't be read has
                // set back to 0.
                if(responseCode == HttpURLConnection.HTTP_OK){
                    ventana("Registro", respuesta);
                } else {
                    ventana("Alerta", context.getString(R.string.Servicio_no_disponible));
                }
                progressDialog.dismiss();
            }
        }
}
