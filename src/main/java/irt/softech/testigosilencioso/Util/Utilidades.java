package irt.softech.testigosilencioso.Util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import irt.softech.testigosilencioso.R;

/**
 * Helpers shared by the screens: the remembered session, the connection check, field errors,
 * links and e-mail validation.
 */
public class Utilidades {

    /**
     * Returns "OK" when Login stored a session with "Recordar" checked, else "".
     */
    public static String getUserPreferences(SharedPreferences preferences) {
        return preferences.getString("sesion", "");
    }

    /**
     * True when a network is connected. Otherwise the user is told to check the connection.
     */
    public static boolean comprobarConexion(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        Toast.makeText(context, context.getString(R.string.verificar_conexion), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Shows the message as the layout's error and moves the focus to the field.
     */
    public static void textInputLayoutError(TextInputLayout layout, TextInputEditText input, String mensaje) {
        layout.setError(mensaje);
        input.requestFocus();
    }

    /**
     * Opens the link in the browser.
     */
    public static void AbrirVinculo(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean isValidEmail(String correo) {
        return !TextUtils.isEmpty(correo) && Patterns.EMAIL_ADDRESS.matcher(correo).matches();
    }
}
