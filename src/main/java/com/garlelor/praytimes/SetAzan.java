/*
 * Lets the user choose the sound played for one prayer time, or for all of them, from fixed
 * options, sounds downloaded earlier, an audio file picked from device storage, and a list fetched
 * from a remote server. A SeparatedListAdapter joins two sections: SoundAdapter over csounds and
 * OnlineSoundAdapter over sounds, which getFiles and parseData fill asynchronously after the
 * screen is built. The current choice is kept in selectedfile; row clicks and onActivityResult
 * change it, the adapters read it to draw check marks, and the save menu item writes it to the
 * user settings. DownloadTask stores a remote file in app storage, records it through DataHelper
 * and inserts it as a row, while PlayerTask streams a preview whose dialog can start that
 * download.
 */
package com.garlelor.praytimes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.garlelor.praytimes.utils.DataHelper;
import com.garlelor.praytimes.utils.SeparatedListAdapter;
import com.garlelor.praytimes.utils.TimesScheduler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SetAzan extends Activity
{
	/**
	 * Value of the "time" extra meaning the choice applies to every prayer time; onCreate and the
	 * save action both compare against it.
	 */
	public static int ALL_PRAYER_TIMES = -1;
	/**
	 * Request code for the SelectAzan picker, matched again in onActivityResult.
	 */
	public static int SELECT_FROM_MEMORY = 1;

	/**
	 * Prayer index from the launching intent, defaulting to 0. Being static, it is shared by every
	 * instance of this activity, and the last onCreate to run sets it.
	 */
	private static int time;

	/**
	 * Key of the chosen row: one of "stop", "none", "default", "azan1" to "azan3", or a file path.
	 * "stop" clears the setting when saved.
	 */
	private String selectedfile = "stop";
	/**
	 * Entries parsed from the server response and shown by oadp; parseData only ever appends to
	 * it.
	 */
	private ArrayList<SoundFile> sounds = new ArrayList<>();
	/**
	 * Rows of the saved section in a fixed order: built-in rows, then database rows, then the
	 * "sdcard" row last. DownloadTask relies on that last position when it inserts.
	 */
	private ArrayList<SoundRow> csounds = new ArrayList<>();
	private SoundAdapter sadp;
	private OnlineSoundAdapter oadp;
	private ListView lst;
	private SeparatedListAdapter adapter;
	private ProgressDialog mProgressDialog;
	private DataHelper cdb;

	// Storage Permissions variables
	private static final String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be set before super.onCreate so that the views inflated afterwards use
		// it.
		setTheme(MyApp.getUserSettings().getAppTheme());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_azan);

		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		cdb = new DataHelper(this);

		// The request does not block; onCreate carries on building the list whatever the user
		// answers.
		if (!isPermissionGranted())
		{
			requestPermissions();
		}

		time = getIntent().getIntExtra("time", 0);

		// For all times the general sound is used if it is set; otherwise the per-time string is
		// used. If both are null, selectedfile stays "stop".
		if (time == ALL_PRAYER_TIMES && MyApp.getUserSettings().getAzanSound() != null)
		{
			selectedfile = MyApp.getUserSettings().getAzanSound();
		}
		else
		{
			if (MyApp.getUserSettings().getAzanSoundString(time) != null)
				selectedfile = MyApp.getUserSettings().getAzanSoundString(time);
		}

		lst = (ListView) findViewById(R.id.listView);
		lst.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lst.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only SoundRow items are handled here. Section headers and online SoundFile rows
				// are ignored, because online rows act through their own click listeners.
				if (parent.getItemAtPosition(position) instanceof SoundRow)
				{
					SoundRow sound = (SoundRow) parent.getItemAtPosition(position);

					// The "sdcard" row opens the picker instead of becoming the selection. The
					// picked path comes back through onActivityResult.
					if (sound.file.equalsIgnoreCase("sdcard"))
					{
						MyApp.gaSendEvent("Azan", "Click", "Select From SDCard");
						startActivityForResult(new Intent(getBaseContext(), SelectAzan.class), SELECT_FROM_MEMORY);
					}
					else
					{
						MyApp.gaSendEvent("Azan", "Click", "Select Sound");
						selectedfile = sound.file;
						// Redraws the list so the check mark moves to the newly chosen row.
						adapter.notifyDataSetChanged();
					}
				}
			}
		});

		adapter = new SeparatedListAdapter(this);

		// The keys of these fixed rows are the same ones canDelete refuses, so these rows never
		// show a delete button.
		csounds.add(new SoundRow(getResources().getString(R.string.azan_stop), "stop", R.drawable.ic_alert_stop));
		csounds.add(new SoundRow(getResources().getString(R.string.azan_none), "none", R.drawable.ic_alert_only));
		csounds.add(new SoundRow(getResources().getString(R.string.azan_default), "default", R.drawable.ic_alert_ringtone));

		// Only indices 1 to 3 of this array are used for the built-in sounds.
		String[] azan = getResources().getStringArray(R.array.azan_sound);

		csounds.add(new SoundRow(azan[1], "azan1", R.drawable.ic_alert_sound));
		csounds.add(new SoundRow(azan[2], "azan2", R.drawable.ic_alert_sound));
		csounds.add(new SoundRow(azan[3], "azan3", R.drawable.ic_alert_sound));

		// Downloaded sounds from the database go between the built-in rows and the storage-picker
		// row.
		csounds.addAll(cdb.getSavedAzan());

		// Must remain the last row, because DownloadTask inserts new downloads at csounds.size() -
		// 1.
		csounds.add(new SoundRow(getResources().getString(R.string.azan_sdcard), "sdcard", R.drawable.ic_alert_sdcard));

		sadp = new SoundAdapter(getBaseContext(), csounds);

		adapter.addSection(getResources().getString(R.string.azan_saved), sadp);

		oadp = new OnlineSoundAdapter(this, sounds);
		adapter.addSection(getResources().getString(R.string.azan_download), oadp);

		lst.setAdapter(adapter);

		// Runs after the adapter is attached, so parseData can refresh the list when the response
		// arrives.
		getFiles();
	}

	public void requestPermissions()
	{
		// 23 is the request code. In this call the context is already an Activity, so
		// scanForActivity returns it unchanged.
		ActivityCompat.requestPermissions(scanForActivity(this), permissions, 23);
	}

	public boolean isPermissionGranted()
	{
		// Both read and write access must be granted for this to return true.
		return (PermissionChecker.checkSelfPermission(this, permissions[0]) == PermissionChecker.PERMISSION_GRANTED)
				&& (PermissionChecker.checkSelfPermission(this, permissions[1]) == PermissionChecker.PERMISSION_GRANTED);
	}

	/**
	 * Unwraps nested ContextWrapper layers until an Activity is found. Returns null for a null
	 * context or for a chain with no Activity in it.
	 */
	private static Activity scanForActivity(Context context)
	{
		if (context == null)
			return null;
		else if (context instanceof Activity)
			return (Activity) context;
		else if (context instanceof ContextWrapper)
			return scanForActivity(((ContextWrapper) context).getBaseContext());

		return null;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Accepts only an OK result from the picker and only paths ending in .mp3 or .wav,
		// ignoring case. For example, " /music/Call.MP3 " is stored trimmed as "/music/Call.MP3".
		if (requestCode == SELECT_FROM_MEMORY && resultCode == RESULT_OK)
		{
			if (data.getStringExtra(SelectAzan.EXTRA_SELECTED_FILE) != null)
			{
				String path = data.getStringExtra(SelectAzan.EXTRA_SELECTED_FILE);
				if (path.toLowerCase().endsWith(".mp3") || path.toLowerCase().endsWith(".wav"))
				{
					selectedfile = path.trim();
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns true for .mp3 or .wav paths that do not contain the package string, so a picked
	 * "/storage/a.wav" counts as a storage file. Downloads saved under this app's own folders, and
	 * keys such as "azan1", do not count.
	 */
	private boolean fromSdCard(String selectedfile)
	{
		String path = selectedfile.toLowerCase();
		boolean fromSdcard = false;

		if (!path.contains("com.garlelor.praytimes"))
		{
			fromSdcard = path.endsWith(".mp3") || path.endsWith(".wav");
		}

		return fromSdcard;
	}

	@Override public void onStart()
	{
		super.onStart();
		MyApp.forceRTLIfSupported(this);
		MyApp.gaSendScreenName("Set Azan Screen");
	}

	@Override public void onPause()
	{
		super.onPause();
		MyApp.gaSendClearScreen();
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		setResult(Activity.RESULT_OK);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.set_azan, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			MyApp.gaSendEvent("UX", "Click", "Back");
			finish();
			return true;
		}
		else if (id == R.id.action_save)
		{
			MyApp.gaSendEvent("UX", "Click", "Save Azan");
			// Choosing "stop" removes the sound for this time. For all times it also cancels the
			// scheduled prayer notifications.
			if (selectedfile.equalsIgnoreCase("stop"))
			{
				MyApp.getUserSettings().setAzanSound(time, null);
				if (time == ALL_PRAYER_TIMES)
				{
					TimesScheduler.stopPrayerNotification(this);
				}
			}

			else
				MyApp.getUserSettings().setAzanSound(time, selectedfile);

			// Notifications are turned off after saving when the settings say azan notifications
			// should not be shown.
			if (!MyApp.getUserSettings().showAzanNotification())
			{
				MyApp.getUserSettings().stopNotification();
				TimesScheduler.stopPrayerNotification(this);
			}

			setResult(Activity.RESULT_OK);
			finish();
			return true;
		}
		else if (id == R.id.action_test)
		{
			MyApp.gaSendEvent("UX", "Click", "Test Azan");

			// The key is turned into a Uri by the settings; when no Uri results, the test runs
			// with a null sound.
			if (!selectedfile.equalsIgnoreCase("stop"))
			{
				Uri selectedUri = MyApp.getUserSettings().getAzanSound(selectedfile);
				String selectedSound = null;

				if (selectedUri != null)
					selectedSound = selectedUri.toString();

				TimesScheduler.testPrayerNotification(this, time, selectedSound);
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * One row of the saved section; file holds either a fixed key or the path of a downloaded
	 * file.
	 */
	public static class SoundRow
	{
		public String title;
		public String file;
		public int icon;
		public int selected;

		public SoundRow(String title, String file, int icon)
		{
			super();
			this.title = title;
			this.icon = icon;
			this.file = file;
			this.selected = 0;
		}

		public SoundRow(String title, String file, int icon, int selected)
		{
			super();
			this.title = title;
			this.icon = icon;
			this.file = file;
			this.selected = selected;
		}
	}

	/**
	 * A fresh row view is inflated for every call, and the check mark and delete button are worked
	 * out again from selectedfile each time.
	 */
	private class SoundAdapter extends ArrayAdapter<SoundRow>
	{
		private Context context;
		ArrayList<SoundRow> rows;

		public SoundAdapter(Context context, ArrayList<SoundRow> rows)
		{
			super(context, R.layout.sound_row, rows);
			this.context = context;
			this.rows = rows;
		}

		@Override @SuppressLint({ "ViewHolder", "NewApi" }) public View getView(final int position, View convertView,
				ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.sound_row, parent, false);
			TextView sound = (TextView) rowView.findViewById(R.id.name);
			sound.setText(rows.get(position).title);
			sound.setCompoundDrawablesRelativeWithIntrinsicBounds(rows.get(position).icon, 0, 0, 0);

			rowView.findViewById(R.id.itemclick).setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					// Routes the tap through the ListView's item listener. The offset of one turns
					// this section's index into the list position, so row 0 here is sent as
					// position 1.
					lst.performItemClick(v, position + 1, rows.get(position).hashCode());
				}
			});

			ImageView check = (ImageView) rowView.findViewById(R.id.check);

			// The storage row is checked when the selection is an external audio path. For
			// example, selectedfile "/storage/a.wav" checks the "sdcard" row, because no row has
			// that key.
			if (rows.get(position).file.equalsIgnoreCase(selectedfile) || (rows.get(position).file.equalsIgnoreCase("sdcard") && fromSdCard(selectedfile)))
				check.setImageResource(R.drawable.ic_checked);
			else
				check.setImageResource(R.drawable.ic_unchecked);

			ImageButton btn_delete = (ImageButton) rowView.findViewById(R.id.btn_delete);
			// Only rows outside the fixed keys, which are the downloaded files, get a delete
			// button.
			if (canDelete(rows.get(position).file))
			{
				btn_delete.setVisibility(View.VISIBLE);
				btn_delete.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						deleteAzan(rows.get(position), position);
					}
				});
			}
			else
				btn_delete.setVisibility(View.GONE);

			return rowView;
		}

		@Override public SoundRow getItem(int position)
		{
			return rows.get(position);
		}

		@Override public int getCount()
		{
			return rows.size();
		}
	}

	/**
	 * The superclass gets no list, so getCount and getItem are overridden to read the shared
	 * sounds list directly.
	 */
	@SuppressLint("ViewHolder") public class OnlineSoundAdapter extends ArrayAdapter<SoundFile>
	{
		private Context context;
		private ArrayList<SoundFile> rows = new ArrayList<>();

		public OnlineSoundAdapter(Context context, ArrayList<SoundFile> rows)
		{
			super(context, R.layout.sound_file);

			this.context = context;
			this.rows = rows;
		}

		@Override public int getCount()
		{
			return rows.size();
		}

		@Override public SoundFile getItem(int position)
		{
			return rows.get(position);
		}

		@Override public boolean hasStableIds()
		{
			return false;
		}

		@Override public View getView(final int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.sound_file, parent, false);

			String displayName = rows.get(position).en_name;

			TextView sound = (TextView) rowView.findViewById(R.id.name);

			// An Arabic interface shows the name field; any other language shows en_name.
			if (MyApp.getUserSettings().getLanguage().equalsIgnoreCase("ar"))
				displayName = rows.get(position).name;

			sound.setText(displayName);
			final String name = displayName;

			rowView.findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					// Dialog item 0 is the short version and item 1 the full one. Only index 1
					// uses file; any other choice uses file_short and adds a suffix to both
					// titles.
					final String azantype[] = { getResources().getString(R.string.azan_short),
							getResources().getString(R.string.azan_full) };

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.azan_type).setItems(azantype, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (which == 1)
								downloadFile(rows.get(position).file, name, rows.get(position).en_name);
							else
								downloadFile(rows.get(position).file_short, name.concat(" - تكبير"),
										rows.get(position).en_name.concat(" - Takbeer"));
						}
					});
					builder.show();
				}
			});

			// Tapping the name opens the same short/full choice, but it previews the sound instead
			// of downloading it.
			sound.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					final String azantype[] = { getResources().getString(R.string.azan_short),
							getResources().getString(R.string.azan_full) };

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.azan_type).setItems(azantype, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (which == 1)
								playFile(rows.get(position).file, name, rows.get(position).en_name);
							else
								playFile(rows.get(position).file_short, name.concat(" - تكبير"),
										rows.get(position).en_name.concat(" - Takbeer"));
						}
					});
					builder.show();
				}
			});
			return rowView;
		}
	}

	/**
	 * The seven fixed keys are matched without regard to case; every other value, in practice a
	 * file path, can be deleted.
	 */
	private boolean canDelete(String file)
	{
		if (file.equalsIgnoreCase("stop"))
			return false;
		else if (file.equalsIgnoreCase("none"))
			return false;
		else if (file.equalsIgnoreCase("default"))
			return false;
		else if (file.equalsIgnoreCase("azan1"))
			return false;
		else if (file.equalsIgnoreCase("azan2"))
			return false;
		else if (file.equalsIgnoreCase("azan3"))
			return false;
		else if (file.equalsIgnoreCase("sdcard"))
			return false;
		else
			return true;
	}

	private void deleteAzan(final SoundRow sfile, final int index)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete);
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The database entry and the list row are removed only when the file itself was
				// deleted; if deletion fails, nothing changes.
				File f = new File(sfile.file);
				if (f.delete())
				{
					cdb.deleteSound(sfile.file);
					csounds.remove(index);
					adapter.notifyDataSetChanged();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Do nothing.
			}
		});

		builder.show();
	}

	private void getFiles()
	{
		AsyncHttpClient client = new AsyncHttpClient();
		// The failure and finish handlers do nothing, so on a network error the download section
		// simply stays empty.
		client.get("http://azan-sounds.example/apps/get/athan", new TextHttpResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
			}

			@Override public void onSuccess(int statusCode, Header[] headers, String responseString)
			{
				// An empty body is skipped without parsing.
				if (statusCode == 200 && responseString.length() != 0)
				{
					parseData(responseString);
				}
			}

			@Override public void onFinish()
			{

			}
		});
	}

	private void parseData(String jsonString)
	{
		final Gson gson = new Gson();
		ArrayList<SoundFile> soundFiles;

		try
		{
			// Gson maps a JSON array of objects with the fields name, en_name, file and file_short
			// onto SoundFile.
			soundFiles = gson.fromJson(jsonString, new TypeToken<ArrayList<SoundFile>>()
			{
			}.getType());

			for (SoundFile file : soundFiles)
			{
				sounds.add(file);
			}

			adapter.notifyDataSetChanged();
		}
		catch (JsonSyntaxException e)
		{
			// malformed response: keep the list as it is
		}
	}

	/**
	 * One remote entry: file is the address of the full version and file_short that of the short
	 * version.
	 */
	public class SoundFile
	{
		public String name;
		public String en_name;
		public String file;
		public String file_short;

		public SoundFile(String name, String en_name, String file, String file_short)
		{
			this.name = name;
			this.en_name = en_name;
			this.file = file;
			this.file_short = file_short;
		}
	}

	public void downloadFile(String url, String title, String title_en)
	{
		// The dialog is kept in a field because DownloadTask shows, updates and dismisses it. A
		// newer download replaces the reference.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.azan_downloading));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);

		// execute this when the downloader must be fired
		final DownloadTask downloadTask = new DownloadTask(this);
		// Adding the cancel listener after execute is fine: a cancel can only come from user
		// input, which this thread handles after downloadFile returns.
		downloadTask.execute(url, title, title_en);

		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override public void onCancel(DialogInterface dialog)
			{
				// will cancel the task.
				downloadTask.cancel(true);
			}
		});

	}

	/**
	 * Takes url, title and English title as parameters. It returns null on success or when
	 * cancelled, and otherwise an error text that onPostExecute shows.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String>
	{

		private Context context;
		private String filetitle = null;
		private String filetitle_en = null;
		private String filepath = null;

		public DownloadTask(Context context)
		{
			this.context = context;
		}

		@Override protected String doInBackground(String... sUrl)
		{
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try
			{
				URL url = new URL(sUrl[0]);
				filetitle = sUrl[1];
				filetitle_en = sUrl[2];

				// The saved name is the last path segment; for example, ".../sounds/a1.mp3" is
				// saved as "a1.mp3".
				String fn[] = sUrl[0].split("\\/");
				String filename = fn[fn.length - 1];

				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					return "Server returned HTTP " + connection.getResponseCode();
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();

				File outputFolder;

				// Uses the app's external "sounds" folder when storage is mounted, and the
				// internal files folder otherwise.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					outputFolder = this.context.getExternalFilesDir("sounds");
				else
					outputFolder = this.context.getFilesDir();

				if (outputFolder != null && !outputFolder.exists()) // if folder not exists
				{
					outputFolder.mkdirs(); // create folder
				}

				// A download whose URL ends in the same name overwrites the earlier file.
				filepath = outputFolder.getPath() + "/" + filename;

				output = new FileOutputStream(filepath);

				byte data[] = new byte[4096];

				long total = 0;
				int count;
				// Progress is reported as a percentage of the declared length; for example, 2,048
				// bytes read of 8,192 publishes 25.
				while ((count = input.read(data)) != -1)
				{
					// allow canceling with back button
					if (isCancelled())
					{
						// Returning after a cancel means onPostExecute is not called, so the
						// partial file is never recorded in the database or the list.
						input.close();
						return null;
					}
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			}
			catch (Exception e)
			{
				// Any failure, including a bad URL or a storage error, becomes the message shown
				// in the toast.
				return e.toString();
			}
			finally
			{
				// Closes the output first and then the input; close errors are ignored so the
				// connection is still disconnected.
				try
				{
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				}
				catch (IOException ignored)
				{
				}

				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		@Override protected void onPreExecute()
		{
			super.onPreExecute();
			mProgressDialog.show();
		}

		@Override protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
			// if we get here, length is known, now set indeterminate to false
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(progress[0]);
		}

		@Override protected void onPostExecute(String result)
		{
			mProgressDialog.dismiss();
			if (result != null)
				Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
			else
			{
				// Recording the file in the database makes it appear again the next time this
				// screen opens; the title shown depends on the language.
				cdb.saveSound(filetitle, filetitle_en, filepath);

				String title = filetitle_en;

				if (MyApp.getUserSettings().getLanguage().equalsIgnoreCase("ar"))
					title = filetitle;

				// Insert the Azan before the last static item (SD card) in the list
				csounds.add(csounds.size() - 1, new SoundRow(title, filepath, R.drawable.ic_alert_sound));
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void playFile(String url, String title, String title_en)
	{
		final PlayerTask player = new PlayerTask(this, url, title, title_en);
		player.execute();
	}

	/**
	 * The constructor builds the player and shows the dialog on the calling thread. doInBackground
	 * only sets the source and prepares it, the prepared listener starts playback, and buffering
	 * updates drive the dialog's progress bar.
	 */
	private class PlayerTask extends AsyncTask<String, Integer, String>
	{
		private String url = null;
		private MediaPlayer mMediaPlayer = null;
		ProgressDialog prgDialog;

		public PlayerTask(Context context, String url, final String title, final String title_en)
		{
			this.url = url;
			prgDialog = new ProgressDialog(context);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override public void onPrepared(MediaPlayer mp)
				{
					mMediaPlayer.start();
				}
			});

			mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
			{
				@Override public void onBufferingUpdate(MediaPlayer mp, int percent)
				{
					prgDialog.setProgress(percent);
				}
			});

			prgDialog.setTitle(R.string.file_prev);
			prgDialog.setCancelable(false);
			prgDialog.setMessage(title);
			prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			prgDialog.setMax(100);
			prgDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.azan_download),
					new DialogInterface.OnClickListener()
					{
						// Playback stops and the player is released before the same URL and titles
						// are passed to downloadFile.
						@Override public void onClick(DialogInterface dialog, int which)
						{
							mMediaPlayer.stop();
							mMediaPlayer.release();
							downloadFile(url, title, title_en);
						}
					});

			prgDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener()
					{
						// Stops and releases the player and marks the task as cancelled; the
						// dialog button closes the dialog.
						@Override public void onClick(DialogInterface dialog, int which)
						{
							mMediaPlayer.stop();
							mMediaPlayer.release();
							cancel(true);
						}
					});

			prgDialog.show();
		}

		@Override protected String doInBackground(String... sUrl)
		{
			try
			{
				// Errors are swallowed, so if preparing fails nothing plays and the dialog stays
				// open until one of its buttons is pressed.
				mMediaPlayer.setDataSource(url);
				mMediaPlayer.prepare();
			}
			catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e2)
			{
			}
			return null;
		}
	}
}
