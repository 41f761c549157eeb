/*
 * Checks the main screen after login. The drawer header shows the user's full name, and drawer
 * items, home images and cards either swap fragments into content_frame or open separate
 * activities. The first back press opens the drawer and a second one leaves. Logging out clears
 * everything stored, and the phone-state permission is requested on arrival.
 */
package irt.softech.testigosilencioso.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import irt.softech.testigosilencioso.Pruebas;
import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.fragments.Fragment_Consultas;
import irt.softech.testigosilencioso.fragments.Fragment_Inicio;
import irt.softech.testigosilencioso.fragments.Fragment_Registro_Dispositivo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Telefono;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the fragment now shown in content_frame, found through the activity's fragment
     * manager.
     */
    private static Fragment contenido(Telefono telefono) {
        return ((MainActivity) telefono.actual()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void theDrawerShowsTheUserAndLeadsToEveryScreen() throws Exception {
        Telefono telefono = Pruebas.conSesion(Pruebas.nuevoDocumento());
        // The activity is kept so that its views can still be read after later taps.
        MainActivity main = (MainActivity) telefono.actual();
        NavigationView cajon = main.findViewById(R.id.navView);
        TextView usuario = cajon.getHeaderView(0).findViewById(R.id.nav_header_textView);
        // Shows the names and surnames joined by one space, as Login stored them.
        assertEquals("Ana María Gómez Ruiz", usuario.getText().toString());
        // Home is the first content shown after login.
        assertTrue(contenido(telefono) instanceof Fragment_Inicio);

        // The inicio item opens the drawer instead of changing the content.
        telefono.menu("inicio");
        assertTrue(main.<DrawerLayout>findViewById(R.id.drawer_layout).isDrawerOpen(GravityCompat.START));
        telefono.menu("menu_registro_dispositivo");
        assertTrue(contenido(telefono) instanceof Fragment_Registro_Dispositivo);
        telefono.menu("menu_consultar");
        assertTrue(contenido(telefono) instanceof Fragment_Consultas);
        telefono.menu("menu_inicio");
        assertTrue(contenido(telefono) instanceof Fragment_Inicio);
        // Product registration is its own activity, so back is needed before the next item is
        // tried.
        telefono.menu("menu_registro_producto");
        assertTrue(telefono.actual() instanceof BuscarProducto);
        telefono.atras();
        telefono.menu("menu_1");
        assertTrue(telefono.actual() instanceof ActivityAcercaDe);
    }

    @Test
    public void logOutClearsTheStoredUserAndOpensLoginAsANewTask() throws Exception {
        String documento = Pruebas.nuevoDocumento();
        Telefono telefono = new Telefono();
        Pruebas.registrarUsuario(documento);
        // Logging in with Recordar stores a session, so the test can check that logging out
        // removes it.
        Pruebas.ingresar(telefono, documento, Pruebas.CLAVE, true);
        MainActivity main = (MainActivity) telefono.actual();

        // Logging out leaves userPreferences empty, destroys MainActivity and shows Login, and the
        // restart shows that nothing was remembered.
        telefono.menu("cerrar_session");
        assertTrue(telefono.actual() instanceof Login);
        assertTrue(main.isDestroyed());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("userPreferences", Context.MODE_PRIVATE)
                .getAll().isEmpty());
        telefono.reiniciar();
        assertTrue(telefono.actual() instanceof Login);
    }

    @Test
    public void aFirstBackOpensTheDrawerAndASecondOneLeaves() throws Exception {
        Telefono telefono = Pruebas.conSesion(Pruebas.nuevoDocumento());
        MainActivity main = (MainActivity) telefono.actual();
        // The first back press only opens the drawer and shows the ms_salida toast; the second one
        // finishes the activity.
        telefono.atras();
        assertFalse(main.isFinishing());
        assertTrue(main.<DrawerLayout>findViewById(R.id.drawer_layout).isDrawerOpen(GravityCompat.START));
        assertEquals(main.getString(R.string.ms_salida), ShadowToast.getTextOfLatestToast());
        telefono.atras();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theHomeImagesAndCardsLeadToTheirScreensAndThePhonePermissionIsAsked() throws Exception {
        Telefono telefono = Pruebas.conSesion(Pruebas.nuevoDocumento());
        // Arriving at MainActivity is enough for READ_PHONE_STATE to be among the last permissions
        // requested.
        assertTrue(Arrays.asList(shadowOf(telefono.actual()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
        // Each image and its matching card lead to the same fragment, and menu_inicio brings the
        // home screen back between taps so the next view can be reached.
        for (String id : new String[]{"img_registro_dispositivo", "card_view_1"}) {
            telefono.tocar(id);
            assertTrue(id, contenido(telefono) instanceof Fragment_Registro_Dispositivo);
            telefono.menu("menu_inicio");
        }
        for (String id : new String[]{"img_buscar", "card_view_2"}) {
            telefono.tocar(id);
            assertTrue(id, contenido(telefono) instanceof Fragment_Consultas);
            telefono.menu("menu_inicio");
        }
        // These open BuscarProducto as an activity, so back, not menu_inicio, returns to home.
        for (String id : new String[]{"img_registrar_otro_producto", "card_view_3"}) {
            telefono.tocar(id);
            assertTrue(id, telefono.actual() instanceof BuscarProducto);
            telefono.atras();
        }
    }
}
