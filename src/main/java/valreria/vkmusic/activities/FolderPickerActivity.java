/*
 * Full-screen picker that lets the user walk the directory tree and return one folder path to the
 * caller. The list shows only subdirectories of the current directory, sorted by name, with a
 * fixed "../" header row that moves up one level. onResume and every navigation step call
 * refreshFilesList, which refills the shared list and tells the adapter to redraw. OK returns the
 * current directory in the result intent under EXTRA_FILE_PATH; a dialog can create a new folder
 * inside it. The back key climbs toward the root before it closes the screen.
 */
package valreria.vkmusic.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import valreria.vkmusic.R;
import valreria.vkmusic.common.Extension;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderPickerActivity extends ListActivity {

    /**
     * Same key serves for the starting directory passed in and for the chosen path sent back.
     */
    public static final String EXTRA_FILE_PATH = "file_path";

    //Default initial dir
    private static final String DEFAULT_INITIAL_DIRECTORY = "/";

    /**
     * Current directory; every navigation step replaces it and then refreshes the list.
     */
    protected File mDirectory;
    /**
     * This list is the same object the adapter holds, so changing it and calling
     * notifyDataSetChanged is enough to redraw.
     */
    protected ArrayList<File> mFiles;
    protected FolderPickerListAdapter mAdapter;

    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.folder_picker);
        pathView = (TextView)findViewById(R.id.friend_search_path_text);

        //Set the variables
        mDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
        mFiles = new ArrayList<File>();
        mAdapter = new FolderPickerListAdapter(this, mFiles);

        //Set the Up directory
        View upDirectoryButton = this.getLayoutInflater().inflate(R.layout.folder_picker_item, null);
        TextView text = (TextView) upDirectoryButton.findViewById(R.id.folder_item_text);
        text.setText("../");
        upDirectoryButton.setClickable(true);
        upDirectoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the root has no parent, so the header does nothing there.
                if (mDirectory.getParentFile() == null) { return; }
                else { goToParentDir(); }
            }
        });
        // The header is added before setListAdapter, the order older ListView versions require.
        getListView().addHeaderView(upDirectoryButton);
        //Set the adapter
        setListAdapter(mAdapter);

        //See if the client has passed a file_path
        if (getIntent().hasExtra(EXTRA_FILE_PATH)) {
            mDirectory = new File(getIntent().getStringExtra(EXTRA_FILE_PATH));
        }
        
        Button okButton = (Button)findViewById(R.id.folder_choose_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // The result is the directory being viewed, not a list item, so the user picks a
                // folder by entering it and pressing OK.
                intent.putExtra(EXTRA_FILE_PATH, mDirectory.getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
        	}
        });
        
        
        Button cancelButton = (Button)findViewById(R.id.folder_choose_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
        	}
        });
        
        
        Button newdirButton = (Button)findViewById(R.id.folder_create_dir);
        newdirButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	LayoutInflater factory = LayoutInflater.from(FolderPickerActivity.this);
                final View textEntryView = factory.inflate(R.layout.enter_folder_name, null);
                new AlertDialog.Builder(FolderPickerActivity.this)
                .setIcon(R.drawable.new_folder)
                .setTitle(Extension.getResource(FolderPickerActivity.this, R.string.enterfoldername))
                .setView(textEntryView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	EditText newtext = (EditText)textEntryView.findViewById(R.id.folder_text);
                    	String newpath = newtext.getText().toString();
                    	// An empty name creates nothing; mkdirs also creates missing parents, so
                    	// "a/b" makes both levels.
                    	if(!TextUtils.isEmpty(newpath))
                    	{
                    		File f = new File(mDirectory.getAbsolutePath() + File.separator + newpath);
                    		if(!f.exists())
                    			f.mkdirs();
                    	}
                    	// Runs even when nothing was created, so the list always matches the
                    	// directory after the dialog.
                    	refreshFilesList();
                    }
                })
                .setNegativeButton(Extension.getResource(FolderPickerActivity.this, R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create().show();
        	}
        });
    }

    @Override
    protected void onResume() {
    	// Refreshing on each resume picks up folders created or removed while the screen was
    	// hidden.
    	refreshFilesList();
        super.onResume();
    }

    /**
     * Keeps only subdirectories; when listFiles returns null, for instance on an unreadable
     * directory, the list stays empty and the path is still shown.
     */
    protected void refreshFilesList()
    {
        //Clear the files
        mFiles.clear();

        //Get the directories in the current directory
        File[] files = mDirectory.listFiles();
        if (files != null && files.length > 0)
        {
            for (File f : files)
            {
                if (f.isDirectory())
                {
                    mFiles.add(f);
                }
            }
            //Sort the files
            Collections.sort(mFiles, new FileComparator());
        }
        mAdapter.notifyDataSetChanged();
        pathView.setText(mDirectory.getAbsolutePath());
    }

    /**
     * Back climbs one level at a time and only closes the screen once the root, which has no
     * parent, is reached.
     */
    public void onBackPressed() {
        if (null != mDirectory.getParentFile())
            goToParentDir();
        else
            super.onBackPressed();
    }

    private void goToParentDir() {
        mDirectory = mDirectory.getParentFile();
        refreshFilesList();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // getItemAtPosition counts the header row, so position 1 maps to mFiles index 0.
        File newFile = (File)l.getItemAtPosition(position);

        //If the user has clicked on a directory, navigate to it.
        if (newFile.isDirectory()) {
            mDirectory = newFile;
            refreshFilesList();
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Orders directories before files, then by name ignoring case, e.g. "Alarms" before "music".
     * Since the list holds only directories, the name comparison decides the order here.
     */
    private class FileComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            if (f1 == f2) { return 0; }
            if (f1.isDirectory() && f2.isFile()) {
                //Show directories above files
                return -1;
            }
            if (f1.isFile() && f2.isDirectory()) {
                //Show directories above files
                return 1;
            }
            //Sort alphabetically, ignoring case, for files or directories
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }

    /**
     * Adapter over the activity's mFiles list; an item's id is its position in that list.
     */
    private class FolderPickerListAdapter extends BaseAdapter {
        private Context context;
        private List<File> mObjects;

        public FolderPickerListAdapter(Context context, List<File> objects) {
            this.mObjects = objects;
            this.context = context;
        }

        @Override
        public int getCount() {
            return mObjects.size();
        }

        @Override
        public Object getItem(int position) {
            return mObjects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are inflated once and tagged with a holder that caches the TextView;
            // recycled rows reuse the holder and only get new text.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.folder_picker_item, null);
                ViewHolder holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.folder_item_text);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            File object = mObjects.get(position);
            //Set the text
            holder.text.setText(object.getName());
            return convertView;
        }

        private class ViewHolder {
            public TextView text;
        }
    }
}
