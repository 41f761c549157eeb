/*
 * Main screen after login. A navigation drawer swaps fragments into content_frame or opens other
 * activities. The drawer header shows the name that Login stored in the "userPreferences" store,
 * and clicking the header image goes back to the home fragment. Choosing logout clears that store
 * and restarts Login as a new task. Back needs a second press within two seconds to leave, and the
 * first press opens the drawer.
 */
package irt.softech.testigosilencioso.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import irt.softech.testigosilencioso.R;
import irt.softech.testigosilencioso.fragments.Fragment_Consultas;
import irt.softech.testigosilencioso.fragments.Fragment_Inicio;
import irt.softech.testigosilencioso.fragments.Fragment_Registro_Dispositivo;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
                   DrawerLayout.DrawerListener {

    /**
     * Window in milliseconds that onBackPressed allows between two presses.
     */
    private static final int INTERVALO = 2000; //2 segundos para salir

    private SharedPreferences preferences;
    /**
     * Time of the last back press that did not exit. It starts at 0, so the first press never
     * exits.
     */
    private long tiempoPrimerClick;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Reused by onNavigationItemSelected and showHome to hold the fragment about to be shown.
     */
    Fragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setToolbar();
        preferences = getSharedPreferences("userPreferences", Context.MODE_PRIVATE);

        //Configuración De NavegationDrawer
        drawerLayout = findViewById(R.id.drawer_layout);
        // With this activity as listener, the keyboard is hidden as soon as the drawer starts to
        // slide.
        drawerLayout.addDrawerListener(this);
        navigationView = findViewById(R.id.navView);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the menu icons in their own colors instead of a uniform tint.
        navigationView.setItemIconTintList(null);
        loadHeaderNavigationView();
        // Shows the home fragment and checks the first menu item, so the drawer and the content
        // agree at start.
        setFragmentByDefault();

    }

    /**
     * Returns "nombres apellidos". With nothing stored it returns a single space, which is not
     * empty, so the header text is always set.
     */
    public String getNombreUsuario() {
        String nombres  = preferences.getString("nombres", "");
        String apellidos = preferences.getString("apellidos", "");
        return nombres+" "+apellidos;
    }

    //Iniciando Toolbar con nuestro diseño personalizado

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void loadHeaderNavigationView() {
        View headerView = navigationView.getHeaderView(0);
        ImageView image = headerView.findViewById(R.id.nav_header_imageView);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFragment(new Fragment_Inicio(), navigationView.getMenu().getItem(0));
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        TextView userNameTextView = headerView.findViewById(R.id.nav_header_textView);
        String userName = getNombreUsuario();
        if(!TextUtils.isEmpty(userName)) {
            userNameTextView.setText(userName);
        }
    }

    private void setFragmentByDefault() {
        changeFragment(new Fragment_Inicio(), navigationView.getMenu().getItem(0));
    }

    /**
     * Uses replace without adding to the back stack, so back never steps through earlier
     * fragments. Marking the item checked keeps the drawer highlight in step with what is shown.
     */
    private void changeFragment(Fragment fragment, MenuItem menuItem) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
        menuItem.setChecked(true);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's home icon, set in setToolbar, opens the drawer instead of navigating
            // up.
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.menu_1:
                Intent intent = new Intent(this, ActivityAcercaDe.class);
                startActivity(intent);
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean fragmentTransaction = false;

        switch (id) {
            case R.id.menu_inicio:
                fragment = new Fragment_Inicio();
                fragmentTransaction = true;
                break;

            case R.id.menu_registro_dispositivo:
                fragment = new Fragment_Registro_Dispositivo();
                fragmentTransaction = true;
                break;

            case R.id.menu_registro_producto:
                Intent intent = new Intent(this, BuscarProducto.class);
                startActivity(intent);
                break;

            case R.id.menu_consultar:
                fragment = new Fragment_Consultas();
                fragmentTransaction = true;
                break;

            case R.id.menu_1:
                 intent = new Intent(this, ActivityAcercaDe.class);
                startActivity(intent);
                break;

            case R.id.cerrar_session:
                removeSharedPreferences();
                break;

        }


       // Only the fragment choices close the drawer here. Starting an activity or logging out
       // leaves it as it is.
       if (fragmentTransaction) {
           changeFragment(fragment, item);
           drawerLayout.closeDrawers();
       }


        // Returning true in every case makes the tapped item display as selected.
        return true;
    }

    @Override
    public void onDrawerSlide(View view, float v) {
        hideKeyboard();
    }

    @Override
    public void onDrawerOpened(View view) {
        hideKeyboard();
    }

    @Override
    public void onDrawerClosed(View view) {

    }

    @Override
    public void onDrawerStateChanged(int i) {

    }

    /**
     * Needs the window token of the focused view. With no view in focus, there is nothing to hide
     * and the call is skipped.
     */
    public void hideKeyboard() {

        //crear objeto InputMethodManager para realizar una acción sobre el input_method del sistema
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if(imm != null && getCurrentFocus() != null) {
            //Cerramos el teclado
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {

        // Example: a press at 10000 ms stores 10000. A second press at 11500 ms passes because
        // 10000 + 2000 > 11500, and the activity exits. A press at 12500 ms fails the test and
        // stores 12500 as the new start.
        if (tiempoPrimerClick + INTERVALO > System.currentTimeMillis()) {
            super.onBackPressed();
            return;
        } else {

            drawerLayout.openDrawer(GravityCompat.START);
            Toast.makeText(this, getString(R.string.ms_salida), Toast.LENGTH_SHORT).show();
        }
        tiempoPrimerClick = System.currentTimeMillis();

    }

    /**
     *
     * Este método crea un intent que lleva al login y cierra las
     * actividades anteriores.
     */
    private void logOut(){
        Intent intentlogin = new Intent(getApplicationContext(), Login.class);
        // CLEAR_TASK takes effect only together with NEW_TASK. Combined, they drop this activity
        // and its back stack, so back from Login cannot return here after logout.
        intentlogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentlogin);
    }

    /**
     * Este métodos es el encargado de eliminar las sesiones existentes.
     */
    private void removeSharedPreferences() {
        // clear() removes every key, including "sesion" and the stored name, before Login opens.
        preferences.edit().clear().apply();
        logOut();
    }



    private void showHome(){
        fragment = new Fragment_Inicio();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, fragment, fragment.getTag()).commit();
    }

}
