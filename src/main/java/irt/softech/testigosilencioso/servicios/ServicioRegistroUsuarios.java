package irt.softech.testigosilencioso.servicios;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.activities.Login;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new user with ID type, ID, names, birth date, phones, address, email, place and
 * password by posting them as JSON to the registration service.
 */
public class ServicioRegistroUsuarios {
    private Context context;
    private ProgressDialog progressDialog;
    private int tipoId;
    private String NumID,FechaNac,Nombres,Apellidos,Tel,TelEmer,Dir,Correo,CodPoblado,Clave;

    public ServicioRegistroUsuarios(Context context, int tipoId, String numID, String nombres,
                                    String apellidos, String fechaNac, String tel, String telEmer,
                                    String dir, String correo, String codPoblado, String clave) {
        this.context = context;
        this.tipoId = tipoId;
        this.NumID = numID;
        this.Nombres = nombres;
        this.Apellidos = apellidos;
        this.FechaNac = fechaNac;
        this.Tel = tel;
        this.TelEmer = telEmer;
        this.Dir = dir;
        this.Correo = correo;
        this.CodPoblado = codPoblado;
        this.Clave = clave;
    }
    public void InvocarServicio() {
        new RegistrarUsuario().execute();
    }

    /**
     * Pressing the button in either notice, success or failure, opens Login.
     */
    private void ventana(String titulo, String mensaje){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titulo);
        builder.setMessage(mensaje).setIcon(R.mipmap.icono_testigo).setCancelable(false)
                .setPositiveButton(context.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(context, Login.class);
                        // NEW_TASK allows a non-Activity context to start Login. CLEAR_TASK
                        // empties the back stack, so Back can't return to the form.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                });
        AlertDialog alerta = builder.create();
        alerta.show();
    }
    public class RegistrarUsuario extends AsyncTask<String, Integer, String> {
        private String TAG = RegistrarUsuario.class.getSimpleName();
        HttpURLConnection urlConnection;
        int responseCode;
        /**
         * Each task creates its own builder, so replies don't accumulate between invocations.
         */
        StringBuilder response = new StringBuilder();
        String msg = "";
        OutputStreamWriter outputStreamWriter;
        BufferedReader bufferedReader;
        String inputLine;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can't be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.registrandoUsuario));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String respuesta = "";

            try {
                URL url = new URL("https://www.servicios-app.example/webserv/registrar_usuario.php");
                urlConnection = (HttpURLConnection) url.openConnection();
                //Definir el método de envio de los datos HTTP
                urlConnection.setRequestMethod("POST");
                //Definir el lenguaje a utilizar UTF-8
                urlConnection.setRequestProperty("Accept-Language", "UTF-8");
                //Definir el formato de la información a enviar al webService
                urlConnection.setRequestProperty("Content-Type","application/json; charset=utf-8");
                //Indicar que voy a escribir datos en la conexión
                urlConnection.setDoOutput(true);
                // Values are in milliseconds: up to 40 s to connect and 40 s for each read.
                urlConnection.setConnectTimeout(40000);
                urlConnection.setReadTimeout(40000);
                //Se abre la conexión

                urlConnection.connect();
                //Instancio un Objeto de tipo JSON con los datos a enviar
                JSONObject json = new JSONObject();
                // tipoid is an int and is always sent. Any null String field is dropped from the
                // body, because org.json removes keys put with null.
                json.put("tipoid",tipoId);
                json.put("numid",NumID);
                json.put("fechanac",FechaNac);
                json.put("nombres",Nombres);
                json.put("apellidos",Apellidos);
                json.put("tel",Tel);
                json.put("telcontacto",TelEmer);
                json.put("dir",Dir);
                json.put("correo",Correo);
                json.put("codpoblado",CodPoblado);
                json.put("contrasena",Clave);

                //Prepara el flujo de salida de los datos por el metodo de post
                outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                //Escribimos la instancia del objeto almacenado en el flujo de datos JSON
                outputStreamWriter.write(json.toString());
                // The default charset is UTF-8 on Android, matching Content-Type. The flush sends
                // the JSON before getResponseCode waits for the reply.
                outputStreamWriter.flush();
                outputStreamWriter.close();

                // Set back to 0 by any exception, and that leads to the unavailable alert.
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
                    // The reply must be one JSON object with "respuesta". If parsing fails or the
                    // key is missing, the service is reported unavailable.
                    JSONObject jo = new JSONObject(response.toString());
                    respuesta = jo.getString("respuesta");

                } else {
                    // Non-200 replies are only logged. The user sees the generic unavailable
                    // message.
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
            // This branches on the HTTP code alone, which a reply that can't be read has set
            // back to 0.
            if(responseCode == HttpURLConnection.HTTP_OK){
                ventana("Registro", respuesta);
            } else {
                ventana("Alerta", context.getString(R.string.Servicio_no_disponible));
            }
            progressDialog.dismiss();
        }
    }
}
