package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the app's web service, the PHP scripts under /webserv/ that the app calls at its six
 * host names, which can't be had here. It serves HTTPS on 127.0.0.1:443 with the self-signed
 * certificate in stubs/server.p12; the JVM that runs the app resolves the host names to 127.0.0.1
 * through stubs/hosts. Users, devices and products are kept in memory for as long as the JVM runs;
 * the catalogues (departments, municipalities, settlements, operators, products and uses) come from
 * stubs/catalogo.json. It also stands in for the mail server: the mails it sends are printed and
 * kept in {@link #buzon()}.
 */
public final class ServicioWeb {

    private static final String CLAVE = "changeit";
    private static final String[] DATOS_USUARIO = {"tipoid", "numid", "fechanac", "nombres", "apellidos",
            "tel", "telcontacto", "dir", "correo", "codpoblado", "contrasena"};
    private static final String[] DATOS_DISPOSITIVO = {"numid", "dirmac", "imei", "marca", "modelo",
            "usoproducto", "codciudad", "operador"};
    private static final String[] DATOS_PRODUCTO = {"numid", "serial", "marca", "modelo", "numfactura",
            "fechacompra", "valor_compra", "codigoproducto", "codciudad", "usoproducto"};

    private static HttpsServer servidor;
    private static JSONObject catalogo;
    private static final Map<String, JSONObject> usuarios = new LinkedHashMap<>();
    private static final List<JSONObject> dispositivos = new ArrayList<>();
    private static final List<JSONObject> productos = new ArrayList<>();
    private static final List<String> correos = new ArrayList<>();
    private static final SecureRandom azar = new SecureRandom();

    private ServicioWeb() {
    }

    /** Starts serving, once per JVM; what was stored stays across a detener() and a new start. */
    public static synchronized void iniciar() throws Exception {
        if (servidor != null) {
            return;
        }
        if (catalogo == null) {
            catalogo = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "catalogo.json")),
                    StandardCharsets.UTF_8));
        }
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Paths.get("stubs", "server.p12").toFile())) {
            almacen.load(in, CLAVE.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(almacen, CLAVE.toCharArray());
        SSLContext contexto = SSLContext.getInstance("TLS");
        contexto.init(kmf.getKeyManagers(), null, null);
        HttpsServer nuevo = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        nuevo.setHttpsConfigurator(new HttpsConfigurator(contexto));
        nuevo.createContext("/webserv/", ServicioWeb::atender);
        nuevo.start();
        servidor = nuevo;
    }

    /** Takes the service down, as when the server can't be reached. */
    public static synchronized void detener() {
        if (servidor != null) {
            servidor.stop(0);
            servidor = null;
        }
    }

    /** The mails sent so far, oldest first. */
    public static synchronized List<String> buzon() {
        return new ArrayList<>(correos);
    }

    private static void atender(HttpExchange intercambio) throws IOException {
        String script = intercambio.getRequestURI().getPath().substring("/webserv/".length());
        Map<String, String> consulta = parametros(intercambio.getRequestURI().getRawQuery());
        ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
        try (InputStream in = intercambio.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                cuerpo.write(buffer, 0, n);
            }
        }
        String texto = cuerpo.toString("UTF-8");
        int codigo = 200;
        Object respuesta;
        try {
            synchronized (ServicioWeb.class) {
                respuesta = responder(script, consulta, texto);
            }
            if (respuesta == null) {
                codigo = 404;
                respuesta = mensaje("No existe " + script);
            }
        } catch (JSONException e) {
            codigo = 400;
            respuesta = "{\"respuesta\":\"Solicitud no válida\"}";
        }
        byte[] salida = respuesta.toString().getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        intercambio.sendResponseHeaders(codigo, salida.length);
        try (OutputStream out = intercambio.getResponseBody()) {
            out.write(salida);
        }
    }

    private static Object responder(String script, Map<String, String> consulta, String cuerpo) throws JSONException {
        switch (script) {
            case "sesion.php":
                return sesion(new JSONObject(cuerpo));
            case "registrar_usuario.php":
                return registrarUsuario(new JSONObject(cuerpo));
            case "cambio_contrasena.php":
                return cambiarContrasena(consulta.get("cedula"), consulta.get("tipo_id"));
            case "departamentos.php":
                return lista("departamentos", "", "codDepartamento", "nombreDepartamento");
            case "municipio.php":
                return lista("municipios", consulta.get("departamento"), "codmunicipio", "nombremunicipio");
            case "poblado.php":
                return lista("poblados", consulta.get("ciudad"), "codcentropoblado", "nombrepoblado");
            case "operador.php":
                return lista("operadores", "", "id_operador", "nombre_operador");
            case "producto.php":
                return lista("productos", "", "codigoProducto", "descripcionProducto");
            case "registro_dispositivo.php":
                return registrar(new JSONObject(cuerpo), DATOS_DISPOSITIVO, dispositivos,
                        dispositivo -> dispositivo.optString("imei"), "El dispositivo con IMEI ",
                        "Dispositivo registrado con éxito");
            case "registro_producto.php":
                return registrar(new JSONObject(cuerpo), DATOS_PRODUCTO, productos, ServicioWeb::marcaSerial,
                        "El producto ", "Producto registrado con éxito");
            case "consulta_dispositivo.php":
                return consultarDispositivos(consulta.get("cedula"));
            case "consultar_producto.php":
                return consultarProductos(consulta.get("cedula"));
            default:
                return null;
        }
    }

    private static JSONArray sesion(JSONObject datos) throws JSONException {
        JSONObject usuario = usuarios.get(datos.optString("numid"));
        JSONObject respuesta = new JSONObject();
        if (usuario != null && usuario.getString("contrasena").equals(datos.optString("password"))) {
            respuesta.put("respuesta", "true")
                    .put("numid", usuario.getString("numid"))
                    .put("nombres", usuario.getString("nombres"))
                    .put("apellidos", usuario.getString("apellidos"));
        } else {
            respuesta.put("respuesta", "false");
        }
        return new JSONArray().put(respuesta);
    }

    private static JSONObject registrarUsuario(JSONObject datos) throws JSONException {
        String falta = faltante(datos, DATOS_USUARIO);
        if (falta != null) {
            return mensaje("Faltan datos: " + falta);
        }
        String numid = datos.getString("numid");
        if (usuarios.containsKey(numid)) {
            return mensaje("El documento " + numid + " ya está registrado");
        }
        usuarios.put(numid, datos);
        return mensaje("Usuario registrado con éxito");
    }

    private static JSONArray cambiarContrasena(String cedula, String tipoId) throws JSONException {
        JSONObject usuario = cedula == null ? null : usuarios.get(cedula);
        String respuesta;
        if (usuario == null || !usuario.getString("tipoid").equals(tipoId)) {
            respuesta = "El usuario no está registrado";
        } else {
            String nueva = letra("ABCDEFGHJKLMNPQRSTUVWXYZ") + letra("abcdefghijkmnpqrstuvwxyz")
                    + letra("abcdefghijkmnpqrstuvwxyz") + letra("abcdefghijkmnpqrstuvwxyz")
                    + letra("23456789") + letra("23456789") + letra("23456789") + letra("23456789");
            usuario.put("contrasena", nueva);
            String correo = "Para: " + usuario.getString("correo") + "\nAsunto: Nueva contraseña\n"
                    + "Su nueva contraseña es: " + nueva;
            correos.add(correo);
            System.out.println("[correo enviado]\n" + correo);
            respuesta = "Se envió una nueva contraseña al correo " + usuario.getString("correo");
        }
        return new JSONArray().put(mensaje(respuesta));
    }

    /** Stores a device or product of a registered user, unless its key (IMEI, brand-serial) is taken. */
    private static JSONObject registrar(JSONObject datos, String[] campos, List<JSONObject> lista,
            Function<JSONObject, String> clave, String nombre, String registrado) throws JSONException {
        String falta = faltante(datos, campos);
        if (falta != null) {
            return mensaje("Faltan datos: " + falta);
        }
        if (!usuarios.containsKey(datos.getString("numid"))) {
            return mensaje("El usuario no está registrado");
        }
        for (JSONObject registro : lista) {
            if (clave.apply(registro).equals(clave.apply(datos))) {
                return mensaje(nombre + clave.apply(datos) + " ya está registrado");
            }
        }
        datos.put("fecharegistro", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        lista.add(datos);
        return mensaje(registrado);
    }

    /** The devices of the owner with that document, or the device with that IMEI. */
    private static JSONArray consultarDispositivos(String cedula) throws JSONException {
        JSONArray filas = new JSONArray();
        for (JSONObject dispositivo : dispositivos) {
            if (dispositivo.getString("numid").equals(cedula) || dispositivo.getString("imei").equals(cedula)) {
                JSONObject fila = fila(dispositivo);
                for (String campo : new String[]{"dirmac", "imei", "serial", "marca", "modelo"}) {
                    fila.put(campo, dispositivo.optString(campo));
                }
                String serial = dispositivo.optString("serial");
                fila.put("marca_serial", dispositivo.getString("marca") + "-"
                        + (serial.isEmpty() ? dispositivo.getString("imei") : serial));
                filas.put(fila);
            }
        }
        return filas;
    }

    private static JSONArray consultarProductos(String cedula) throws JSONException {
        JSONArray filas = new JSONArray();
        for (JSONObject producto : productos) {
            if (producto.getString("numid").equals(cedula)) {
                JSONObject fila = fila(producto);
                fila.put("descripcion_producto", nombre("productos", producto.getString("codigoproducto")));
                for (String campo : new String[]{"serial", "marca", "modelo", "mac", "numfactura"}) {
                    fila.put(campo, producto.optString(campo));
                }
                fila.put("codbaras", producto.optString("codigobarras"));
                fila.put("marca_serial", marcaSerial(producto));
                filas.put(fila);
            }
        }
        return filas;
    }

    /** The owner's data and the place, use and date of one registration. */
    private static JSONObject fila(JSONObject registro) throws JSONException {
        JSONObject usuario = usuarios.get(registro.getString("numid"));
        JSONObject fila = new JSONObject();
        for (String campo : new String[]{"tipoid", "numid", "nombres", "apellidos", "tel", "telcontacto", "correo"}) {
            fila.put(campo, usuario.getString(campo));
        }
        String poblado = registro.getString("codciudad");
        fila.put("usoproducto", nombre("usos", registro.getString("usoproducto")));
        fila.put("nombredepartamento", nombre("departamentos", poblado.substring(0, Math.min(2, poblado.length()))));
        fila.put("nombremunicipio", nombre("municipios", poblado.substring(0, Math.min(5, poblado.length()))));
        fila.put("nombrepoblado", nombre("poblados", poblado));
        fila.put("fecharegistro", registro.getString("fecharegistro"));
        return fila;
    }

    private static String marcaSerial(JSONObject registro) {
        return registro.optString("marca") + "-" + registro.optString("serial");
    }

    /** The catalogue entries whose code starts with the prefix (a DANE code starts with its parent's). */
    private static JSONArray lista(String nombre, String prefijo, String claveCodigo, String claveNombre)
            throws JSONException {
        JSONArray entradas = catalogo.getJSONArray(nombre);
        JSONArray filas = new JSONArray();
        for (int i = 0; i < entradas.length(); i++) {
            JSONObject entrada = entradas.getJSONObject(i);
            if (prefijo != null && entrada.getString("codigo").startsWith(prefijo)) {
                filas.put(new JSONObject().put(claveCodigo, entrada.getString("codigo"))
                        .put(claveNombre, entrada.getString("nombre")));
            }
        }
        return filas;
    }

    private static String nombre(String lista, String codigo) throws JSONException {
        JSONArray entradas = catalogo.getJSONArray(lista);
        for (int i = 0; i < entradas.length(); i++) {
            if (entradas.getJSONObject(i).getString("codigo").equals(codigo)) {
                return entradas.getJSONObject(i).getString("nombre");
            }
        }
        return "";
    }

    private static String faltante(JSONObject datos, String[] campos) {
        for (String campo : campos) {
            if (datos.optString(campo).trim().isEmpty()) {
                return campo;
            }
        }
        return null;
    }

    private static JSONObject mensaje(String texto) throws JSONException {
        return new JSONObject().put("respuesta", texto);
    }

    private static String letra(String letras) {
        return String.valueOf(letras.charAt(azar.nextInt(letras.length())));
    }

    private static Map<String, String> parametros(String consulta) throws IOException {
        Map<String, String> parametros = new HashMap<>();
        if (consulta != null) {
            for (String par : consulta.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    parametros.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"),
                            URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
                }
            }
        }
        return parametros;
    }
}
