package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * STAND-IN for the phone that runs the app under Robolectric: its launcher starts the manifest's
 * launcher activity, its activity manager follows the intents the app starts (and the flags that
 * clear a task), and its screen can be read and touched by the id names of the app's views. Intents
 * for other apps (browser, dialer) are only recorded, as no other app is installed.
 */
public class Telefono {

    private final List<ActivityController<? extends Activity>> pila = new ArrayList<>();
    /** Intents the app sent to other apps, oldest first. */
    public final List<Intent> otrasApps = new ArrayList<>();
    private int toastsVistos;
    /** Toasts and intents for other apps since the screen was last read. */
    private final List<String> avisos = new ArrayList<>();

    /** Starts the web service's stand-in and opens the app from the launcher. */
    public Telefono() throws Exception {
        ServicioWeb.iniciar();
        abrirApp();
    }

    /** Opens the app as the launcher does: a new task with the launcher activity. */
    public void abrirApp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent lanzar = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        lanzar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        app.startActivity(lanzar);
        esperar();
    }

    public Activity actual() {
        return pila.isEmpty() ? null : pila.get(pila.size() - 1).get();
    }

    /** The shown view with that id name (the app's, else Android's), looked for in the dialog first. */
    @SuppressWarnings("unchecked")
    public <T extends View> T vista(String id) {
        Activity activity = actual();
        for (String paquete : new String[]{activity.getPackageName(), "android"}) {
            int numero = activity.getResources().getIdentifier(id, "id", paquete);
            for (View raiz : raices()) {
                View vista = numero == 0 ? null : buscar(raiz, numero);
                if (vista != null) {
                    return (T) vista;
                }
            }
        }
        throw new IllegalArgumentException("No hay vista #" + id + " en la pantalla");
    }

    /** The first shown view with that id, so a hidden form doesn't hide the one on screen. */
    private static View buscar(View vista, int numero) {
        if (vista.getId() == numero && vista.isShown()) {
            return vista;
        }
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                View hallada = buscar(grupo.getChildAt(i), numero);
                if (hallada != null) {
                    return hallada;
                }
            }
        }
        return null;
    }

    public void escribir(String id, String texto) {
        View vista = vista(id);
        if (vista instanceof SearchView) {
            ((SearchView) vista).setQuery(texto, false);
        } else {
            ((TextView) vista).setText(texto);
        }
        esperar();
    }

    public void tocar(String id) {
        vista(id).performClick();
        esperar();
    }

    /** Picks the entry that contains the text, in a spinner, a list or a row of tabs. */
    public void elegir(String id, String texto) {
        View vista = vista(id);
        if (vista instanceof TabLayout) {
            TabLayout pestanas = (TabLayout) vista;
            for (int i = 0; i < pestanas.getTabCount(); i++) {
                if (String.valueOf(pestanas.getTabAt(i).getText()).contains(texto)) {
                    pestanas.getTabAt(i).select();
                }
            }
            esperar();
            return;
        }
        AdapterView<?> lista = (AdapterView<?>) vista;
        Adapter adapter = lista.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).contains(texto)) {
                if (lista instanceof Spinner) {
                    lista.setSelection(i);
                } else {
                    lista.performItemClick(adapter.getView(i, null, lista), i, adapter.getItemId(i));
                }
                esperar();
                return;
            }
        }
        throw new IllegalArgumentException("#" + id + " no tiene \"" + texto + "\"");
    }

    /** An entry of the drawer when the screen has one, else of the options menu (inicio: the home button). */
    public void menu(String id) {
        Activity activity = actual();
        int numero = "inicio".equals(id) ? android.R.id.home
                : activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        Menu cajon = null;
        for (View raiz : raices()) {
            View navegacion = buscarTipo(raiz, NavigationView.class);
            if (navegacion != null) {
                cajon = ((NavigationView) navegacion).getMenu();
            }
        }
        if (cajon != null && cajon.findItem(numero) != null) {
            cajon.performIdentifierAction(numero, 0);
        } else {
            shadowOf(activity).clickMenuItem(numero);
        }
        esperar();
    }

    public void atras() {
        actual().onBackPressed();
        esperar();
    }

    /** Presses the button of the dialog on top (positive, negative or neutral). */
    public void boton(int cual) {
        Dialog dialogo = dialogo();
        Button boton = dialogo instanceof AlertDialog ? ((AlertDialog) dialogo).getButton(cual)
                : ((android.support.v7.app.AlertDialog) dialogo).getButton(cual);
        boton.performClick();
        esperar();
    }

    /** Sets the date picker on top to yyyy-MM-dd and accepts it. */
    public void fecha(String fecha) {
        String[] partes = fecha.split("-");
        ((DatePickerDialog) dialogo()).updateDate(Integer.parseInt(partes[0]),
                Integer.parseInt(partes[1]) - 1, Integer.parseInt(partes[2]));
        boton(DialogInterface.BUTTON_POSITIVE);
    }

    public Dialog dialogo() {
        Dialog ultimo = null;
        for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
            if (dialogo.isShowing()) {
                ultimo = dialogo;
            }
        }
        return ultimo;
    }

    /** Restarts the app process: every screen is gone, what the app stored stays. */
    public void reiniciar() {
        cerrar(pila.size());
        abrirApp();
    }

    /**
     * Lets the app work until it is quiet, moving scrolls at each frame as a phone's drawing does: no
     * task for the main thread in the next 50 ms (an animation posts one each frame), no progress
     * dialog, and no AsyncTask or Volley thread busy, three checks in a row. At most 20 seconds.
     */
    public void esperar() {
        Looper principal = Looper.getMainLooper();
        int quietas = 0;
        for (int vuelta = 0; vuelta < 1000 && quietas < 3; vuelta++) {
            shadowOf(principal).idleFor(Duration.ofMillis(20));
            seguirIntents();
            if (actual() != null) {
                desplazar(actual().getWindow().getDecorView());
            }
            if (ShadowToast.shownToastCount() > toastsVistos) {
                toastsVistos = ShadowToast.shownToastCount();
                avisos.add("toast: " + ShadowToast.getTextOfLatestToast());
            }
            long siguiente = shadowOf(principal).getNextScheduledTaskTime().toMillis();
            boolean ocupado = siguiente != 0 && siguiente - SystemClock.uptimeMillis() <= 50 || ocupado();
            quietas = ocupado ? 0 : quietas + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** What a frame's drawing does for scrolls and slides in progress, such as the drawer's. */
    private static void desplazar(View vista) {
        vista.computeScroll();
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                desplazar(((ViewGroup) vista).getChildAt(i));
            }
        }
    }

    private boolean ocupado() {
        Dialog dialogo = dialogo();
        if (dialogo instanceof ProgressDialog) {
            return true;
        }
        for (Thread hilo : Thread.getAllStackTraces().keySet()) {
            boolean trabajador = hilo.getName().startsWith("AsyncTask") || hilo instanceof NetworkDispatcher
                    || hilo instanceof CacheDispatcher;
            if (trabajador && hilo.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** Does what the activity manager does with the intents the app started and the screens it finished. */
    private void seguirIntents() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                avisos.add("pide permiso: " + String.join(", ",
                        intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
                continue;
            }
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                otrasApps.add(intent);
                avisos.add("abre otra app: " + intent.getAction() + " " + intent.getData());
                continue;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                cerrar(pila.size());
            }
            try {
                Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                if (!pila.isEmpty()) {
                    pila.get(pila.size() - 1).pause().stop();
                }
                pila.add(Robolectric.buildActivity(clase, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = pila.size() - 1; i >= 0; i--) {
            if (pila.get(i).get().isFinishing()) {
                boolean arriba = i == pila.size() - 1;
                ActivityController<? extends Activity> controlador = pila.remove(i);
                if (arriba) {
                    controlador.pause();
                    if (!pila.isEmpty()) {
                        pila.get(pila.size() - 1).restart().resume();
                    }
                }
                controlador.stop().destroy();
            }
        }
    }

    private void cerrar(int cuantas) {
        for (int i = 0; i < cuantas; i++) {
            ActivityController<? extends Activity> controlador = pila.remove(pila.size() - 1);
            if (i == 0) {
                controlador.pause();
            }
            controlador.stop().destroy();
        }
    }

    private List<View> raices() {
        List<View> raices = new ArrayList<>();
        Dialog dialogo = dialogo();
        if (dialogo != null) {
            raices.add(dialogo.getWindow().getDecorView());
        }
        raices.add(actual().getWindow().getDecorView());
        return raices;
    }

    private static View buscarTipo(View vista, Class<?> tipo) {
        if (tipo.isInstance(vista)) {
            return vista;
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                View hallada = buscarTipo(((ViewGroup) vista).getChildAt(i), tipo);
                if (hallada != null) {
                    return hallada;
                }
            }
        }
        return null;
    }

    /** What the user sees: the screen's texts and fields by id, the dialog on top, new toasts and intents. */
    public String pantalla() {
        Activity activity = actual();
        if (activity == null) {
            return "== la app está cerrada (reiniciar la abre) ==\n";
        }
        StringBuilder texto = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        describir(activity.getWindow().getDecorView(), texto, activity);
        Dialog dialogo = dialogo();
        if (dialogo != null) {
            texto.append("-- diálogo --\n");
            describir(dialogo.getWindow().getDecorView(), texto, activity);
        }
        for (String aviso : avisos) {
            texto.append("** ").append(aviso).append('\n');
        }
        avisos.clear();
        return texto.toString();
    }

    private static void describir(View vista, StringBuilder texto, Activity activity) {
        if (!vista.isShown()) {
            return;
        }
        String id = vista.getId() > 0 && vista.getId() >>> 24 == 0x7f
                ? "#" + activity.getResources().getResourceEntryName(vista.getId()) + " " : "";
        if (vista instanceof TextInputLayout && ((TextInputLayout) vista).getError() != null) {
            texto.append("  ! ").append(((TextInputLayout) vista).getError()).append('\n');
        }
        if (vista instanceof EditText) {
            EditText campo = (EditText) vista;
            CharSequence pista = campo.getHint() != null ? campo.getHint() : "";
            if (vista.getParent() != null && vista.getParent().getParent() instanceof TextInputLayout
                    && ((TextInputLayout) vista.getParent().getParent()).getHint() != null) {
                pista = ((TextInputLayout) vista.getParent().getParent()).getHint();
            }
            texto.append(id).append(pista).append(": [").append(campo.getText()).append("]")
                    .append(campo.getError() != null ? "  ! " + campo.getError() : "").append('\n');
        } else if (vista instanceof CompoundButton) {
            CompoundButton caja = (CompoundButton) vista;
            texto.append(id).append(caja.isChecked() ? "[x] " : "[ ] ").append(caja.getText()).append('\n');
        } else if (vista instanceof Button) {
            texto.append(id).append("(").append(((Button) vista).getText()).append(")\n");
        } else if (vista instanceof TextView && ((TextView) vista).length() > 0) {
            texto.append(id).append(((TextView) vista).getText()).append('\n');
        } else if (vista instanceof ImageView && !id.isEmpty()) {
            texto.append(id).append("(imagen)\n");
        } else if (vista instanceof Spinner) {
            Object elegido = ((Spinner) vista).getSelectedItem();
            texto.append(id).append("v ").append(elegido == null ? "" : elegido).append('\n');
            return;
        } else if (vista instanceof SearchView) {
            texto.append(id).append("buscar: [").append(((SearchView) vista).getQuery()).append("]\n");
            return;
        } else if (!id.isEmpty() && (vista instanceof AdapterView || vista instanceof TabLayout)) {
            texto.append(id).append("(elegir)\n");
        } else if (!id.isEmpty() && vista.isClickable()) {
            texto.append(id).append("(tocar)\n");
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                describir(((ViewGroup) vista).getChildAt(i), texto, activity);
            }
        }
    }
}
