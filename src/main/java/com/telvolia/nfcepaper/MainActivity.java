/*
 * Hosts the app's screens: the drawer swaps one of five fragments into R.id.fragment_container,
 * each time by a replace with no back stack entry. At start it loads the stored server login to
 * set the user folder. While resumed it claims NFC tags through foreground dispatch, and it passes
 * the resulting intents and granted permissions to the listener managers.
 */
package com.telvolia.nfcepaper;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.telvolia.nfcepaper.config.ServerConfig;
import com.telvolia.nfcepaper.util.NFCFragmentManager;
import com.telvolia.nfcepaper.util.PermissionFragmentManager;
import com.telvolia.nfcepaper.util.SystemConfig;

/**
 * The start: a drawer of five screens over one fragment container, Home first. It hands NFC
 * intents and granted permissions to the fragments that listen for them.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private final static String PREFERENCES_NAME = "preferences";
    private final static String SERVER_CONFIG = "server_config";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // With nothing stored, the default is an empty string, which Gson reads as null, so the
        // user folder is then set to null.
        ServerConfig serverConfig = new Gson().fromJson(getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
                .getString(SERVER_CONFIG, ""), ServerConfig.class);
        SystemConfig.getInstance().setUserDir(serverConfig == null ? null : serverConfig.getUsername());

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.nav_open, R.string.nav_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // already shown, and replacing it here would lose its state.
        if (savedInstanceState == null) {
            showFragment(new MainFragment());
            navigationView.setCheckedItem(R.id.nav_home);
        }

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Any other id, including nav_home, shows Home; each pick builds a new fragment.
        if (id == R.id.nav_template) showFragment(new TemplateFragment());
        else if (id == R.id.nav_custom) showFragment(new CustomFragment());
        else if (id == R.id.nav_encode) showFragment(new EncodeFragment());
        else if (id == R.id.nav_setting) showFragment(new SettingFragment());
        else showFragment(new MainFragment());
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    private void showFragment(Fragment fragment) {
        // No addToBackStack, so Back does not step through earlier drawer picks.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toggle consumes the home button to open or close the drawer.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // SINGLE_TOP lets a tag reach this running activity through onNewIntent instead of a
            // new instance; FLAG_MUTABLE lets the system add the tag extras to the intent.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
            // Null filters and tech lists make this activity receive every tag while it is in
            // front.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch must be switched off before the activity leaves the foreground,
        // pairing with onResume.
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NFCFragmentManager.getInstance().onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first result is checked and the request code is ignored, so any granted
            // request notifies the permission listener.
            PermissionFragmentManager.getInstance().onPermissionReturnResult();
        }
    }
}
