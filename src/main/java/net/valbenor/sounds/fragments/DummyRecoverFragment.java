/*
 * Builds a fixed, non-interactive preview of a recovered chat. The layout's container gets a
 * translucent background. Rows are inflated from the image, message, video and file item layouts
 * and filled with bundled drawables and fixed text. A set selection of them is then added to the
 * container in order. Nothing is loaded from storage, and the rows get no listeners.
 */
package net.valbenor.sounds.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.joanzapata.iconify.widget.IconTextView;

import net.valbenor.sounds.R;

public class DummyRecoverFragment extends Fragment {

	public static DummyRecoverFragment newInstance() {
		DummyRecoverFragment fragment = new DummyRecoverFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		ScrollView rootView = (ScrollView) inflater.inflate(R.layout.fragment_dummy_recover, container, false);
		// Background alpha runs from 0 to 255, so 80 leaves the container background about a third
		// opaque.
		rootView.findViewById(R.id.dummy_adapter).getBackground().setAlpha(80);
		LinearLayout listView = rootView.findViewById(R.id.dummy_adapter);

		LinearLayoutCompat imageItem;
		ImageView imageView;

		// Each row is inflated with container as the parent for its layout parameters but is not
		// attached. Only the rows passed to addView at the end appear.
		LinearLayoutCompat firstImageItem = (LinearLayoutCompat) inflater.inflate(R.layout.recover_image_item, container, false);
		imageView = firstImageItem.findViewById(R.id.image_preview);
		imageView.setImageResource(R.drawable.dummy1);

		imageItem = (LinearLayoutCompat) inflater.inflate(R.layout.recover_image_item, container, false);
		imageView = imageItem.findViewById(R.id.image_preview);
		imageView.setImageResource(R.drawable.dummy2);

		LinearLayoutCompat thirdImageItem = (LinearLayoutCompat) inflater.inflate(R.layout.recover_image_item, container, false);
		imageView = thirdImageItem.findViewById(R.id.image_preview);
		imageView.setImageResource(R.drawable.dummy4);

		LinearLayoutCompat messageItem;

		TextView title;
		TextView message;

		LinearLayoutCompat firstMessageItem = (LinearLayoutCompat) inflater.inflate(R.layout.recover_message_item, container, false);
		title = firstMessageItem.findViewById(R.id.message_title);
		message = firstMessageItem.findViewById(R.id.message_text);
		title.setText("Alex");
		message.setText("Hey \uD83D\uDC99");

		messageItem = (LinearLayoutCompat) inflater.inflate(R.layout.recover_message_item, container, false);
		title = messageItem.findViewById(R.id.message_title);
		message = messageItem.findViewById(R.id.message_text);
		title.setText("Alex");
		message.setText("\uD83D\uDC40");

		LinearLayoutCompat thirdMessageItem = (LinearLayoutCompat) inflater.inflate(R.layout.recover_message_item, container, false);
		title = thirdMessageItem.findViewById(R.id.message_title);
		message = thirdMessageItem.findViewById(R.id.message_text);
		title.setText("Alex");
		message.setText("Oops");

		LinearLayoutCompat fourthMessageItem = (LinearLayoutCompat) inflater.inflate(R.layout.recover_message_item, container, false);
		title = fourthMessageItem.findViewById(R.id.message_title);
		message = fourthMessageItem.findViewById(R.id.message_text);
		title.setText("Alex");
		message.setText("Sorry");

		RelativeLayout firstVideoItem = (RelativeLayout) inflater.inflate(R.layout.recover_video_item, container, false);
		imageView = firstVideoItem.findViewById(R.id.video_preview);
		imageView.setImageResource(R.drawable.dummy2);

		RelativeLayout secondVideoItem = (RelativeLayout) inflater.inflate(R.layout.recover_video_item, container, false);
		imageView = secondVideoItem.findViewById(R.id.video_preview);
		imageView.setImageResource(R.drawable.dummy5);

		LinearLayout fileItem;
		fileItem = (LinearLayout) inflater.inflate(R.layout.file_list_item, container, false);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)fileItem.getLayoutParams();
		// Converts 7 dp to pixels, rounding half up. At density 2.0 this is 7*2+0.5 = 14.5, cast
		// to 14 px; at density 1.5 it gives 11 px.
		int marginPx = (int) (7 * this.getResources().getDisplayMetrics().density + 0.5f);
		// Keeps the left and right margins from the layout and replaces top and bottom with that
		// value, spacing the file row from its neighbours.
		params.setMargins(params.leftMargin, marginPx, params.rightMargin, marginPx);
		fileItem.setLayoutParams(params);
		IconTextView imageIcon = fileItem.findViewById(R.id.file_picker_image);
		// The brace syntax is rendered by IconTextView as a font icon, and the label beside it is
		// left empty.
		imageIcon.setText("{fa-headphones}");
		TextView text = fileItem.findViewById(R.id.file_picker_text);
		text.setText("");

		// Gives the file row the same chat-bubble background as a message.
		fileItem.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.whatsapp_message_background));

		// Final order from top to bottom: message, image, video, file row, message, image,
		// message, video.
		listView.addView(firstMessageItem);
		listView.addView(firstImageItem);
		listView.addView(firstVideoItem);
		listView.addView(fileItem);

		listView.addView(thirdMessageItem);
		listView.addView(thirdImageItem);
		listView.addView(fourthMessageItem);
		listView.addView(secondVideoItem);

		return rootView;
	}
}
