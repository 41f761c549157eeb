/*
 * Tests password recovery from the Login screen. A registered document gets a new password by
 * mail, and that password then works for logging in. An empty document is flagged, and an unknown
 * number, or a known number with another document type, is reported as not registered.
 */
package irt.softech.testigosilencioso.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import irt.softech.testigosilencioso.Pruebas;
import irt.softech.testigosilencioso.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServicioWeb;
import stubs.Telefono;

@RunWith(RobolectricTestRunner.class)
public class RecuperarPasswordTest {

    @Test
    public void aRegisteredUserGetsANewPasswordByMailAndLogsInWithIt() throws Exception {
        String documento = Pruebas.nuevoDocumento();
        Telefono telefono = new Telefono();
        Pruebas.registrarUsuario(documento);
        telefono.tocar("txt_recuperar_clave");
        telefono.escribir("inputNumId", documento);
        telefono.tocar("enviar_recuperar");

        // The dialog names the address that the new password was sent to.
        assertEquals("Aviso", telefono.<TextView>vista("alertTitle").getText().toString());
        assertEquals("Se envió una nueva contraseña al correo " + documento + "@correo.example",
                telefono.<TextView>vista("message").getText().toString());
        // The newest message in the service's mailbox belongs to this user, and the new password
        // is the text after its last ": ".
        List<String> buzon = ServicioWeb.buzon();
        String correo = buzon.get(buzon.size() - 1);
        assertTrue(correo.startsWith("Para: " + documento + "@correo.example"));
        String nueva = correo.substring(correo.lastIndexOf(": ") + 2);

        telefono.boton(DialogInterface.BUTTON_POSITIVE);
        // After the dialog is closed, back leaves the recovery screen for Login.
        telefono.atras();
        Pruebas.ingresar(telefono, documento, nueva, false);
        assertTrue(telefono.actual() instanceof MainActivity);
    }

    @Test
    public void anUnknownIdOrDocumentTypeIsNotRegisteredAndAnEmptyOneIsAnError() throws Exception {
        String documento = Pruebas.nuevoDocumento();
        Telefono telefono = new Telefono();
        Pruebas.registrarUsuario(documento);
        telefono.tocar("txt_recuperar_clave");
        // Sending with no document flags the field with the Documento message.
        telefono.tocar("enviar_recuperar");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Documento),
                telefono.<TextInputLayout>vista("layoutNumId").getError());

        // A number that no test has registered.
        telefono.escribir("inputNumId", Pruebas.nuevoDocumento());
        telefono.tocar("enviar_recuperar");
        assertEquals("El usuario no está registrado", telefono.<TextView>vista("message").getText().toString());
        telefono.boton(DialogInterface.BUTTON_POSITIVE);

        telefono.escribir("inputNumId", documento);
        // The registered number with a different type is also unknown, so the lookup matches type
        // and number together.
        telefono.elegir("spinner_dto", "Pasaporte");
        telefono.tocar("enviar_recuperar");
        assertEquals("El usuario no está registrado", telefono.<TextView>vista("message").getText().toString());
    }
}
