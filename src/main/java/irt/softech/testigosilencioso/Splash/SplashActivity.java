/*
 * Sends the user to the main screen when stored user preferences hold a non-empty value, or to the
 * login screen otherwise, then closes itself.
 */
package irt.softech.testigosilencioso.Splash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import irt.softech.testigosilencioso.Util.Utilidades;
import irt.softech.testigosilencioso.activities.Login;
import irt.softech.testigosilencioso.activities.MainActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("userPreferences", MODE_PRIVATE);
        Intent login = new Intent(this, Login.class);
        Intent main = new Intent(this, MainActivity.class);

        // TextUtils.isEmpty treats both null and "" as empty, so either result routes to Login.
        if(!TextUtils.isEmpty(Utilidades.getUserPreferences(preferences))) {
            startActivity(main);
        }
        else{
            startActivity(login);
        }

        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
