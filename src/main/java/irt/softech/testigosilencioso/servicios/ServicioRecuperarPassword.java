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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the password-change web service to act on one ID and shows the server's reply in a dialog.
 * Each call to InvocarServicio starts a fresh task.
 */
public class ServicioRecuperarPassword {
    private Context context;
    private ProgressDialog progressDialog;
    private int tipoId;
    private String numID;

    public ServicioRecuperarPassword(Context context, int tipoId, String numID) {
        this.context = context;
        this.tipoId = tipoId;
        this.numID = numID;
    }

    /**
     * Call this on the UI thread. AsyncTask runs onPreExecute and onPostExecute on the thread that
     * executes it, and both of them show dialogs.
     */
    public void InvocarServicio() {
        new RecuperarPassword().execute();
    }

    /**
     * Shows a modal notice that only its single button can close. The button does nothing beyond
     * closing it.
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

    public class RecuperarPassword extends AsyncTask<String, Integer, String> {
        private String TAG = RecuperarPassword.class.getSimpleName();
        HttpURLConnection urlConnection;
        int responseCode;
        /**
         * Each task creates its own builder, so replies never pile up across repeated
         * InvocarServicio calls.
         */
        StringBuilder response = new StringBuilder();
        BufferedReader bufferedReader;
        String inputLine;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can't be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.validando));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String answer = "";
            try {
                // Only the ID text is URL-encoded. tipoId is an int and goes in as plain digits. A
                // null numID is sent as the text "null".
                URL url = new URL("https://www.servicios-app.example/webserv/cambio_contrasena.php?cedula="
                        + URLEncoder.encode(String.valueOf(numID), "UTF-8") + "&tipo_id=" + tipoId);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Accept-Language", "UTF-8");
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                // Values are in milliseconds: up to 20 s to connect and 20 s for each read.
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);
                urlConnection.connect();
                // Set back to 0 by any exception, and onPostExecute then shows the
                // service-unavailable alert.
                responseCode = urlConnection.getResponseCode();
                // Mostrar mensaje de solicitud
                Log.i(TAG, "\n Solicitud a la URL " + url);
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
                    // The reply must be a JSON array of objects. readLine strips line breaks,
                    // which doesn't affect JSON parsing.
                    JSONArray ja = new JSONArray(response.toString());

                    // Only the last element's "respuesta" is kept. An empty array leaves answer as
                    // "".
                    for(int i=0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        answer  = jo.getString("respuesta");
                    }
                }
            } catch  (IOException e) {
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
            return answer;
        }

        @Override
        protected void onPostExecute(String respuesta) {

            // This branches on the HTTP code, not on the text. A 200 reply whose body failed to
            // parse has set it back to 0.
            if(responseCode == HttpURLConnection.HTTP_OK){
                ventana("Aviso", respuesta);
            } else {
                ventana("Alerta", context.getString(R.string.Servicio_no_disponible));
            }
            progressDialog.dismiss();
        }

    }
}
