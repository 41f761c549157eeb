/*
 * Robolectric tests of the device sign-up form that a logged-in user opens from MainActivity's
 * card_view_1, shown as a fragment in content_frame. The form fills in the MAC, brand and model
 * itself and offers an operator list. The tests type the IMEI and choose operator, use, place and
 * policy box before tapping registrar. They cover a successful registration, the order of the
 * form's checks, a form opened offline, and the two buttons that hand off to other apps.
 */
package irt.softech.testigosilencioso.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Spinner;
import android.widget.TextView;

import irt.softech.testigosilencioso.Pruebas;
import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.activities.MainActivity;

import java.net.NetworkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Telefono;

@RunWith(RobolectricTestRunner.class)
public class Fragment_Registro_DispositivoTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Logs in a fresh user and opens the device form; the caller stays on MainActivity.
     */
    private static Telefono formulario() throws Exception {
        Telefono telefono = Pruebas.conSesion(Pruebas.nuevoDocumento());
        telefono.tocar("card_view_1");
        return telefono;
    }

    @Test
    public void thisPhoneIsRegisteredWithWhatTheFormCollects() throws Exception {
        Telefono telefono = formulario();
        // Builds the expected MAC from wlan0 as two-digit uppercase hex bytes joined by colons, so
        // the bytes 0x0a and 0xff give 0A:FF.
        StringBuilder mac = new StringBuilder();
        for (byte b : NetworkInterface.getByName("wlan0").getHardwareAddress()) {
            mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        assertEquals(mac.toString(), telefono.<TextView>vista("etx_direccion_MAC").getText().toString());
        assertEquals(Build.BRAND, telefono.<TextView>vista("etx_marca").getText().toString());
        assertEquals(Build.MODEL, telefono.<TextView>vista("etx_modelo").getText().toString());
        // The operator spinner must hold four entries.
        assertEquals(4, telefono.<Spinner>vista("spinnerOperador").getCount());

        telefono.escribir("etx_imei", "356938035643809");
        telefono.elegir("spinnerOperador", "Tigo");
        telefono.elegir("spinnerUso", "Trabajo");
        telefono.elegir("departamento", "VALLE");
        telefono.elegir("ciudades", "PALMIRA");
        telefono.tocar("checkBoxPolitica");
        // The fragment is looked up in content_frame to read the codes it stored. These are
        // operator as the string 3, use as the int 3, and settlement 76520000 for VALLE and
        // PALMIRA.
        Fragment_Registro_Dispositivo formulario = (Fragment_Registro_Dispositivo) ((MainActivity) telefono.actual())
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("3", formulario.codOperador);
        assertEquals(3, formulario.codTipoUso);
        assertEquals("76520000", formulario.codPoblado);

        telefono.tocar("registrar");
        // Success shows a dialog titled Registro with the server's message.
        assertEquals("Registro", telefono.<TextView>vista("alertTitle").getText().toString());
        assertEquals("Dispositivo registrado con éxito", telefono.<TextView>vista("message").getText().toString());
    }

    @Test
    public void theImeiTheUseAndThePolicyMustBeSet() throws Exception {
        Telefono telefono = formulario();
        // The latest dialog before submitting is kept. The assertSame at the end shows that none
        // of the refused taps opened a new one.
        Dialog antes = ShadowDialog.getLatestDialog();
        // An empty IMEI gives both a toast and an error on the field. Fourteen digits give
        // imei_incompleto and fifteen pass. After that, a missing use and then an unchecked policy
        // stop the form in that order.
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.validar_Imei), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.Imei_vacio), telefono.<TextView>vista("etx_imei").getError());
        telefono.escribir("etx_imei", "35693803564380");
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.imei_incompleto), ShadowToast.getTextOfLatestToast());
        telefono.escribir("etx_imei", "356938035643809");
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.validar_uso_dispositivo), ShadowToast.getTextOfLatestToast());
        telefono.elegir("spinnerUso", "Personal");
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.AceptarPolitica), ShadowToast.getTextOfLatestToast());
        assertSame(antes, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFormOpenedOfflineAsksForTheOperatorInsteadOfSendingNone() throws Exception {
        Telefono telefono = Pruebas.conSesion(Pruebas.nuevoDocumento());
        // The network is off only while the form opens. No operator is chosen, and the submit
        // answers validar_operador with no dialog, although IMEI, use and policy are set.
        Pruebas.red(false);
        telefono.tocar("card_view_1");
        Pruebas.red(true);
        telefono.escribir("etx_imei", "356938035643809");
        telefono.elegir("spinnerUso", "Personal");
        telefono.tocar("checkBoxPolitica");
        telefono.tocar("registrar");
        assertEquals(app.getString(R.string.validar_operador), ShadowToast.getTextOfLatestToast());
        assertNull(telefono.dialogo());
    }

    @Test
    public void theImeiButtonDialsItsCodeAndThePolicyLinkOpensItsPage() throws Exception {
        Telefono telefono = formulario();
        // img_buscar adds an ACTION_DIAL intent whose data has *#06# as its scheme-specific part,
        // read as the last entry of telefono.otrasApps.
        telefono.tocar("img_buscar");
        Intent marcar = telefono.otrasApps.get(telefono.otrasApps.size() - 1);
        assertEquals(Intent.ACTION_DIAL, marcar.getAction());
        assertEquals("*#06#", marcar.getData().getSchemeSpecificPart());
        telefono.tocar("politicaTestigo");
        Intent enlace = telefono.otrasApps.get(telefono.otrasApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, enlace.getAction());
        assertEquals("http://company-site.example/politicas-de-privacidad/", enlace.getDataString());
        // Neither intent takes the app off MainActivity.
        assertTrue(telefono.actual() instanceof MainActivity);
    }
}
