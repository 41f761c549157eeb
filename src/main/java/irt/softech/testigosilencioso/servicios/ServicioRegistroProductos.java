package irt.softech.testigosilencioso.servicios;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.activities.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a product's serial, barcode, invoice, purchase date and value, supplier, import record,
 * MAC, place and usage code to the product registration service as JSON.
 */
public class ServicioRegistroProductos {
    private Context context;
    private ProgressDialog progressDialog;
    private String NumID,Serial,Marca,Modelo,CodigoBarras,NumFactura,FechaCompra,Valor,NitProveedor,NombreProveedor,RegistroImpotacion,CodigoProducto,Mac,CodPoblado;
    private int CodUso;

    public ServicioRegistroProductos(Context context, String numID, String serial, String marca,
                                     String modelo, String codigoBarras, String numFactura,
                                     String fechaCompra, String valor, String nitProveedor,
                                     String nombreProveedor, String registroImportacion,
                                     String codigoProducto, String mac,String codPoblado,int codUso) {
        this.context = context;
        this.NumID = numID;
        this.Serial = serial;
        this.Marca = marca;
        this.Modelo = modelo;
        this.CodigoBarras = codigoBarras;
        this.NumFactura = numFactura;
        this.FechaCompra = fechaCompra;
        this.Valor = valor;
        this.NitProveedor = nitProveedor;
        this.NombreProveedor = nombreProveedor;
        this.RegistroImpotacion = registroImportacion;
        this.CodigoProducto = codigoProducto;
        this.Mac = mac;
        this.CodPoblado = codPoblado;
        this.CodUso = codUso;
    }

    public void InvocarServicio() {
        new RegistroProducto().execute();
    }

    /**
     * Pressing the button in either notice, success or error, leaves this flow for MainActivity.
     */
    private void ventana(String titulo, String mensaje){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titulo);
        builder.setMessage(mensaje).setIcon(R.mipmap.icono_testigo).setCancelable(false)
                .setPositiveButton(context.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(context, MainActivity.class);
                        // NEW_TASK lets a non-Activity context start the activity. CLEAR_TASK
                        // discards the current back stack, so Back can't return to the
                        // registration screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                });
        AlertDialog alerta = builder.create();
        alerta.show();
    }
    public class RegistroProducto extends AsyncTask<String, Integer, String> {
        private String TAG = RegistroProducto.class.getSimpleName();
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
            // The dialog can't be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.registrando));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String respuesta = "";

            try {
                URL url = new URL("https://www.servicios-app.example/webserv/registro_producto.php");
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
                // org.json removes a key whose value is null, so any null field is omitted from
                // the body. Value and purchase date go out as the strings given. usoproducto is an
                // int and is always present.
                json.put("numid",NumID);
                json.put("serial",Serial);
                json.put("marca",Marca);
                json.put("modelo",Modelo);
                json.put("codigobarras",CodigoBarras);
                json.put("numfactura",NumFactura);
                json.put("fechacompra",FechaCompra);
                json.put("valor_compra",Valor);
                json.put("nitproveedor",NitProveedor);
                json.put("nombreproveedor",NombreProveedor);
                json.put("regimportacion",RegistroImpotacion);
                json.put("codigoproducto",CodigoProducto);
                json.put("mac",Mac);
                json.put("codciudad",CodPoblado);
                json.put("usoproducto",CodUso);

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
                    // Non-200 replies are only logged. The user gets the generic unavailable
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
            // back to 0. Either notice's button opens MainActivity.
            if(responseCode == HttpURLConnection.HTTP_OK){
                ventana("Registro", respuesta);
            } else {
                ventana("Alerta", context.getString(R.string.Servicio_no_disponible));
            }
            progressDialog.dismiss();
        }
    }
}
