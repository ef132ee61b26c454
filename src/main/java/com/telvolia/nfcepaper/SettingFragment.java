/*
 * Stores the server address and login used by the app, and clears the stored save list and the
 * template folder. Settings live in one private SharedPreferences file as Gson JSON strings under
 * SERVER_CONFIG and SAVELIST_CONFIG, and onViewCreated loads the server entry into the three
 * fields. Registering checks that all fields are filled and, if an entry already exists, confirms
 * wiping it. It then calls the login endpoint on a worker thread and writes the new config on the
 * main thread, but only when the reply status is 200 or 202. Clearing writes an empty config or an
 * empty save list, and the save-list clear also removes the <userDir>_template folder.
 */
package com.telvolia.nfcepaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telvolia.nfcepaper.config.SaveListConfig;
import com.telvolia.nfcepaper.config.ServerConfig;
import com.telvolia.nfcepaper.util.AlertDialogCallback;
import com.telvolia.nfcepaper.util.AlertDialogFragment;
import com.telvolia.nfcepaper.util.Common;
import com.telvolia.nfcepaper.util.SystemConfig;
import com.google.gson.Gson;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment {
    private final static String TAG = "SettingFragment";
    private final static String PREFERENCES_NAME = "preferences";
    private final static String SERVER_CONFIG = "server_config";
    private final static String SAVELIST_CONFIG = "savelist_config";

    private Context context;
    /**
     * Holds the config loaded at start or saved after a successful login. It is null when nothing
     * has been stored, and the register and clear buttons use that to decide whether a previous
     * entry exists.
     */
    private ServerConfig serverConfig = null;

    private MaterialEditText etUrl;
    private MaterialEditText etUsername;
    private MaterialEditText etPassword;

    private String userDir, userDirTemplates;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();

        ((AppCompatActivity) context).getSupportActionBar().setTitle(R.string.title_setting);


        userDir = SystemConfig.getInstance().getUserDir();
        // Templates are kept in a sibling folder named after the user folder with _template
        // appended; for example, u1 becomes u1_template.
        userDirTemplates = userDir + "_template";

        Button btnRegister = view.findViewById(R.id.btnRegister);
        Button btnClear = view.findViewById(R.id.btnClear);
        Button btnRemoveSaveList = view.findViewById(R.id.btnRemoveSaveList);

        etUrl = view.findViewById(R.id.etUrl);
        etUsername = view.findViewById(R.id.etUsername);
        etPassword = view.findViewById(R.id.etPassword);

        // get the config from shared preference
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Gson returns null for the empty-string default, so on first run serverConfig is null and
        // the fields stay blank.
        serverConfig = new Gson().fromJson(preferences.getString(SERVER_CONFIG, ""), ServerConfig.class);
        if (serverConfig != null && !"".equals(serverConfig.getUrl())) {
            etUrl.setText(serverConfig.getUrl());
            etUsername.setText(serverConfig.getUsername());
            etPassword.setText(serverConfig.getPassword());
        }


        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if text data is not correct
                if ( !validText() ) return;

                // Hides the soft keyboard before any dialog or toast appears.
                hideKeyboard(v);

                // click ok to clear the stored info
                // click cancel to do nothing
                if (serverConfig == null || serverConfig.getUrl() == null) {
                    // With no stored url the login runs straight away; otherwise the user must
                    // first confirm wiping the stored entry.
                    connectToServer();
                } else { // registered before
                    AlertDialogFragment alertDialog = new AlertDialogFragment(
                            R.string.warn_title,
                            R.string.are_you_sure_to_clear2,
                            R.drawable.ic_warn,
                            new AlertDialogCallback() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    // The stored entry is replaced with an empty config before the
                                    // new login, so if that login then fails, no server config
                                    // stays stored.
                                    clearServerConfig();
                                    connectToServer();
                                }
                            }
                    );
                    alertDialog.show(getFragmentManager(), "alert");
                }

            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if text data is not correct
                if ( !validText() ) return;

                // click ok to clear the stored info
                // click cancel to do nothing
                if ( !(serverConfig == null || serverConfig.getUrl() == null) ) {
                    // Clear also requires all three fields to be filled, and it shows a dialog
                    // only when a stored url exists; with none stored, the click does nothing
                    // further.
                    AlertDialogFragment alertDialog = new AlertDialogFragment(
                            R.string.warn_title,
                            R.string.are_you_sure_to_clear2,
                            R.drawable.ic_warn,
                            new AlertDialogCallback() {
                                @Override
                                public void onPositiveButtonClicked() {
                                    clearServerConfig();
                                    etUrl.setText("");
                                    etUsername.setText("");
                                    etPassword.setText("");
                                    Toast.makeText(context, R.string.remove_success, Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                    alertDialog.show(getFragmentManager(), "alert");
                }
            }
        });

        btnRemoveSaveList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // click ok to clear the stored info
                // click cancel to do nothing
                AlertDialogFragment alertDialog = new AlertDialogFragment(
                        R.string.warn_title,
                        R.string.are_you_sure_to_clear3,
                        R.drawable.ic_warn,
                        new AlertDialogCallback() {
                            @Override
                            public void onPositiveButtonClicked() {
                                // Runs only on confirmation, and wipes both the save list and the
                                // template folder.
                                clearSaveList();
                            }
                        }
                );
                alertDialog.show(getFragmentManager(), "alert");
            }
        });
    }

    /**
     * Returns true only when url, username and password are all non-empty after trimming, so
     * fields holding only spaces count as empty; otherwise it shows a toast.
     */
    private boolean validText() {
        boolean ret = false;

        String url = etUrl.getText().toString().trim();
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        if (!"".equals(url) && !"".equals(username) && !"".equals(password)) {
            ret = true;
        }

        if (!ret) {
            Toast.makeText(context, R.string.text_data_is_not_valid, Toast.LENGTH_SHORT).show();
        }


        return ret;
    }

    private void clearServerConfig() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        // An empty ServerConfig is written in place of the old one rather than the key being
        // removed; commit writes synchronously.
        editor.putString(SERVER_CONFIG, new Gson().toJson(new ServerConfig()));
        editor.commit();
    }

    private void clearSaveList() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        // The save list becomes a SaveListConfig that wraps an empty list.
        editor.putString(SAVELIST_CONFIG, new Gson().toJson(new SaveListConfig(new ArrayList<>())));
        editor.commit();

        // The success toast appears only if the template folder was removed, but the preference is
        // cleared either way.
        if (clearAllTemplates(userDirTemplates)) {
            Toast.makeText(context, R.string.remove_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The template files are deleted first, since File.delete removes a directory only when it is
     * empty. A missing folder is created first and then deleted, which gives true.
     */
    public boolean clearAllTemplates(String userDir) {
        boolean ret = false;
        if ( !mediaMounted() ) {
            showToast(R.string.external_storage_not_found);
            return ret;
        }

        try {
            File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if ( !folder.exists() ) { // create folder
                if (folder.mkdirs()) {
                } else {
                    showToast(R.string.external_storage_directory_not_created);
                    return ret;
                }
            }
            String path = folder.getAbsolutePath() + File.separator + userDir;
            File targetFolder = new File(path);
            if ( !targetFolder.exists() ) {
                if (targetFolder.mkdirs()) {
                } else {
                    showToast(R.string.external_storage_directory_not_created);
                    return ret;
                }
            }

            // delete the files, then the folder
            for (File file : targetFolder.listFiles()) file.delete();
            // True only if the folder itself is gone. An entry that could not be deleted, such as
            // a non-empty subfolder, keeps the folder in place and gives false.
            ret = targetFolder.delete();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            return ret;
        }
    }

    private void connectToServer() {
        // The field values are read here on the main thread, before the worker starts, because
        // views must be touched only from that thread.
        String url = etUrl.getText().toString().trim();
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // This handler on the main looper carries the reply back to the UI thread for the
        // preference write and the toasts.
        Handler mHandler = new Handler(Looper.getMainLooper());

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Do background task and the result is set to res
                JSONObject res = new Common().request(url + "/esl/v1/accounts/login",
                        "GET", username, password);

                // The request blocks the worker; once it returns, the reply is handed over to the
                // main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Do UI task and the res var includes server response result
                        try {
                            int status = res.getInt("status");
                            // The result object must be present: if it is missing, getJSONObject
                            // throws, the catch only prints the trace, and neither toast is shown.
                            res.getJSONObject("result");
                            // (200 or 202) successful
                            if (status == 200 || status == 202) {
                                // Only on 200 or 202 does the in-memory config change and get
                                // saved, using the trimmed values read before the request.
                                serverConfig = new ServerConfig(url, username, password);

                                SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(SERVER_CONFIG, new Gson().toJson(serverConfig));
                                editor.commit();

                                Toast.makeText(context, R.string.register_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, R.string.register_failure, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        // The worker ends once the request is done.
        executorService.shutdown();
    }

    /**
     * hide keyboard
     */
    public static void hideKeyboard(View v) {
        InputMethodManager inputMgr =
                (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the keyboard only when the input method is active, using the view's application
        // window token.
        if (inputMgr.isActive()) {
            inputMgr.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    private boolean mediaMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private void showToast(int messageid) {
        Toast.makeText(getContext(), messageid, Toast.LENGTH_SHORT).show();
    }
}
