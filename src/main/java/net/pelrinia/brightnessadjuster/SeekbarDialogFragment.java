/*
 * Shows a dialog in which a seek bar and a text field edit one integer from 0 up to a maximum, and
 * reports the chosen number to the host. newInstance stores an id, title, start value and maximum
 * in the arguments, and onCreateDialog reads them back. It then wires the seek bar to this
 * fragment and the text field to updateView. Both input paths end in onProgressChanged, which
 * keeps the value field and the text in step, and OK sends that field. The host must implement
 * OnPickerClickedListener; this is checked on attach.
 */
package net.pelrinia.brightnessadjuster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekbarDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
	private static final String DIALOG_TITLE = "title";
	private static final String DIALOG_VALUE = "value";
	private static final String DIALOG_MAX = "max";
	private static final String DIALOG_ID = "id";

	SeekBar seekBar;
	EditText valueText;
	/**
	 * Number passed to the listener on OK; it starts from the arguments, and after that only
	 * onProgressChanged changes it.
	 */
	private int value;
	private String mTitle;

	// コンストラクタ
	public SeekbarDialogFragment() {
		super();
	}

	/**
	 * Uses a fixed maximum of 100, while the overload below takes the maximum from the caller; the
	 * id lets one host tell several dialogs apart in its callback.
	 */
	public static SeekbarDialogFragment newInstance(int dataId, String title, int presentValue) {
		SeekbarDialogFragment fragment = new SeekbarDialogFragment();
		Bundle args = new Bundle();
		args.putInt(DIALOG_ID,dataId);
		args.putString(DIALOG_TITLE, title);
		args.putInt(DIALOG_VALUE, presentValue);
		args.putInt(DIALOG_MAX, 100);
		fragment.setArguments(args);
		return fragment;
	}

	public static SeekbarDialogFragment newInstance(int dataId, String title, int presentValue , int maxValue) {
		SeekbarDialogFragment fragment = new SeekbarDialogFragment();
		Bundle args = new Bundle();
		args.putInt(DIALOG_ID,dataId);
		args.putString(DIALOG_TITLE, title);
		args.putInt(DIALOG_VALUE, presentValue);
		args.putInt(DIALOG_MAX, maxValue);
		fragment.setArguments(args);
		return fragment;
	}

	public int getDataId(){
		return getArguments().getInt(DIALOG_ID,-1);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		value = 0;
		int maxValue = 100;
		if (getArguments() != null) {
			/*
			 * getArguments()でnewInstanceからセッティングされたパラメータを取得
			 * 複数パラメータから選択するのに使用
			 */
			mTitle = getArguments().getString(DIALOG_TITLE);
			value = getArguments().getInt(DIALOG_VALUE);
			maxValue = getArguments().getInt(DIALOG_MAX);
		}
		final LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.seekbar_dialog, null, false);

		// シークバーの設定
		seekBar = view.findViewById(R.id.seek_bar);
		valueText = view.findViewById(R.id.codHex);
		// The maximum is set before the progress so a large start value is not clamped to the
		// default maximum of 100. For example, with max 255 and value 200 the bar keeps 200, but
		// the reverse order would leave 100.
		seekBar.setMax(maxValue);
		// The listener is registered before setProgress, so a start value the seek bar clamps is
		// written back to value and the text; with max 100 and value 150 both end as 100.
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setProgress(value);

		// 上のシークバーとテキストを同期
		valueText.setText(String.valueOf(value));
		valueText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int action_id, KeyEvent event) {
				// Because && binds tighter than ||, this accepts the Search or Done IME action, or
				// any Enter key-down. Returning true consumes the event, and every other action
				// falls through to default handling.
				if(action_id == EditorInfo.IME_ACTION_SEARCH
						|| action_id == EditorInfo.IME_ACTION_DONE
						|| event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
					updateView(v.getText().toString());
					return true;
				}
				return false;
			}
		});

		/// UI作成
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
		builder.setTitle(mTitle)
				.setView(view)
				.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Sends the value field, not the text, so a typed number never confirmed
						// with Done or Enter is not reported.
						mPickerListener.onPickerClicked(getDataId(), value);
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
		return builder.create();
	}

	private void updateView(String text) {
		// Only a whole decimal number with an optional minus sign is accepted; the seek bar clamps
		// it to 0..max, and text of more than nine digits gets the error mark.
		if (text.matches("-?[0-9]{1,9}")) {
			seekBar.setProgress(Integer.parseInt(text));
		} else {
			valueText.setError(getString(R.string.error));
		}
	}

	/*
	 * リスナー登録用
	 */
	private OnPickerClickedListener mPickerListener;

	/*
	 * リスナークラスのインターフェース
	 */
	public interface OnPickerClickedListener{
		void onPickerClicked(int dataId, int value);
	}


	// コンテキストと結合
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// From API 23 the framework calls onAttach(Context), which does the check below, so this
		// Activity overload only checks on older releases.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
			return;
		}

		// コンテキストにリスナーが登録されていなければ例外
		if(!(activity instanceof OnPickerClickedListener)){
			throw new RuntimeException(activity.toString()
					+ " must implement OnPickerClickedListener");
		}
		// インスタンス生成
		mPickerListener = (OnPickerClickedListener)activity;
	}

	@Override
	public void onAttach(Context context){
		super.onAttach(context);

		// コンテキストにリスナーが登録されていなければ例外
		if(!(context instanceof OnPickerClickedListener)){
			throw new RuntimeException(context.toString()
					+ " must implement OnPickerClickedListener");
		}
		// インスタンス生成
		mPickerListener = (OnPickerClickedListener)context;
	}

	// コンテキストとの結合を解く
	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps the detached fragment from holding its former host.
		mPickerListener = null;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the bar with this id moves value, but the text is rewritten on every call. That
		// also shows typed input in clamped form: typing 150 with max 100 while at 40 displays
		// 100.
		if (seekBar.getId() == R.id.seek_bar) {
			value = progress;
		}
		valueText.setText(String.valueOf(value));
		Utils.logDebug("color:" + value);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
