/*
 * Checks which screen the app opens at start. With nothing stored it is Login, and a session
 * survives a restart only when Login was used with Recordar checked.
 */
package irt.softech.testigosilencioso.Splash;

import static org.junit.Assert.assertTrue;

import irt.softech.testigosilencioso.Pruebas;
import irt.softech.testigosilencioso.activities.Login;
import irt.softech.testigosilencioso.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Telefono;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void withNothingStoredTheStartOpensLogin() throws Exception {
        assertTrue(new Telefono().actual() instanceof Login);
    }

    @Test
    public void onlyALoginWithRecordarSkipsLoginOnTheNextStart() throws Exception {
        String documento = Pruebas.nuevoDocumento();
        Telefono telefono = Pruebas.conSesion(documento);
        assertTrue(telefono.actual() instanceof MainActivity);
        // A login without Recordar reaches MainActivity but stores no session, so after the
        // restart the app opens Login again.
        telefono.reiniciar();
        assertTrue(telefono.actual() instanceof Login);

        // Same user again, this time with Recordar switched on.
        Pruebas.ingresar(telefono, documento, Pruebas.CLAVE, true);
        telefono.reiniciar();
        assertTrue(telefono.actual() instanceof MainActivity);
    }
}
