/*
 * Robolectric tests of the sign-up screen reached from the login's btn_usuario_nuevo, driven
 * through a Telefono by view id names. The formulario helper fills every text field and the birth
 * date with valid values. It leaves the document type, department, town and policy box to each
 * test, so a test can leave one of them unset on purpose. One test follows a sign-up through to a
 * login and one walks the field checks in the order the form applies them. Two more cover a form
 * opened offline and a document that is already registered.
 */
package irt.softech.testigosilencioso.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import stubs.Telefono;

@RunWith(RobolectricTestRunner.class)
public class RegistroUsuariosTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Opens the sign-up form from the login screen and types valid values into the text fields.
     * The birth date is picked through the date picker that tapping its field opens. The same
     * password goes into both password fields so the match check passes.
     */
    private Telefono formulario(String documento) throws Exception {
        Telefono telefono = new Telefono();
        telefono.tocar("btn_usuario_nuevo");
        telefono.escribir("etx_num_id", documento);
        telefono.escribir("etx_nombres", "Luis");
        telefono.escribir("etx_apellidos", "Pérez");
        telefono.tocar("etx_fecha_nto");
        telefono.fecha("1985-11-30");
        telefono.escribir("etx_telefono", "3001112233");
        telefono.escribir("etx_telefono_contacto", "3004445566");
        telefono.escribir("etx_direccion", "Carrera 5 # 6-7");
        telefono.escribir("etx_correo", "luis@correo.example");
        telefono.escribir("clave", "Clave123");
        telefono.escribir("confirmar_clave", "Clave123");
        return telefono;
    }

    @Test
    public void aCompleteFormRegistersTheUserWhoCanThenLogIn() throws Exception {
        String documento = Pruebas.nuevoDocumento();
        Telefono telefono = formulario(documento);
        // Choices are made by their shown labels. The asserts below check the codes the form
        // stored from them: 41 for Pasaporte and 76520000 for the settlement picked under VALLE
        // and PALMIRA.
        telefono.elegir("spinner_documento", "Pasaporte");
        telefono.elegir("departamento", "VALLE");
        telefono.elegir("ciudades", "PALMIRA");
        telefono.tocar("checkBoxPolitica");
        RegistroUsuarios registro = (RegistroUsuarios) telefono.actual();
        // The date picked in the dialog is written back into the field as yyyy-MM-dd.
        assertEquals("1985-11-30", telefono.<TextView>vista("etx_fecha_nto").getText().toString());
        assertEquals(41, registro.codDocumento);
        assertEquals("76520000", registro.codPoblado);

        // A successful submit shows a dialog whose message view carries the server's text.
        // Accepting it returns to the login screen, where the new document and password must open
        // MainActivity.
        telefono.tocar("registrar");
        assertEquals("Usuario registrado con éxito",
                telefono.<TextView>vista("message").getText().toString());
        telefono.boton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(telefono.actual() instanceof Login);

        Pruebas.ingresar(telefono, documento, "Clave123", false);
        assertTrue(telefono.actual() instanceof MainActivity);
    }

    /**
     * Each tap of registrar stops at the first rule that fails, so the asserts follow the order
     * the form checks. That order is the six required fields, the two phone numbers, address,
     * email presence and format, password length, password match, password against document, the
     * policy box and last the password's mix of characters.
     */
    @Test
    public void theFieldRulesStopTheFormInOrder() throws Exception {
        Telefono telefono = new Telefono();
        telefono.tocar("btn_usuario_nuevo");
        String[][] requeridos = {{"layout_identificacion", "etx_num_id", "123"}, {"layout_nombres", "etx_nombres", "Luis"},
                {"layout_apellidos", "etx_apellidos", "Pérez"}, {"layout_fecha_nto", "etx_fecha_nto", "1985-11-30"},
                {"layout_telefono", "etx_telefono", "300"}, {"layout_telefono_contacto", "etx_telefono_contacto", "300"}};
        // While a required field is empty, the tap sets an error on its own TextInputLayout.
        // Filling the field lets the next tap move on to the following one. The layout id is the
        // assert message, so a failure names the field.
        for (String[] campo : requeridos) {
            telefono.tocar("registrar");
            assertTrue(campo[0], telefono.<TextInputLayout>vista(campo[0]).getError() != null);
            telefono.escribir(campo[1], campo[2]);
        }
        // With both phones reading 300, the form stops with the validar_numeros toast. Changing
        // only the contact number to 301 gets past that check.
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.validar_numeros), ShadowToast.getTextOfLatestToast());
        telefono.escribir("etx_telefono_contacto", "301");
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.Direccion), telefono.<TextInputLayout>vista("layout_direccion").getError());
        telefono.escribir("etx_direccion", "Calle 1");
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.Correo), telefono.<TextInputLayout>vista("layout_email").getError());
        telefono.escribir("etx_correo", "luis@");
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.CorreoNoValido), telefono.<TextInputLayout>vista("layout_email").getError());
        telefono.escribir("etx_correo", "luis@correo.example");

        // Five and thirteen characters both give PasswordLimite, while the six-character Abc123
        // below passes the length check.
        for (String clave : new String[]{"Abc12", "Abcdef1234567"}) {
            telefono.escribir("clave", clave);
            telefono.tocar("registrar");
            assertEquals(app.getString(R.string.PasswordLimite), ShadowToast.getTextOfLatestToast());
        }
        // A mismatch sets the error on the confirmation layout and empties both password fields,
        // which is why both are typed again further down.
        telefono.escribir("clave", "Abc123");
        telefono.escribir("confirmar_clave", "Abc124");
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.PasswordNoCoincide),
                telefono.<TextInputLayout>vista("layot_confirmar_clave").getError());
        assertEquals("", telefono.<TextView>vista("clave").getText().toString());
        assertEquals("", telefono.<TextView>vista("confirmar_clave").getText().toString());

        // With the document typed as Abc123, the same text as the password, the form refuses with
        // clave_invalida. Restoring 123 moves on to the policy toast, since the box is still
        // unchecked.
        telefono.escribir("etx_num_id", "Abc123");
        telefono.escribir("clave", "Abc123");
        telefono.escribir("confirmar_clave", "Abc123");
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.clave_invalida), ShadowToast.getTextOfLatestToast());
        telefono.escribir("etx_num_id", "123");
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.AceptarPolitica), ShadowToast.getTextOfLatestToast());

        // Once the policy is accepted, a password lacking an uppercase letter, a lowercase letter
        // or a digit each gives restriccion. This character rule is checked after the policy box.
        telefono.tocar("checkBoxPolitica");
        for (String clave : new String[]{"abc123", "ABC123", "Abcdef"}) {
            telefono.escribir("clave", clave);
            telefono.escribir("confirmar_clave", clave);
            telefono.tocar("registrar");
            assertEquals(app.getString(R.string.restriccion), ShadowToast.getTextOfLatestToast());
        }
        // None of the refused taps opened a dialog, and the form stayed open throughout.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(telefono.actual() instanceof RegistroUsuarios);
    }

    /**
     * The network is off while the form is built and back on before submitting. No department or
     * town is chosen, and the form answers with validar_ubicacion and no dialog.
     */
    @Test
    public void aFormOpenedOfflineAsksForTheLocationInsteadOfSendingNone() throws Exception {
        Pruebas.red(false);
        Telefono telefono = formulario(Pruebas.nuevoDocumento());
        Pruebas.red(true);
        telefono.tocar("checkBoxPolitica");
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.validar_ubicacion), ShadowToast.getTextOfLatestToast());
        assertNull(telefono.dialogo());
        assertTrue(telefono.actual() instanceof RegistroUsuarios);
    }

    /**
     * The document is registered through Pruebas after the form is filled. The form's own submit
     * therefore meets it as taken, and the dialog shows the duplicate message with the document in
     * it.
     */
    @Test
    public void theRepeatedDocumentIsRefusedAndThePolicyLinkOpensItsPage() throws Exception {
        String documento = Pruebas.nuevoDocumento();
        Telefono telefono = formulario(documento);
        Pruebas.registrarUsuario(documento);
        telefono.tocar("checkBoxPolitica");
        telefono.tocar("registrar");
        assertEquals("El documento " + documento + " ya está registrado",
                telefono.<TextView>vista("message").getText().toString());

        // After that dialog is dismissed, the form is opened again. Tapping politicaTestigo then
        // adds an ACTION_VIEW intent for the policy page as the last entry of telefono.otrasApps.
        telefono.boton(DialogInterface.BUTTON_POSITIVE);
        telefono.tocar("btn_usuario_nuevo");
        telefono.tocar("politicaTestigo");
        Intent enlace = telefono.otrasApps.get(telefono.otrasApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, enlace.getAction());
        assertEquals("http://politicas.example/politicas-de-privacidad/", enlace.getDataString());
    }
}
