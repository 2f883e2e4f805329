/*
 * Lets the user choose a server before logging in. A background task fetches a server list and
 * delivers it as a local broadcast, and the receiver fills a spinner with the server names.
 * Picking an entry copies its URL and API key into two editable fields. The continue button stores
 * both fields in the shared preferences and moves on to the login screen.
 */
package de.dorsatro.campusnet.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.network.ServerListTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ServerConfigurationActivity extends androidx.appcompat.app.AppCompatActivity implements AdapterView.OnItemSelectedListener {
    EditText urlInput;
    EditText keyInput;
    Button continueButton;
    /**
     * Filled by the receiver. Spinner positions index straight into this list because the names
     * are added in the same order.
     */
    ArrayList<HashMap<String, String>> serverList;
    Spinner serverSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_configuration);

        continueButton = findViewById(R.id.btn_continue);
        urlInput = findViewById(R.id.edt_url);
        keyInput = findViewById(R.id.edt_key);
        serverSpinner = findViewById(R.id.serverListSpinner);
        serverSpinner.setOnItemSelectedListener(this);

        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences("campusNet", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The fields are saved as they stand, so manual edits made after picking a server
                // win over the list values.
                editor.putString("cnurl", urlInput.getText().toString());
                editor.putString("cnkey", keyInput.getText().toString());
                editor.apply();
                Intent intent = new Intent(ServerConfigurationActivity.this, LoginActivity.class);
                ServerConfigurationActivity.this.startActivity(intent);
                // Finishing removes this screen from the back stack, so going back from login does
                // not return here.
                finish();
            }
        });
        // Registered before the task is started, so the receiver is already in place when the
        // result broadcast is sent. The matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(serverListReceiver, new IntentFilter("SERVERLIST"));
        new ServerListTask().execute(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serverListReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver serverListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result is a serialized list of string maps. "name" fills the spinner, while
            // "url" and "apikey" are used when an entry is selected.
            serverList = (ArrayList<HashMap<String, String>>)intent.getSerializableExtra("result");
            List<String> serverNames = new ArrayList<String>();
            for (HashMap<String, String> server: serverList) {
                serverNames.add(server.get("name"));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, serverNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            serverSpinner.setAdapter(adapter);
        }
    };

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Selection events need an adapter on the spinner, and the adapter is set only after
        // serverList has been assigned.
        HashMap<String, String> server = serverList.get(position);
        urlInput.setText(server.get("url"));
        keyInput.setText(server.get("apikey"));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Clears both fields when the spinner reports no selection.
        urlInput.setText("");
        keyInput.setText("");
    }
}
