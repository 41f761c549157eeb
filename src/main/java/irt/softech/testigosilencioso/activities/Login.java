/*
 * Signs a user in and records who they are. The login button reads the username and password into
 * fields, checks that neither is empty and that a connection exists, then starts ValidarLogin.
 * ValidarLogin posts both values as JSON to the session service while a non-cancelable progress
 * dialog is shown. On success it writes the identity into the "userPreferences" store, which
 * MainActivity reads to show the user's name, and then opens MainActivity as a fresh task. The
 * other button and the text link open the registration and password-recovery screens.
 */
package irt.softech.testigosilencioso.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.Util.Utilidades;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in ValidarLogin.onPreExecute and dismissed in its onPostExecute on every outcome.
     */
    ProgressDialog barProgressDialog;
    /**
     * Set in onClick just before ValidarLogin starts, and read by its doInBackground when it
     * builds the request body.
     */
    String usuario, clave;
    Button btn_ingresar, btn_usuario_nuevo;
    TextView txt_recuperar;
    Switch switchRecordar;
    private TextInputLayout usernameWrapper, passwordWrapper;
    private TextInputEditText inputUser, inputPassword;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setToolbar();
        setUI();
        hideKeyboard();
        // Same store name that MainActivity reads from and clears on logout. It is only used after
        // a login succeeds, so obtaining it after setUI is enough.
        preferences = getSharedPreferences("userPreferences", Context.MODE_PRIVATE);

    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void setUI() {

        usernameWrapper = findViewById(R.id.usernameWrapper);
        passwordWrapper = findViewById(R.id.passwordWrapper);
        usernameWrapper.setHint("");
        passwordWrapper.setHint("");
        inputUser       = findViewById(R.id.editTextUser);
        inputPassword   = findViewById(R.id.editTextPassword);
        btn_ingresar = findViewById(R.id.btn_ingresar);
        btn_usuario_nuevo = findViewById(R.id.btn_usuario_nuevo);
        switchRecordar = findViewById(R.id.switchRecordar);
        btn_ingresar.setOnClickListener(this);
        btn_usuario_nuevo.setOnClickListener(this);
        txt_recuperar = findViewById(R.id.txt_recuperar_clave);
        txt_recuperar.setOnClickListener(this);
    }

    public void hideKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onClick(View v) {

        Intent intent;
        switch (v.getId()) {

            case R.id.btn_ingresar:
                usuario = inputUser.getText().toString();
                clave = inputPassword.getText().toString();
                // Both checks must pass before any request is sent. With no connection nothing is
                // shown here beyond what comprobarConexion itself does.
                if (validarInformacion(usuario, clave)) {
                    if (Utilidades.comprobarConexion(this)) {
                        new ValidarLogin().execute();
                    }//if internet

                }
                break;
            case R.id.btn_usuario_nuevo:
                intent = new Intent(this, RegistroUsuarios.class);
                startActivity(intent);
                break;
            case R.id.txt_recuperar_clave:
                intent = new Intent(this, RecuperarPassword.class);
                startActivity(intent);
                break;

        }

    }
    /**
     * Checks the user field first and stops at the first empty field. So with both empty, only the
     * user error shows, and any old password error stays until the user field is filled. An error
     * is cleared through setErrorEnabled(false) once its field has text.
     */
    private boolean validarInformacion(String user, String password) {

        if (user.equals("")) {
            inputUser.requestFocus();
            usernameWrapper.requestFocus();
            usernameWrapper.setError(getString(R.string.IngresarUsuario));
            return false;
        } else {
            usernameWrapper.setErrorEnabled(false);
        }
        if (password.equals("")) {
            inputPassword.requestFocus();
            passwordWrapper.requestFocus();
            passwordWrapper.setError(getString(R.string.IngresarPassword));
            return false;
        } else {
            passwordWrapper.setErrorEnabled(false);
        }
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_1:
                Intent intent = new Intent(this, ActivityAcercaDe.class);
                startActivity(intent);
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * CLEAR_TASK together with NEW_TASK removes this login screen from the task, so pressing back
     * in MainActivity does not return here.
     */
    private void menuPrincipal() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Runs one login attempt. Its fields hold the HTTP status and the parsed identity, which
     * doInBackground fills off the UI thread and onPostExecute reads afterwards.
     */
    private class ValidarLogin extends AsyncTask<String, Integer, String> {

        private String TAG = ValidarLogin.class.getSimpleName();
        String NumId;
        String Nombres;
        String Apellidos;
        HttpURLConnection urlConnection;
        OutputStreamWriter outputStreamWriter;
        BufferedReader bufferedReader;
        String inputLine;
        StringBuilder response = new StringBuilder();

        /**
         * Stays 0 if the request fails before a status is read, which sends onPostExecute to the
         * connection-error message.
         */
        int responseCode;
        /**
         * Becomes true only when some element of the reply has respuesta "true". This is what
         * onPostExecute uses to decide whether the login succeeded.
         */
        boolean checkLogin = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            barProgressDialog = new ProgressDialog(Login.this);
            barProgressDialog.setMessage(getString(R.string.Autenticando));
            barProgressDialog.setCancelable(false);
            barProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg) {

            String res = "";

            try {

                URL url = new URL("https://www.service.example/webserv/sesion.php");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Accept-Language", "UTF-8");
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                urlConnection.setDoOutput(true);

                // Both limits are 40000 ms, that is 40 seconds for connecting and another 40 for
                // each read.
                urlConnection.setConnectTimeout(40000);
                urlConnection.setReadTimeout(40000);

                urlConnection.connect();

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("numid", usuario);//Agregar los parámetros que requieras enviar al servicio web.
                jsonParam.put("password", clave);


                outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(jsonParam.toString());
                outputStreamWriter.flush();
                outputStreamWriter.close();

                // Reading the status finishes sending the request. If a later parsing step throws,
                // responseCode keeps this value and onPostExecute decides by checkLogin alone.
                responseCode = urlConnection.getResponseCode();

                Log.i(TAG, "\n Solicitud 'POST' a la URL " + url);
                Log.i(TAG, "\n Codigó de Respuesta \t" + responseCode + " " + urlConnection.getResponseMessage());

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((inputLine = bufferedReader.readLine()) != null) {
                        response.append(inputLine);
                    }
                    bufferedReader.close();

                    // The reply is read as an array of objects. getString throws JSONException for
                    // a missing key, and that goes to the catch below.
                    JSONArray jsonArray = new JSONArray(response.toString());

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        res = object.getString("respuesta");
                        // Identity is taken from each element whose respuesta is "true". With
                        // several such elements, the last one wins.
                        if (res.equals("true")) {
                            checkLogin = true;
                            NumId = object.getString("numid");
                            Nombres = object.getString("nombres");
                            Apellidos = object.getString("apellidos");
                        }
                    }

                    Log.i(TAG, "\n Respuesta \t" + response.toString());

                    JSONObject respuestaJSON = new JSONObject(response.toString());
                    res = respuestaJSON.getString("respuesta");
                    //Las respuestas que se requieran deben de estar con su respectivo 'tag' que están en los servicios web

                    return res;

                } else {

                    Log.i(TAG, urlConnection.getResponseMessage());
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.i(TAG, e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i(TAG, e.getMessage());
            } finally {
                // Releases the connection and its streams on every path, including the returns.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return res;

        }

        @Override
        protected void onPostExecute(String result) {
            // A 200 with checkLogin false means the server refused the credentials. Any other
            // status, or a failure before the status was read, is treated as a connection problem.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                if (checkLogin) {
                    guardarPreferencias(NumId, Nombres, Apellidos);
                    menuPrincipal();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.txtVerificar), Toast.LENGTH_SHORT).show();
                    // Only the password is cleared, so the username stays for the next try.
                    inputPassword.setText("");
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.verificar_conexion), Toast.LENGTH_LONG).show();

            }
            barProgressDialog.dismiss();
        }

        /**
         * Stores the identity either way, but adds "sesion" = "OK" only when the remember switch
         * is on. apply() writes to disk in the background, so the values are already in memory
         * when MainActivity opens right after.
         */
        private void guardarPreferencias(String id, String nombres, String apellidos) {

            SharedPreferences.Editor editor = preferences.edit();


            if(switchRecordar.isChecked()) {

                editor.putString("numId", id);
                editor.putString("nombres", nombres);
                editor.putString("apellidos", apellidos);
                editor.putString("sesion", "OK");
                editor.apply();

            } else {

                editor.putString("numId", id);
                editor.putString("nombres", Nombres);
                editor.putString("apellidos", Apellidos);
                editor.apply();
            }

        }
    }

}
