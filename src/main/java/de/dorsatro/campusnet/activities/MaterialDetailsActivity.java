/*
 * Shows one course material's subject, description, link and attached file, and downloads or opens
 * that file. onCreate reads the material and folder name from the launching intent and calls
 * updateLocalFile, which sets localFile to the stored path if that file exists, or else to a free
 * name under Downloads/<app name>/<objectName>. Tapping the download row checks storage permission
 * and then calls openFile, which either starts a MaterialDownloadRequest or opens the existing
 * file through a chooser. The download result arrives as a local broadcast at resultReceiver,
 * which refreshes localFile and the views or opens the password dialog. The downloading flag and
 * localFile are shared by all these paths.
 */
package de.dorsatro.campusnet.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dorsatro.campusnet.models.Material;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.GenericFileProvider;
import de.dorsatro.campusnet.utils.ModalPasswordDialog;

import java.io.File;
import java.io.IOException;

import app.background.DiagnosticLog;
import app.network.MaterialDownloadRequest;
import app.network.RequestException;

public class MaterialDetailsActivity extends AppCompatActivity implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * Set by openFile when a request starts and cleared by resultReceiver or onPause; while it is
     * set, openFile returns without doing anything.
     */
    private boolean downloading = false;
    private Material material;
    private String objectName;
    /**
     * Null when the material has no file name or no free name inside the downloads folder was
     * found; openFile then shows an error instead of downloading.
     */
    private File localFile;
    private ImageView downloadIcon;
    private ProgressBar downloadProgress;
    private TextView filePathView;
    /**
     * Stays null until onCreateOptionsMenu runs, and onCreate can call updateLocalFile before
     * that, so every use checks for null.
     */
    private MenuItem deleteMenuItem;

    /**
     * Works only with mounted external storage; a missing file is downloaded, and an existing file
     * is opened by a viewer app picked from its extension.
     */
    private void openFile() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (downloading)
                return;

            if (localFile == null) {
                Toast.makeText(this, getString(R.string.alert_unknown_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // The flag is set before the request so repeated taps are ignored. resultReceiver
            // clears it, on success or failure, and so does onPause.
            if (!localFile.exists()) {
                downloadProgress.setVisibility(View.VISIBLE);
                downloadIcon.setVisibility(View.GONE);
                downloading = true;
                new MaterialDownloadRequest(material, localFile).sendRequest();
            } else {
                // Takes the text after the last dot, lowercased, so ".../Skript.PDF" gives "pdf";
                // with no dot in the path, lastIndexOf returns -1 and the whole lowercased path is
                // looked up.
                String extension = localFile.getAbsolutePath().substring(localFile.getAbsolutePath().lastIndexOf(".") + 1).toLowerCase();
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimeType != null) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri fileURI;
                        // Before Android N a plain file URI is passed; from N on the file is
                        // exposed as a content URI from GenericFileProvider, and the read grant
                        // lets the receiving app open it.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            fileURI = Uri.fromFile(localFile);
                        } else {
                            fileURI = FileProvider.getUriForFile(getApplicationContext(), GenericFileProvider.authority, localFile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        intent.setDataAndType(fileURI, mimeType);
                        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.open_with));
                        // On API level R the resolve check is skipped and the chooser always
                        // starts; on other levels a null result means no installed app handles
                        // this MIME type, so a warning is logged and shown.
                        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.R && intent.resolveActivity(getPackageManager()) == null) {
                            DiagnosticLog.logWarningDetail("MaterialDetailsActivity", "Intent.resolveActivity(PackageManager): Activity cannot be started with the following mime-type: " + mimeType + " and extension: " + extension);
                            Toast.makeText(this, getString(R.string.no_apps_to_open_file_with), Toast.LENGTH_LONG).show();
                        } else {
                            startActivity(chooserIntent);
                        }
                    } catch (Exception e) {
                        // Catches any failure while building the URI or starting the chooser, such
                        // as getUriForFile throwing IllegalArgumentException for a file outside
                        // the provider's configured paths.
                        DiagnosticLog.logInfoDetail("MaterialDetailsActivity", "Error opening file (" + localFile.getAbsolutePath() + "): " + e);
                        Toast.makeText(this, getString(R.string.alert_unknown_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    DiagnosticLog.logInfoDetail("MaterialDetailsActivity", "Unsupported file type: " + extension + " (File: " + localFile.getAbsolutePath() + ")");
                    Toast.makeText(this, getString(R.string.unsupported_file_type), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            DiagnosticLog.logInfoDetail("MaterialDetailsActivity", "No external storage found.");
            Toast.makeText(this, getString(R.string.sd_card_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prefers the material's stored path when that file exists: the path is shown, the download
     * icon hidden and delete offered. Otherwise, including when the stored path is empty, it
     * searches for an unused name and shows the download icon instead.
     */
    private void updateLocalFile() {
        boolean tryAlternativeName = true;
        if (material.pathAndFilename.length() > 0) {
            localFile = new File(material.pathAndFilename);
            if (localFile.exists()) {
                tryAlternativeName = false;
                downloadIcon.setVisibility(View.GONE);
                filePathView.setVisibility(View.VISIBLE);
                filePathView.setText(material.pathAndFilename);
                if (deleteMenuItem != null)
                    deleteMenuItem.setVisible(true);
            } else {
                if (deleteMenuItem != null)
                    deleteMenuItem.setVisible(false);
            }
        }

        if (tryAlternativeName) {
            // find a file name in the downloads folder that is not taken yet
            File alternativeFile = null;
            String alternativeFileName = material.filename;
            File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.app_name));
            // Tries the plain name first and then numbered names; for "Skript.pdf" that is
            // "Skript.pdf", "Skript-1.pdf", "Skript-2.pdf" and so on. A name with no dot, or whose
            // only dot is its first character, gets the suffix at the end, as in "notes-1". The
            // name for round n is built at the end of that round, so the candidate checked in
            // round n+1 carries the suffix n.
            for (int n = 1; n < Integer.MAX_VALUE; n++) {
                alternativeFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.app_name) + "/" + objectName + "/" + alternativeFileName);
                // A filename or objectName that leads out of Downloads/<app name>, for example
                // through "..", ends the search with no file at all.
                if (!isInsideDirectory(baseDir, alternativeFile)) {
                    DiagnosticLog.logInfoDetail("MaterialDetailsActivity", "File name outside of download folder: " + alternativeFileName);
                    alternativeFile = null;
                    break;
                }
                if (!alternativeFile.exists()) {
                    break;
                }
                int i = material.filename.lastIndexOf(".");
                if (i > 0) {
                    alternativeFileName = material.filename.substring(0, i) + "-" + n + material.filename.substring(i);
                } else {
                    alternativeFileName = material.filename + "-" + n;
                }
            }
            // Checks existence again because the loop can also end by reaching its limit while the
            // last name is still taken.
            if (alternativeFile != null && !alternativeFile.exists()) {
                localFile = alternativeFile;
            } else {
                localFile = null;
            }
            downloadIcon.setVisibility(View.VISIBLE);
            filePathView.setVisibility(View.GONE);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The added separator stops a
     * sibling such as ".../App2/x" from matching a base of ".../App". If the path cannot be
     * resolved, the file counts as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only a logout from the password dialog matters here; it closes this screen, and every other
     * result is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ModalPasswordDialog.requestCode && resultCode == ModalPasswordDialog.resultLogout) {
            finish();
        }
    }

    /**
     * Yes deletes the file and re-runs updateLocalFile, which usually picks the freed name in the
     * same folder. That folder (the objectName one) is then removed if it is empty, and after it
     * the app folder if that is empty too. No only closes the dialog.
     */
    public void onClick(DialogInterface dialog, int button) {
        if(button == DialogInterface.BUTTON_POSITIVE) {
            if(localFile.delete()) {
                updateLocalFile();
                // No free name, or a folder not created yet, leaves nothing to remove.
                String[] left = localFile == null ? null : localFile.getParentFile().list();
                if(left != null && left.length == 0) {
                    localFile.getParentFile().delete();
                    if(localFile.getParentFile().getParentFile().listFiles().length == 0 ) {
                        localFile.getParentFile().getParentFile().delete();
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.could_not_delete_file), Toast.LENGTH_SHORT).show();
            }
        } else if(button == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss();
        }
    }

    /**
     * The link row opens material.link in any app that can view it. The download row needs
     * WRITE_EXTERNAL_STORAGE only below API 33; without it the permission is requested with code 0
     * and handled in onRequestPermissionsResult.
     */
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.material_url_layout:
                Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                urlIntent.setData(Uri.parse(material.link));
                startActivity(urlIntent);
                break;
            case R.id.material_download_layout:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openFile();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
                break;
        }
    }

    /**
     * Expects the "material" and "objectName" extras that MaterialListActivity puts on its intent.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_detail);

        Toolbar appToolbar = (Toolbar) findViewById(R.id.toolbar);
        appToolbar.setTitle(R.string.details);
        setSupportActionBar(appToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //get material passed from MaterialListActivity
        material = getIntent().getParcelableExtra("material");
        objectName = getIntent().getStringExtra("objectName");

        TextView materialNameTxt = (TextView) findViewById(R.id.txtMaterialName);
        TextView materialDescTxt = (TextView) findViewById(R.id.txtMaterialDescription);
        TextView materialUrlTxt = (TextView) findViewById(R.id.txtMaterialURL);
        TextView materialFileTxt = (TextView) findViewById(R.id.txtFileName);
        filePathView = (TextView) findViewById(R.id.txtFilePath);
        downloadProgress = (ProgressBar) findViewById(R.id.downloadProgressBar);
        downloadIcon = (ImageView) findViewById(R.id.imgDownloadIcon);

        RelativeLayout materialDescLayout = (RelativeLayout) findViewById(R.id.material_description_layout);
        RelativeLayout materialUrlLayout = (RelativeLayout) findViewById(R.id.material_url_layout);
        materialUrlLayout.setOnClickListener(this);
        RelativeLayout materialDownloadLayout = (RelativeLayout) findViewById(R.id.material_download_layout);
        materialDownloadLayout.setOnClickListener(this);

        materialNameTxt.setText(material.subject);

        String description = material.description;
        if (description != null && description.length() > 0) {
            materialDescLayout.setVisibility(View.VISIBLE);
            materialDescTxt.setText(material.description);
        } else {
            materialDescLayout.setVisibility(View.GONE);
        }

        // link and filename are read with length(), so they must be non-null; an empty value hides
        // the matching row, while description may also be null.
        if (material.link.length() > 0) {
            materialUrlLayout.setVisibility(View.VISIBLE);
            materialUrlTxt.setText(material.link);
        } else {
            materialUrlLayout.setVisibility(View.GONE);
        }

        //set file layout
        if (material.filename.length() > 0) {
            materialDownloadLayout.setVisibility(View.VISIBLE);
            materialFileTxt.setText(material.filename);
            // Runs only when there is a file name, so localFile stays null otherwise and the
            // delete item stays hidden.
            updateLocalFile();
        } else {
            materialDownloadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the delete item's visibility here as well, since updateLocalFile may already have run
     * while the item was still null.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_material_details, menu);
        deleteMenuItem = menu.findItem(R.id.btnDeleteMaterial);
        deleteMenuItem.setVisible(localFile != null && localFile.exists());
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Delete opens a confirmation dialog whose two buttons are handled by onClick(DialogInterface,
     * int). Every item, handled or not, returns true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btnDeleteMaterial:
                AlertDialog.Builder fileDeleteBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);
                fileDeleteBuilder.setMessage(getResources().getString(R.string.confirm_delete_file));
                fileDeleteBuilder.setPositiveButton(getResources().getString(R.string.confirm_yes), this);
                fileDeleteBuilder.setNegativeButton(getResources().getString(R.string.confirm_no), this);
                fileDeleteBuilder.show();
                break;
        }
        return true;
    }

    /**
     * Handles download and login-check broadcasts alike. A failure must carry an errorCode extra,
     * because switching on a null enum throws NullPointerException. Both password error codes open
     * ModalPasswordDialog, and any other error is shown as a toast.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            downloadProgress.setVisibility(View.GONE);
            downloading = false;
            if (intent.getBooleanExtra("success", false)) {
                downloadIcon.setVisibility(View.GONE);
                // Re-reads the stored path or picks the next free name, and sets the icon, path
                // view and delete item to match.
                updateLocalFile();
            } else {
                downloadIcon.setVisibility(View.VISIBLE);
                String errorMessage = intent.getStringExtra("errorMessage");
                RequestException.ErrorCode errorCode = (RequestException.ErrorCode) intent.getSerializableExtra("errorCode");
                switch (errorCode) {
                    case ReenterPassword:
                    case RequirePasswordChange:
                        Intent passwordDialogIntent = new Intent(getApplicationContext(), ModalPasswordDialog.class);
                        passwordDialogIntent.putExtra("message", errorMessage);
                        startActivityForResult(passwordDialogIntent, ModalPasswordDialog.requestCode);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Registration exists only between onResume and onPause, so broadcasts sent while paused never
     * reach this screen. A running download is no longer watched: a later tap opens its file or
     * downloads again.
     */
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        if (downloading) {
            downloading = false;
            downloadProgress.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Code 0 matches the request from onClick. Only a single granted result continues to openFile;
     * a denial, or an empty array from a cancelled request, shows a toast.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFile();
            } else {
                Toast.makeText(this, getString(R.string.alert_read_write_permissions_required), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The same receiver is registered under two filters; the single unregisterReceiver call in
     * onPause removes both.
     */
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("GETEVENTDOWNLOAD"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("LOGINCHECK"));
    }
}
