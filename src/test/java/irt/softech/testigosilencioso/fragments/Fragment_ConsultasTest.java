/*
 * Robolectric tests of the look-up of devices and products by document from MainActivity's consult
 * menu and from the Consultas screen. An owner is registered and given devices or products through
 * Pruebas. Then a different fresh user logs in, picks the Dispositivos or Productos tab, types the
 * document and taps btn_consultar, which opens the Dispositivos or Productos list. Rows are read
 * from the RecyclerView through Pruebas.fila and the texto helper, and the CAMPOS arrays name the
 * views each row must fill. sinResultados holds the shared steps for a document with no results
 * and for an empty document.
 */
package irt.softech.testigosilencioso.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import irt.softech.testigosilencioso.Pruebas;
import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.activities.Consultas;
import irt.softech.testigosilencioso.activities.Dispositivos;
import irt.softech.testigosilencioso.activities.MainActivity;
import irt.softech.testigosilencioso.activities.Productos;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Telefono;

@RunWith(RobolectricTestRunner.class)
public class Fragment_ConsultasTest {

    /**
     * Views a device row must show with text. The loop below exempts serial because the devices
     * registered here send an empty one.
     */
    private static final int[] CAMPOS_DISPOSITIVO = {R.id.tipoID, R.id.numID, R.id.nombres, R.id.apellidos,
            R.id.telefono, R.id.telefono_emergencia, R.id.correo, R.id.mac, R.id.imei, R.id.serial, R.id.marca,
            R.id.modelo, R.id.uso, R.id.departamento, R.id.municipio, R.id.poblado, R.id.fecha_registro,
            R.id.codigo_unico};
    /**
     * Views a product row must show with text. The mac view is not listed, because the first
     * product has none and its label and value are hidden instead.
     */
    private static final int[] CAMPOS_PRODUCTO = {R.id.tipoID, R.id.numID, R.id.nombres, R.id.apellidos,
            R.id.telefono, R.id.telefono_emergencia, R.id.correo, R.id.clasificacion, R.id.serial, R.id.marca,
            R.id.modelo, R.id.codigoBarras, R.id.numFactura, R.id.uso, R.id.departamento, R.id.municipio,
            R.id.poblado, R.id.fecha_registro, R.id.codigo_unico};

    /**
     * Reads the text of one view in a list row. The id must belong to a TextView, or the cast
     * fails.
     */
    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /**
     * Registers a device for the document with a fixed MAC, an empty serial, brand motorola, model
     * g54 and operator 1. Callers build the IMEI from the document so that it differs between
     * tests.
     */
    private static void dispositivo(String documento, String imei) throws Exception {
        Pruebas.registrar("registro_dispositivo.php", documento, new JSONObject().put("dirmac", "02:00:00:00:00:01")
                .put("imei", imei).put("serial", "").put("marca", "motorola").put("modelo", "g54").put("operador", "1"));
    }

    /**
     * Logs in a new user rather than the owner, so the look-up is made on another person's
     * document, then submits that document from the chosen tab. The caller is left on whatever
     * screen the submit opens.
     */
    private static Telefono consultar(String tab, String documento) throws Exception {
        Telefono telefono = Pruebas.conSesion(Pruebas.nuevoDocumento());
        telefono.menu("menu_consultar");
        telefono.elegir("tabs", tab);
        telefono.escribir("num_documento", documento);
        telefono.tocar("btn_consultar");
        return telefono;
    }

    @Test
    public void aDocumentOrAnImeiListsTheDevicesRegisteredToIt() throws Exception {
        String dueno = Pruebas.nuevoDocumento();
        // The IMEI is 35, then the document, then 123, and the second device ends in 456 instead.
        // Both are unique to this owner, and only the first matches the IMEI look-up below.
        String imei = "35" + dueno + "123";
        Pruebas.registrarUsuario(dueno);
        dispositivo(dueno, imei);
        dispositivo(dueno, "35" + dueno + "456");

        Telefono telefono = consultar("Dispositivos", dueno);
        assertTrue(telefono.actual() instanceof Dispositivos);
        RecyclerView lista = telefono.vista("recyclerDispositivos");
        assertEquals(2, lista.getAdapter().getItemCount());
        View fila = Pruebas.fila(lista, 0);
        // Every listed view except serial must have text. The view's entry name is the assert
        // message, so a failure names the empty field.
        for (int campo : CAMPOS_DISPOSITIVO) {
            assertFalse(fila.getResources().getResourceEntryName(campo),
                    campo != R.id.serial && texto(fila, campo).isEmpty());
        }
        assertEquals("ANTIOQUIA", texto(fila, R.id.departamento));
        // With the serial sent empty, the unique code shown is the brand in capitals, a hyphen and
        // the IMEI.
        assertEquals("MOTOROLA-" + imei, texto(fila, R.id.codigo_unico));

        // Going back returns to the consult form, where the document field is overwritten.
        // Searching by the first IMEI lists only that device, so the same field accepts a document
        // or an IMEI.
        telefono.atras();
        telefono.escribir("num_documento", imei);
        telefono.tocar("btn_consultar");
        lista = telefono.vista("recyclerDispositivos");
        assertEquals(1, lista.getAdapter().getItemCount());
        assertEquals(imei, texto(Pruebas.fila(lista, 0), R.id.imei));
    }

    /** The look-up of a document with nothing registered, then of an empty one. */
    private static void sinResultados(String tab, String mensaje) throws Exception {
        String documento = Pruebas.nuevoDocumento();
        Telefono telefono = consultar(tab, documento);
        // The list activity is kept so that, after the dialog's OK, the test can check that it was
        // destroyed rather than left behind.
        Activity lista = telefono.actual();
        // The message is the document, a blank line and a space, then the text passed in.
        assertEquals(documento + "\n\n " + mensaje, telefono.<TextView>vista("message").getText().toString());
        telefono.boton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lista.isDestroyed());

        // Back on MainActivity's form, an empty document is refused with an error on
        // layout_num_documento and the screen does not change.
        telefono.escribir("num_documento", "");
        telefono.tocar("btn_consultar");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ingresar_documento_imei),
                telefono.<TextInputLayout>vista("layout_num_documento").getError());
        assertTrue(telefono.actual() instanceof MainActivity);
    }

    @Test
    public void aDocumentWithoutDevicesIsToldAndAnEmptyOneIsAnError() throws Exception {
        sinResultados("Dispositivos", "No se encontraron dispositivos registrados");
    }

    @Test
    public void theConsultasScreenLooksUpDevicesFromItsOwnFormForTheUserInSession() throws Exception {
        String dueno = Pruebas.nuevoDocumento();
        String usuario = Pruebas.nuevoDocumento();
        Telefono telefono = Pruebas.conSesion(usuario);
        Pruebas.registrarUsuario(dueno);
        dispositivo(dueno, "35" + dueno + "789");
        // Consultas is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK,
        // and esperar is called before its own form is used.
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
                Consultas.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        telefono.esperar();
        telefono.tocar("btn_consultar");
        // Consultas applies the same empty-document check before searching.
        assertTrue(telefono.<TextInputLayout>vista("layout_num_documento").getError() != null);
        telefono.escribir("num_documento", dueno);
        telefono.tocar("btn_consultar");
        assertEquals(1, telefono.<RecyclerView>vista("recyclerDispositivos").getAdapter().getItemCount());
        // The list activity's intent carries the session user's document, not the searched one,
        // under userDocument.
        assertEquals(usuario, telefono.actual().getIntent().getStringExtra("userDocument"));
    }

    @Test
    public void aDocumentListsItsProductsShowingTheMacOnlyWhenThereIsOne() throws Exception {
        String dueno = Pruebas.nuevoDocumento();
        Pruebas.registrarUsuario(dueno);
        // One JSONObject serves both products. The second call overwrites serial and
        // codigoproducto and adds a mac, and the S- and T- serials built from the document keep
        // the two apart.
        JSONObject producto = new JSONObject().put("marca", "Trek").put("modelo", "Marlin 5").put("numfactura", "F-1")
                .put("fechacompra", "2024-03-15").put("valor_compra", "2500000").put("codigoproducto", "10000001")
                .put("codigobarras", "7701234567890");
        Pruebas.registrar("registro_producto.php", dueno, producto.put("serial", "S-" + dueno));
        Pruebas.registrar("registro_producto.php", dueno, producto.put("serial", "T-" + dueno)
                .put("codigoproducto", "10000003").put("mac", "02:00:00:00:00:02"));

        Telefono telefono = consultar("Productos", dueno);
        assertTrue(telefono.actual() instanceof Productos);
        RecyclerView lista = telefono.vista("recyclerProductos");
        assertEquals(2, lista.getAdapter().getItemCount());
        // Row 0 is taken as the product without a MAC and row 1 as the one with it, so the list
        // must keep the order of registration.
        View sinMac = Pruebas.fila(lista, 0);
        View conMac = Pruebas.fila(lista, 1);
        for (int campo : CAMPOS_PRODUCTO) {
            assertFalse(sinMac.getResources().getResourceEntryName(campo), texto(sinMac, campo).isEmpty());
        }
        // The two product codes appear as names: Bicicleta for 10000001 and Computador portátil
        // for 10000003.
        assertEquals("Bicicleta", texto(sinMac, R.id.clasificacion));
        assertEquals("Computador portátil", texto(conMac, R.id.clasificacion));
        // Without a MAC, both the label and the value are GONE. With one, they are VISIBLE and
        // show the address that was sent.
        assertEquals(View.GONE, sinMac.findViewById(R.id.txtMac).getVisibility());
        assertEquals(View.GONE, sinMac.findViewById(R.id.mac).getVisibility());
        assertEquals(View.VISIBLE, conMac.findViewById(R.id.txtMac).getVisibility());
        assertEquals("02:00:00:00:00:02", texto(conMac, R.id.mac));
    }

    @Test
    public void aDocumentWithoutProductsIsToldAndAnEmptyOneIsAnError() throws Exception {
        sinResultados("Productos", "No se encontraron productos registrados");
    }
}
