/*
 * Exercises the Login screen. A correct login stores the user's document and names. A wrong
 * password or an unreachable service keeps the user on Login and shows a toast. Empty fields are
 * flagged one at a time, and the buttons and menu open the other screens.
 */
package irt.softech.testigosilencioso.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;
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
public class LoginTest {

    /**
     * The application context is used to read the string resources and the userPreferences file
     * that the app writes.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aRegisteredUserLogsInAndTheirNamesAreStored() throws Exception {
        String documento = Pruebas.nuevoDocumento();
        // conSesion logs in without Recordar, so the document and names are stored even when no
        // session is remembered.
        Telefono telefono = Pruebas.conSesion(documento);

        assertTrue(telefono.actual() instanceof MainActivity);
        SharedPreferences preferencias = app.getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
        assertEquals(documento, preferencias.getString("numId", null));
        assertEquals("Ana María", preferencias.getString("nombres", null));
        assertEquals("Gómez Ruiz", preferencias.getString("apellidos", null));
    }

    @Test
    public void aWrongPasswordIsToldAndOnlyThePasswordIsCleared() throws Exception {
        String documento = Pruebas.nuevoDocumento();
        Telefono telefono = new Telefono();
        Pruebas.registrarUsuario(documento);
        // The user exists, so only the password is wrong.
        Pruebas.ingresar(telefono, documento, "Otra1234", false);

        assertTrue(telefono.actual() instanceof Login);
        assertEquals(app.getString(R.string.txtVerificar), ShadowToast.getTextOfLatestToast());
        assertEquals(documento, telefono.<TextView>vista("editTextUser").getText().toString());
        // The document stays typed while the password field is emptied for a new try.
        assertEquals("", telefono.<TextView>vista("editTextPassword").getText().toString());
    }

    @Test
    public void anEmptyFieldShowsItsErrorAndNothingIsSent() throws Exception {
        Telefono telefono = new Telefono();
        // With nothing typed, the user field is the one flagged.
        telefono.tocar("btn_ingresar");
        assertEquals(app.getString(R.string.IngresarUsuario), telefono.<TextInputLayout>vista("usernameWrapper").getError());

        telefono.escribir("editTextUser", "123");
        telefono.tocar("btn_ingresar");
        // Once the user is typed, its error is cleared, the empty password is flagged instead, and
        // no dialog opens.
        assertNull(telefono.<TextInputLayout>vista("usernameWrapper").getError());
        assertEquals(app.getString(R.string.IngresarPassword), telefono.<TextInputLayout>vista("passwordWrapper").getError());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withTheServiceDownTheConnectionMessageShows() throws Exception {
        Telefono telefono = new Telefono();
        // A stopped service gives the same toast as having no network; finally starts it again for
        // later tests.
        ServicioWeb.detener();
        try {
            Pruebas.ingresar(telefono, "123", Pruebas.CLAVE, false);
        } finally {
            ServicioWeb.iniciar();
        }
        assertTrue(telefono.actual() instanceof Login);
        assertEquals(app.getString(R.string.verificar_conexion), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itsButtonsAndMenuOpenRegistrationRecoveryAndAbout() throws Exception {
        Telefono telefono = new Telefono();
        telefono.tocar("btn_usuario_nuevo");
        assertTrue(telefono.actual() instanceof RegistroUsuarios);
        // Back returns to Login before the next button is tried.
        telefono.atras();
        telefono.tocar("txt_recuperar_clave");
        assertTrue(telefono.actual() instanceof RecuperarPassword);
        telefono.atras();
        // menu_1 is the options menu entry that opens the about screen.
        telefono.menu("menu_1");
        assertTrue(telefono.actual() instanceof ActivityAcercaDe);
    }
}
