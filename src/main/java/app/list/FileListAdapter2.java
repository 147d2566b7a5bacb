/*
 * Renders each row of a file picker list from AudioFileInfo entries. It reuses or inflates the
 * file_list_item layout, sets the name text and colour, then picks an icon and player visibility
 * depending on whether the entry is a file with an audio extension. Audio names starting with
 * "PTT-20" are rebuilt as HTML so that month and day get their own colours and the four characters
 * before the extension are underlined. Any failure in that path is reported to Crashlytics, and
 * the plain name set earlier stays on screen.
 */
package app.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.List;

import net.valbenor.sounds.R;
import storage.AudioFileInfo;

public class FileListAdapter2 extends ArrayAdapter<AudioFileInfo>
{

	Activity activity;
	List<AudioFileInfo> files;
	String folderName = "Whatsapp Voice Notes";

	public FileListAdapter2(Activity activity, ArrayList<AudioFileInfo> list)
	{
		super(activity, R.layout.file_list_item, android.R.id.text1, list);
		// Stores the list of files from the adapter constructor argument.
		this.activity = activity;
		files = list;
	}

	@Override
	@SuppressLint("SetTextI18n")
	public View getView(int position, View convertview, ViewGroup parent)
	{
		View view = convertview;

		// Only a null convertview is inflated; a recycled row keeps its old icon, text and player
		// visibility, so every branch below must set each of them again.
		if (convertview == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.file_list_item, parent, false);
		}
		AudioFileInfo file = files.get(position);

		IconTextView imageView = view.findViewById(R.id.file_picker_image);
		TextView textView = view.findViewById(R.id.file_picker_text);
		textView.setSingleLine(true);
		textView.setText(file.getName());
		ColorStateList textColor = activity.getResources().getColorStateList(R.color.fileselector_font);
		textView.setTextColor(textColor);
		// The typeface is reset on every bind so a recycled row does not keep another style.
		textView.setTypeface(null, Typeface.NORMAL);

		LinearLayout playerLayout = view.findViewById(R.id.reproductor_layout);
		String filename = file.getName();

		// The audio test is a case-sensitive suffix match, so a name ending in ".MP3" falls
		// through to the generic file branch.
		if (file.isFile() && (filename.endsWith(".opus") || filename.endsWith(".mp3") || filename.endsWith(".m4a") || filename.endsWith(".wav")))
		{
			imageView.setText("{fa-headphones}");
			playerLayout.setVisibility(View.VISIBLE);

			try
			{
				if (filename.startsWith("PTT-20"))
				{
					// Highlights month and day of the voice note's date and underlines its sequence number.
					String part1 = filename.substring(0, 4);            // PTT-
					String part2 = filename.substring(4, 8);            // YYYY
					String part3 = filename.substring(8, 10);
					String month = "<font color=" + activity.getResources().getColor(R.color.date_filepicker_month) + ">" + part3 + "</font>";              // MM
					String part4 = filename.substring(10, 12);
					String day = "<font color=" + activity.getResources().getColor(R.color.date_filepicker_day) + ">" + part4 + "</font>";                // DD
					// Worked example for "PTT-20230415-WA0012.opus": part2 "2023", part3 "04",
					// part4 "15", part5 "-WA", part6 "0012", part7 ".", giving PTT-2023, coloured
					// 04 and 15, -WA, underlined 0012, then ".opus".
					String part5 = filename.substring(12, 15);
					String part6 = filename.substring(15, 19);
					String part7 = filename.substring(19, 20);
					String part8 = "";
					// When the character at index 19 is not a dot, the name is left unchanged; a
					// name shorter than 20 characters makes substring throw, which lands in the
					// catch block.
					if (part7.equalsIgnoreCase("."))
					{
						part6 = "<u>" + part6 + "</u>";
						int dotPosition = filename.lastIndexOf("."); // Encuentra la posición del punto
						part8 = filename.substring(dotPosition); // Extrae todo lo posterior al punto
						filename = part1 + part2 + month + day + part5 + part6 + part8;
					}

				}
				// The name is parsed as HTML whether or not it was rebuilt above.
				textView.setText(Html.fromHtml(filename));
			}
			catch (Exception ex)
			{
				// The unmodified name is attached as a custom key before the exception is
				// recorded, so the report shows which name failed.
				FirebaseCrashlytics.getInstance().setCustomKey("exception", "File name: " + file.getName());
				FirebaseCrashlytics.getInstance().recordException(new Exception("Error processing Whatsapp filename"));
			}
		}
		else
		{
			if (file.isFile())
			{
				// Replaces icon with the file icon.
				imageView.setText("{fa-file}");
				playerLayout.setVisibility(View.GONE);
			}
			else
			{
				// Replaces icon with the folder icon.
				imageView.setText("{fa-folder}");
				playerLayout.setVisibility(View.GONE);
			}
		}
		return view;
	}
}
