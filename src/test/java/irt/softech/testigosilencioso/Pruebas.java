package irt.softech.testigosilencioso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.ServicioWeb;
import stubs.Telefono;

/**
 * What several tests need: fresh document numbers, data stored at the web service's stand-in as
 * another phone would store it, and a phone where that user has logged in.
 */
public final class Pruebas {

    public static final String CLAVE = "Abc12345";
    private static long siguiente = 1010000000L;
    private static NetworkInfo conectada;

    private Pruebas() {
    }

    /** A document number no other test has used in this JVM, as the stand-in keeps its data. */
    public static synchronized String nuevoDocumento() {
        return String.valueOf(siguiente++);
    }

    /** Posts to one of the stand-in's scripts and returns its "respuesta". */
    public static String publicar(String script, JSONObject datos) throws Exception {
        ServicioWeb.iniciar();
        HttpURLConnection conexion = (HttpURLConnection)
                new URL("https://www.servicios-app.example/webserv/" + script).openConnection();
        conexion.setDoOutput(true);
        try (OutputStream out = conexion.getOutputStream()) {
            out.write(datos.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conexion.getResponseCode());
        byte[] cuerpo = new byte[conexion.getContentLength()];
        new java.io.DataInputStream(conexion.getInputStream()).readFully(cuerpo);
        return new JSONObject(new String(cuerpo, StandardCharsets.UTF_8)).getString("respuesta");
    }

    /** Registers Ana María Gómez Ruiz with that document (cédula, code 13) and CLAVE. */
    public static void registrarUsuario(String documento) throws Exception {
        publicar("registrar_usuario.php", new JSONObject().put("tipoid", 13).put("numid", documento)
                .put("fechanac", "1990-01-05").put("nombres", "Ana María").put("apellidos", "Gómez Ruiz")
                .put("tel", "3001234567").put("telcontacto", "3109876543").put("dir", "Calle 10 # 20-30")
                .put("correo", documento + "@correo.example").put("codpoblado", "05001000")
                .put("contrasena", CLAVE));
    }

    /** Registers a device or a product of that owner, as the owner's phone would. */
    public static void registrar(String script, String documento, JSONObject datos) throws Exception {
        assertEquals(script, true, publicar(script, datos.put("numid", documento).put("codciudad", "05001000")
                .put("usoproducto", 1)).endsWith("registrado con éxito"));
    }

    /** Row i of a RecyclerView, made and bound by the app's adapter as the list would. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static View fila(RecyclerView lista, int i) {
        RecyclerView.Adapter adapter = lista.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(lista, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** Takes the phone's network away (false), or gives it back as it was (true). */
    public static void red(boolean encendida) {
        ConnectivityManager red = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!encendida) {
            conectada = red.getActiveNetworkInfo();
        }
        shadowOf(red).setActiveNetworkInfo(encendida ? conectada : null);
    }

    /** A phone where a newly registered user has logged in through the Login screen. */
    public static Telefono conSesion(String documento) throws Exception {
        Telefono telefono = new Telefono();
        registrarUsuario(documento);
        ingresar(telefono, documento, CLAVE, false);
        return telefono;
    }

    /** Logs in on the Login screen, with "Recordar" checked or not. */
    public static void ingresar(Telefono telefono, String documento, String clave, boolean recordar) {
        telefono.escribir("editTextUser", documento);
        telefono.escribir("editTextPassword", clave);
        if (recordar) {
            telefono.tocar("switchRecordar");
        }
        telefono.tocar("btn_ingresar");
    }
}
