package irt.softech.testigosilencioso.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import irt.softech.testigosilencioso.R;

/**
 * About screen, opened from the menu_1 entry of Login, MainActivity and the drawer.
 */
public class ActivityAcercaDe extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acerca_de);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.menu_acerca_de);
    }
}
