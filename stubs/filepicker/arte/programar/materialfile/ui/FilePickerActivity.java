/*
 * Stand-in for the MaterialFilePicker library's picker screen (see MaterialFilePicker): the current folder's
 * entries, sorted, folders first, with ".." up to the root. A folder opens; a file is the result, its path in the
 * "result_file_path" extra.
 */
package arte.programar.materialfile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FilePickerActivity extends Activity {
    public static final String ARG_TITLE = "arg_title";
    public static final String ARG_ROOT_PATH = "arg_root_path";
    public static final String ARG_PATH = "arg_path";
    public static final String RESULT_FILE_PATH = "result_file_path";
    private static final String UP = "..";
    private File mRoot;
    private ListView mList;
    private final List<File> mEntries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(ARG_TITLE));
        mRoot = new File(getIntent().getStringExtra(ARG_ROOT_PATH));
        mList = new ListView(this);
        mList.setOnItemClickListener((parent, view, position, id) -> open(mEntries.get(position)));
        setContentView(mList);
        show(new File(getIntent().getStringExtra(ARG_PATH)));
    }

    private void show(File folder) {
        mEntries.clear();
        List<String> names = new ArrayList<>();
        if (!folder.equals(mRoot) && folder.getParentFile() != null) {
            mEntries.add(folder.getParentFile());
            names.add(UP);
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, Comparator.comparing((File file) -> !file.isDirectory()).thenComparing(File::getName));
            for (File file : files) {
                mEntries.add(file);
                names.add(file.getName());
            }
        }
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private void open(File entry) {
        if (entry.isDirectory()) {
            show(entry);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, entry.getAbsolutePath()));
        finish();
    }
}
