/*
 * Drives the product registration screen on a phone where a user has logged in. The tests pick a
 * product from the searchable list, fill in and validate the form, and send it to the web service.
 * They cover the success dialog, the order in which empty fields stop the form, the location and
 * session checks, and the screen closing when the service is down. Each test registers a new user
 * because stored data stays for the whole run.
 */
package irt.softech.testigosilencioso.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.widget.ListView;
import android.widget.TextView;

import irt.softech.testigosilencioso.Pruebas;
import irt.softech.testigosilencioso.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ServicioWeb;
import stubs.Telefono;

@RunWith(RobolectricTestRunner.class)
public class BuscarProductoTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Starts a new user's session, opens product registration from the menu and picks the given
     * product, which leaves the form ready to fill in.
     */
    private static Telefono formulario(String producto) throws Exception {
        Telefono telefono = Pruebas.conSesion(Pruebas.nuevoDocumento());
        telefono.menu("menu_registro_producto");
        telefono.elegir("lista_productos", producto);
        return telefono;
    }

    @Test
    public void aProductFoundInTheListIsRegistered() throws Exception {
        Telefono telefono = Pruebas.conSesion(Pruebas.nuevoDocumento());
        telefono.menu("menu_registro_producto");
        ListView lista = telefono.vista("lista_productos");
        // The service offers five products, each listed as its code, a dash and its name; typing
        // "Tele" in the search box then narrows the list to one entry.
        assertEquals(5, lista.getAdapter().getCount());
        assertEquals("10000001 - Bicicleta", lista.getAdapter().getItem(0));
        telefono.escribir("search_view", "Tele");
        assertEquals(1, lista.getAdapter().getCount());
        telefono.elegir("lista_productos", "Televisor");
        assertEquals("10000002 - Televisor", telefono.<TextView>vista("producto").getText().toString());

        // A fresh number keeps this serial from clashing with one stored by an earlier test.
        telefono.escribir("etx_serial", "SN-" + Pruebas.nuevoDocumento());
        telefono.escribir("etx_marca", "Samsung");
        telefono.escribir("etx_modelo", "UN55");
        telefono.escribir("etx_numFactura", "F-1001");
        // Tapping the purchase date opens a date picker, and the chosen date is written as
        // year-month-day.
        telefono.tocar("etx_fechaCompra");
        telefono.fecha("2024-03-05");
        assertEquals("2024-03-05", telefono.<TextView>vista("etx_fechaCompra").getText().toString());
        telefono.escribir("etx_valorCompra", "2500000");
        telefono.elegir("spinnerUso", "Familiar");
        // Choosing a department fills the poblados spinner, and its first entry becomes the
        // selection.
        telefono.elegir("departamento", "ATLÁNTICO");
        assertEquals("08001000 - BARRANQUILLA", String.valueOf(telefono.<android.widget.Spinner>vista("poblados").getSelectedItem()));
        telefono.tocar("registrar");
        assertEquals("Registro", telefono.<TextView>vista("alertTitle").getText().toString());
        assertEquals("Producto registrado con éxito", telefono.<TextView>vista("message").getText().toString());
        telefono.boton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(telefono.actual() instanceof MainActivity);
    }

    @Test
    public void theRequiredFieldsAndTheUseStopTheFormInOrder() throws Exception {
        Telefono telefono = formulario("Bicicleta");
        // Kept so that the end of the test can show that no new dialog opened.
        Dialog antes = ShadowDialog.getLatestDialog();
        // The rows follow the order in which the form checks its fields. Each pass taps registrar,
        // expects that field's layout to show an error, then fills the field, so a change in the
        // checking order makes this loop fail.
        String[][] requeridos = {{"layout_serial", "etx_serial", "S1"}, {"layout_marca", "etx_marca", "Trek"},
                {"layout_modelo", "etx_modelo", "Marlin"}, {"layout_numFactura", "etx_numFactura", "F1"},
                {"layout_fechaCompra", "etx_fechaCompra", "2024-01-02"}, {"layout_valorCompra", "etx_valorCompra", "900"}};
        for (String[] campo : requeridos) {
            telefono.tocar("registrar");
            assertTrue(campo[0], telefono.<TextInputLayout>vista(campo[0]).getError() != null);
            telefono.escribir(campo[1], campo[2]);
        }
        telefono.tocar("registrar");
        // With every text field filled, the use left unset stops the form with a toast rather than
        // a field error.
        assertEquals(app.getString(R.string.validar_uso_producto), ShadowToast.getTextOfLatestToast());
        assertSame(antes, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theFormIsNotSentWithoutALocationOrAUserInSession() throws Exception {
        Telefono telefono = Pruebas.conSesion(Pruebas.nuevoDocumento());
        telefono.menu("menu_registro_producto");
        // With the network off while the product is chosen, no location gets set, so even after
        // the network comes back the form stops at the location check.
        Pruebas.red(false);
        telefono.elegir("lista_productos", "Tableta");
        Pruebas.red(true);
        String[][] campos = {{"etx_serial", "S1"}, {"etx_marca", "Lenovo"}, {"etx_modelo", "M10"},
                {"etx_numFactura", "F1"}, {"etx_fechaCompra", "2024-01-02"}, {"etx_valorCompra", "900"}};
        for (String[] campo : campos) {
            telefono.escribir(campo[0], campo[1]);
        }
        telefono.elegir("spinnerUso", "Estudio");
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.validar_ubicacion), ShadowToast.getTextOfLatestToast());

        // Clearing the stored session makes the next attempt stop at the missing user id, and
        // neither attempt opens a dialog.
        app.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).edit().clear().commit();
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.id_vacio), ShadowToast.getTextOfLatestToast());
        assertNull(telefono.dialogo());
    }

    @Test
    public void withTheServiceDownTheScreenSaysSoAndCloses() throws Exception {
        Telefono telefono = Pruebas.conSesion(Pruebas.nuevoDocumento());
        // The service is down only while the screen opens, and finally starts it again so later
        // tests find it even if this one fails.
        ServicioWeb.detener();
        try {
            telefono.menu("menu_registro_producto");
        } finally {
            ServicioWeb.iniciar();
        }
        BuscarProducto buscar = (BuscarProducto) telefono.actual();
        // The screen reports the service as unavailable; accepting the message closes the screen
        // and returns to MainActivity.
        assertEquals(app.getString(R.string.Servicio_no_disponible), telefono.<TextView>vista("message").getText().toString());
        telefono.boton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(buscar.isDestroyed());
        assertTrue(telefono.actual() instanceof MainActivity);
    }
}
