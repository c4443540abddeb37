/* Stand-in for the system's remote-configuration app and its provider
 * content://com.nearme.romupdate.provider.db/update_list: one row per config (filtername) with the
 * config's version and xml, as the app's ConfigUpdateUtil queries it ("filtername=?"). publish()
 * stores a config as the remote side would after a download, with the next version number, and
 * records nothing else. AppLauncher.setDeviceState registers it. */
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RomUpdateProvider extends ContentProvider {
    public static final String AUTHORITY = "com.nearme.romupdate.provider.db";
    private static final Map<String, Object[]> sConfigs = new ConcurrentHashMap<>();

    /** Stores xml as the newest version of config filtername. */
    public static void publish(String filtername, String xml) {
        Object[] old = sConfigs.get(filtername);
        sConfigs.put(filtername, new Object[] {old == null ? 1 : (int) old[0] + 1, xml});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {"filtername", "version", "xml"};
        MatrixCursor cursor = new MatrixCursor(columns);
        String filtername = args != null && args.length > 0 ? args[0] : null;
        Object[] config = filtername == null ? null : sConfigs.get(filtername);
        if (config != null) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = "version".equals(columns[i]) ? config[0] : "xml".equals(columns[i]) ? config[1] : filtername;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
