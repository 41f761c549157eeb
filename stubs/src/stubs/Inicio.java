package stubs;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, run by the README's command: Robolectric creates MyApp, the phone's
 * stand-in opens the launcher activity, and the screen the user lands on is printed. The steps in
 * -Dpasos (separated by ";") are then done one by one, each followed by the screen it leads to:
 * escribir ID TEXTO, tocar ID, elegir ID TEXTO, menu ID (inicio: the toolbar's home button), atras,
 * aceptar (the dialog's button), fecha AAAA-MM-DD (in the open date picker), reiniciar, correo.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        Telefono telefono = new Telefono();
        System.out.println(telefono.pantalla());
        for (String paso : System.getProperty("pasos", "").split(";")) {
            String[] partes = paso.trim().split(" ", 3);
            if (partes[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + paso.trim());
            try {
                hacer(telefono, partes);
            } catch (RuntimeException e) {
                System.out.println("no se pudo: " + e.getMessage());
            }
            System.out.println(telefono.pantalla());
        }
    }

    private static void hacer(Telefono telefono, String[] partes) {
        switch (partes[0]) {
            case "escribir":
                telefono.escribir(partes[1], partes.length > 2 ? partes[2] : "");
                break;
            case "tocar":
                telefono.tocar(partes[1]);
                break;
            case "elegir":
                telefono.elegir(partes[1], partes[2]);
                break;
            case "menu":
                telefono.menu(partes[1]);
                break;
            case "atras":
                telefono.atras();
                break;
            case "aceptar":
                telefono.boton(DialogInterface.BUTTON_POSITIVE);
                break;
            case "fecha":
                telefono.fecha(partes[1]);
                break;
            case "reiniciar":
                telefono.reiniciar();
                break;
            case "correo":
                System.out.println(String.join("\n\n", ServicioWeb.buzon()));
                break;
            default:
                System.out.println("paso desconocido: " + partes[0]);
        }
    }
}
