/*
 * Builds a colour picker dialog from the color_picker_dialog layout: three seek bars start at the
 * red, green and blue of the colour passed to newInstance, and a text field shows the same colour
 * as hex. Moving a bar rewrites the field through onProgressChanged, and confirming the field
 * (search, done or Enter) writes the bars back through updateView. The buttons report to the
 * activity saved in onAttach, which must implement OnColorPickerClickedListener; onDetach clears
 * it. onCreateDialog reads its id and colour from the arguments bundle that newInstance sets.
 */
package net.pelrinia.brightnessadjuster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog with red, green and blue seek bars and a hex text field kept in sync, returning the
 * chosen opaque colour with the data id to the host through OnColorPickerClickedListener.
 */
public class ColorPickerDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Keys in the arguments bundle, shared by newInstance (which writes them) and onCreateDialog
	 * (which reads them).
	 */
	private static final String DIALOG_COLOR = "color";
	private static final String DIALOG_ID = "id";

	/**
	 * Widgets are kept in fields so hexColor, updateView and the button listeners can reach them;
	 * they stay null until onCreateDialog runs.
	 */
	SeekBar seekBarRed;
	SeekBar seekBarGreen;
	SeekBar seekBarBlue;
	EditText codHex;

	// コンストラクタ
	public ColorPickerDialogFragment() {
		super();
	}

	/**
	 * Arguments are used instead of constructor parameters because a fragment's arguments survive
	 * its recreation.
	 */
	public static ColorPickerDialogFragment newInstance(int dataId, int color) {
		ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt(DIALOG_ID, dataId);
		args.putInt(DIALOG_COLOR, color);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int dataId = getArguments().getInt(DIALOG_ID, -1);
		// A missing colour reads as 0, so the bars start at black.
		int color = getArguments().getInt(DIALOG_COLOR);
		final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// There is no parent to attach to, because AlertDialog takes the view through setView.
		View view = layoutInflater.inflate(R.layout.color_picker_dialog, null, false);

		// シークバーの設定
		seekBarRed = view.findViewById(R.id.seek_bar_red);
		seekBarGreen = view.findViewById(R.id.seek_bar_green);
		seekBarBlue = view.findViewById(R.id.seek_bar_blue);
		codHex = view.findViewById(R.id.codHex);
		// For a colour of 0xFF123456, the bars start at 18, 52 and 86.
		seekBarRed.setProgress(Color.red(color));
		seekBarGreen.setProgress(Color.green(color));
		seekBarBlue.setProgress(Color.blue(color));
		// The listeners are attached after the bars are seeded, so seeding fires no
		// onProgressChanged and the field is filled once below.
		seekBarRed.setOnSeekBarChangeListener(this);
		seekBarGreen.setOnSeekBarChangeListener(this);
		seekBarBlue.setOnSeekBarChangeListener(this);

		// 上のシークバーとテキストを同期
		codHex.setText(hexColor());
		codHex.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int action_id, KeyEvent event) {
				// && binds tighter than ||: the IME search or done action is enough, or a non-null
				// Enter key-down event; the null check matters because IME actions often come
				// without a KeyEvent.
				if(action_id == EditorInfo.IME_ACTION_SEARCH
						|| action_id == EditorInfo.IME_ACTION_DONE
						|| event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
					// Each bar whose value changes fires onProgressChanged, which rewrites the
					// field in lowercase; "FF8000" over other bar values comes back as "ff8000".
					updateView(v.getText().toString());
					return true;
				}
				return false;
			}
		});

		/// UI作成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
		builder.setTitle(getString(R.string.background_color))
				.setView(view)
				.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// An opaque colour is always negative, which the host reads as a custom colour.
						mColorPickerListener.onColorPickerClicked(dataId,
								Color.rgb(seekBarRed.getProgress(), seekBarGreen.getProgress(), seekBarBlue.getProgress()));
					}
				})
				.setNeutralButton(getString(R.string.default_name), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// A positive number tells the host to go back to the default colour.
						mColorPickerListener.onColorPickerClicked(dataId, 1);
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					// No result is reported; the AlertDialog closes on any button, so cancel
					// simply leaves the listener uncalled.
					@Override
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
		return builder.create();
	}

	/**
	 * Gives two zero-padded lowercase digits per bar: 18, 52 and 86 become "123456", and 0, 0 and
	 * 5 become "000005".
	 */
	private String hexColor() {
		return String.format("%02x%02x%02x", seekBarRed.getProgress(), seekBarGreen.getProgress(), seekBarBlue.getProgress());
	}

	private void updateView(String text) {
		// Only six hex digits, rrggbb, are accepted.
		if (text.matches("[0-9a-fA-F]{6}")) {
			// Six digits fit in 24 bits, so the alpha byte is 0, but Color.red, green and blue
			// ignore it; "ff8000" gives 255, 128 and 0.
			int color = Integer.parseInt(text, 16);
			seekBarRed.setProgress(Color.red(color));
			seekBarGreen.setProgress(Color.green(color));
			seekBarBlue.setProgress(Color.blue(color));
		} else {
			// The bars keep their last values, so OK still returns the last valid colour.
			codHex.setError(getString(R.string.error));
		}
	}

	/*
	 * リスナー登録用
	 */
	private OnColorPickerClickedListener mColorPickerListener;

	/*
	 * リスナークラスのインターフェース
	 */
	public interface OnColorPickerClickedListener{
		/**
		 * dataId is handed back unchanged from newInstance; number is either the chosen colour or
		 * 1.
		 */
		void onColorPickerClicked(int dataId, int number);
	}

	// コンテキストと結合: runs on every API level, from API 23 on through onAttach(Context)
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// コンテキストにリスナーが登録されていなければ例外
		if(!(activity instanceof OnColorPickerClickedListener)){
			// The check runs on attach, so a host that does not implement the listener fails at
			// once rather than at the first button press.
			throw new RuntimeException(activity.toString()
					+ " must implement OnColorPickerClickedListener");
		}
		// インスタンス生成
		mColorPickerListener = (OnColorPickerClickedListener)activity;
	}

	// コンテキストとの結合を解く
	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the activity so the fragment no longer holds it after detaching.
		mColorPickerListener = null;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is ignored, so changes made by updateView's setProgress calls reach the field
		// just as drags do.
		codHex.setText(hexColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
