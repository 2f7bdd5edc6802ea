/*
 * Imports a .sks config, either from a file another app opens with this activity or from a file
 * picked in a storage browser. The file's text is copied into the app's Config.json, and the app's
 * launch activity is then restarted. onCreate refuses while the tunnel is connected and imports at
 * once for file or content URIs. Otherwise it asks for storage permission before listing.
 * loadDirectory, canNavigateUp and onBackPressed share currentPath, startPath and parentDirectory
 * to decide where "../" leads. The current and start paths survive recreation through the saved
 * state.
 */
package com.velvatix.tunnel.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatix.tunnel.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tunnel.VpnManager;

import ui.ItemListAdapter;

public class ConfigImportFileActivity extends BaseActivity implements ItemListAdapter.Listener {
    /**
     * Read once when the class loads; the default folder list is built from it.
     */
    private static final String externalRootPath = Environment.getExternalStorageDirectory().toString();
    
    /**
     * First folder opened from the default list; going up from it returns to the default list, not
     * to its real parent.
     */
    private String startPath;
    private String currentPath;
    /**
     * Target of "../". loadDefaultDirectories clears it, and loadDirectory sets it only below the
     * start path. After going back up to the start path it still points at the start path itself,
     * which canNavigateUp then rejects.
     */
    private File parentDirectory;
    private ItemListAdapter adapter;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private List items;
    /**
     * Collected apart from folders, so every .sks file is listed after all folders.
     */
    private List sksFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Importing is refused while the tunnel is connected; the screen closes with an error
        // message.
        if (VpnManager.isConnected()) {
            Toast.makeText(this, R.string.error_tunnel_service_execution, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        Intent intent = getIntent();
        String scheme = intent.getScheme();
        // A file or content URI means another app opened a file with this activity. It is imported
        // without showing the browser.
        if (scheme != null && (scheme.equals("file") || scheme.equals("content"))) {
            importConfig(intent.getData());
            finish();
            return;
        }
        
        setFinishOnTouchOutside(false);
        setupToolbar();
        
        // From Android 6 the permission is asked at run time. Listing then waits for
        // onRequestPermissionsResult, which loads the default list if access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermission()) {
            requestStoragePermission();
            return;
        }
        
        // After recreation the saved folder is reloaded. A saved null currentPath makes
        // loadDirectory fall back to the default list.
        if (savedInstanceState != null) {
            currentPath = savedInstanceState.getString("restoreCurrentPath");
            startPath = savedInstanceState.getString("restoreStartPath");
            loadDirectory(currentPath);
        } else {
            loadDefaultDirectories();
        }
    }

    private void setupToolbar() {
        setContentView(R.layout.activity_config_import);
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onItemClick(String path) {
        // "../" and folders are browsed; any other entry is a listed .sks file.
        if (path.equals("../") || new File(path).isDirectory()) {
            loadDirectory(path);
        } else {
            importConfig(Uri.fromFile(new File(path)));
        }
    }

    /**
     * Lists the storage root, its Download folder and an Atxtunnel folder, each only if it exists,
     * is visible, readable and a folder. It also clears all navigation state, so the next folder
     * picked becomes the start path.
     */
    private void loadDefaultDirectories() {
        items = new ArrayList();
        sksFiles = new ArrayList();
        currentPath = null;
        startPath = null;
        parentDirectory = null;
        
        String downloadPath = externalRootPath + "/Download";
        String atxTunnelPath = externalRootPath + "/Atxtunnel";
        String[] defaultDirs = {externalRootPath, downloadPath, atxTunnelPath};
        
        for (String path : defaultDirs) {
            File dir = new File(path);
            if (dir.exists() && !dir.isHidden() && dir.canRead() && dir.isDirectory()) {
                // The root row gets a null name, left to the adapter to show; the others show
                // their folder name.
                String displayName = path.equals(externalRootPath) ? null : dir.getName();
                items.add(new ItemListAdapter.SortableItem(displayName, dir.getPath(), getString(R.string.dir_name)));
            }
        }
        
        items.addAll(sksFiles);
        adapter = new ItemListAdapter(this, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * True only when a readable parent is known and differs from the folder shown.
     */
    private boolean canNavigateUp() {
        return parentDirectory != null && parentDirectory.canRead() 
            && !parentDirectory.getPath().equals(currentPath);
    }

    private void loadDirectory(String path) {
        // A null path or "../" means go up: to the parent if allowed, otherwise back to the
        // default list. For example, "../" at the start path reaches the default list.
        if (path == null || path.equals("../")) {
            if (parentDirectory != null && canNavigateUp()) {
                path = parentDirectory.getPath();
            } else {
                loadDefaultDirectories();
                return;
            }
        }

        items = new ArrayList();
        sksFiles = new ArrayList();
        
        // currentPath is null only right after the default list, so the first folder opened from
        // it becomes startPath.
        if (currentPath == null) {
            startPath = path;
        }
        currentPath = path;
        
        if (toolbar != null) {
            toolbar.setSubtitle(path);
        }

        File currentDir = new File(path);
        // The start path never records a parent, so browsing can't climb above where it began.
        if (currentDir.getParentFile() != null && !currentPath.equals(startPath)) {
            parentDirectory = currentDir.getParentFile();
        }
        
        File[] files = currentDir.listFiles();
        // listFiles returns null when the folder cannot be listed; it then shows as empty.
        for (File file : files != null ? files : new File[0]) {
            // Hidden and unreadable entries are skipped; among files only those with the extension
            // "sks" are listed.
            if (file.isHidden() || !file.canRead()) {
                continue;
            }
            if (file.isDirectory()) {
                items.add(new ItemListAdapter.SortableItem(file.getName(), file.getPath(), getString(R.string.dir_name)));
            } else {
                // Takes the text after the last dot of the full path. For example,
                // /sdcard/Download/a.sks gives "sks". If the only dot is in a folder name, the
                // tail contains a slash and never equals "sks".
                String extension = getFileExtension(file);
                if (extension != null && extension.equals("sks")) {
                    // The detail text is the last-modified date and time in the device's locale
                    // formats.
                    String dateString = String.format("%s %s",
                        DateFormat.getDateFormat(this).format(file.lastModified()),
                        DateFormat.getTimeFormat(this).format(file.lastModified()));
                    sksFiles.add(new ItemListAdapter.SortableItem(file.getName(), file.getPath(), dateString));
                }
            }
        }
        
        // Folders and files are sorted apart using SortableItem's own ordering, then the files are
        // appended.
        Collections.sort(items);
        Collections.sort(sksFiles);
        items.addAll(sksFiles);
        
        // entry for going one level up
        if (canNavigateUp() || currentPath.equals(startPath)) {
            // At the start path this row leads back to the default list; below it, the row leads
            // to the parent folder.
            items.add(0, new ItemListAdapter.SortableItem("...", "../", "Pasta"));
        }
        
        adapter = new ItemListAdapter(this, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    public String getFileExtension(File file) {
        String absolutePath = file.getAbsolutePath();
        return absolutePath.contains(".") ? 
            absolutePath.substring(absolutePath.lastIndexOf(".") + 1) : "";
    }

    /**
     * Overwrites Config.json in app-private storage with the text read from the URI. It then
     * starts the launch activity with CLEAR_TOP and closes. Only an IOException shows the
     * incompatible-file message.
     */
    private void importConfig(Uri uri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            String configContent = readStream(inputStream);
            OutputStream outputStream = new FileOutputStream(new File(getFilesDir(), "Config.json"));
            // getBytes uses the platform default charset.
            outputStream.write(configContent.getBytes());
            outputStream.flush();
            outputStream.close();
            
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_file_config_incompatible, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a newline after each line, so CRLF input becomes LF and a final newline is always
     * present; "a\r\nb" gives "a\nb\n".
     */
    private String readStream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        String line;
        
        while ((line = reader.readLine()) != null) {
            result.append(line).append("\n");
        }
        
        reader.close();
        return result.toString();
    }

    /**
     * Storage access is judged by the write permission alone.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") 
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * After an earlier denial, a dialog explains first: OK asks again, while Cancel or dismissing
     * closes the browser. Otherwise the system prompt appears directly. Request code 1 is matched
     * in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            new AlertDialog.Builder(this)
                .setMessage(R.string.message_permission_request)
                .setOnCancelListener(dialog -> onRationaleCancelled(dialog))
                .setPositiveButton(R.string.ok, (dialog, which) -> onRationaleConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onRationaleDismissed(dialog, which))
                .show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        }
    }

    private void onRationaleConfirmed(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        dialog.dismiss();
    }

    private void onRationaleDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void onRationaleCancelled(DialogInterface dialog) {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can reload the same folder; both are null while the default list is
        // shown.
        outState.putString("restoreCurrentPath", currentPath);
        outState.putString("restoreStartPath", startPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back mirrors the "..." row: it goes up while a parent or the default list is reachable.
        // It leaves the screen only from the default list, where currentPath is null.
        if (canNavigateUp() || (currentPath != null && currentPath.equals(startPath))) {
            loadDirectory("../");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadDefaultDirectories();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // A denial asks again with the rationale dialog; one for good (no rationale to
                // show) closes the browser, since asking again would be refused at once.
                requestStoragePermission();
            } else {
                finish();
            }
        }
    }
}
